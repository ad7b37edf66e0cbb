/*
 * Reads Harbor labels of a domain by name, names, type and job flag, plus the domainless template
 * rows.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.HarborLabel;

import java.util.List;

public interface HarborLabelRepository extends BaseRepository<HarborLabel, Long> {

    List<HarborLabel> findByDomainId(Long domainId);

    /**
     * Template rows: those without a domain.
     */
    List<HarborLabel> findByDeletedAndDomainIdNull(Integer deleted);

    List<HarborLabel> findByDomainIdAndNameIn(Long domainId, List<String> names);

    /**
     * Single result: null when no label has the name in the domain, an exception when several do.
     */
    HarborLabel findByNameAndDomainId(String name, Long domainId);

    List<HarborLabel> findByTypeAndDomainId(Integer type, Long domainId);

    List<HarborLabel> findByTypeAndJobAbleAndDomainId(Integer type, Integer jobAble, Long domainId);
}
