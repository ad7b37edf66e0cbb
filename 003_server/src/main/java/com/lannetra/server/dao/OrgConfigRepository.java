/*
 * Finds the org config of an organization at one level; null when none exists.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.Organization;

public interface OrgConfigRepository extends BaseRepository<OrgConfig, Long> {

    OrgConfig findByOrganizationAndLevel(Organization organization, Integer level);
}
