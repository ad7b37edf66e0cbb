/*
 * Follow-up entries for a ticket, fetched by ticket id either unsorted or ordered by submit time
 * ascending.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.TicketContinue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TicketContinueRepository extends BaseRepository<TicketContinue, Long>, JpaSpecificationExecutor<TicketContinue> {

    List<TicketContinue> findByTicketIdOrderBySubmitTime(Long id);

    List<TicketContinue> findByTicketId(Long id);
}
