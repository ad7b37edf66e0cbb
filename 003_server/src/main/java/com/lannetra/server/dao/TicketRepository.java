/*
 * Ticket lookups by ticket number, or by owning user with a deleted flag and optionally a status,
 * plus a keyword search.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Ticket;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface TicketRepository extends BaseRepository<Ticket, Long>, JpaSpecificationExecutor<Ticket> {

    Ticket findByTicketNumber(String ticketNumber);

    /**
     * The one pattern is matched against description, ticket number and title, so callers must
     * include any % wildcards. Only the user's tickets with deleted = 0 come back, newest
     * submission first.
     */
    @Query("from Ticket t where t.user=?1 and (t.questionDescribe like ?2 or t.ticketNumber like ?2 or t.title like ?2) and t.deleted=0 order by t.submitTime desc")
    List<Ticket> findByTitleOrQuestionDescribeContaining(User user, String keywordAll);

    List<Ticket> findByUserAndStatusAndDeleted(User user, int status, int deleted);

    List<Ticket> findByUserAndDeleted(User user, int deleted);


}
