/*
 * Queries code library folders of one user within one domain, always filtered by a deleted flag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabCodelibFile;
import com.lannetra.server.entity.User;

import java.util.List;

public interface MLabCodelibFileRepository extends BaseRepository<MLabCodelibFile, Long> {

    List<MLabCodelibFile> findByUserAndDeletedAndDomainOrderById(User user, Integer deleted, Domain domain);

    /**
     * Returns a single folder; more than one match with the same name raises an error from Spring
     * Data.
     */
    MLabCodelibFile findByNameAndUserAndDeletedAndDomainOrderById(String name, User user, Integer deleted, Domain domain);

    /**
     * Counts folders with this name for the user, domain and deleted flag, excluding the folder
     * with the given id.
     */
    Integer countByNameAndUserAndDomainAndDeletedAndIdNot(String name, User user, Domain domain, Integer deleted, Long id);
}
