/*
 * Finds the Harbor account of a user in a domain, by entities or by ids; Top keeps the first
 * match.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.User;

public interface HarborUserRepository extends BaseRepository<HarborUser, Long> {

    HarborUser findTopByUserAndDomain(User user, Domain domain);

    HarborUser findTopByUserIdAndDomainId(Long userId, Long domainId);
}
