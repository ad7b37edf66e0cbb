/*
 * Repository for the links between departments, price packages and domains.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;

import java.util.List;

public interface OrgConfigDepPackageRepository extends BaseRepository<OrgConfigDepPackage, Long> {

    List<OrgConfigDepPackage> findByDepartmentAndDomain(OrgConfigDepartment department, Domain domain);

    OrgConfigDepPackage findTopByDepartmentAndPricePackageAndDomain(OrgConfigDepartment department, PricePackage pricePackage, Domain domain);

    /**
     * Unlike the lookups it ignores domain and removes the pair in every domain; as a derived
     * delete it needs an open transaction.
     */
    void deleteByDepartmentAndPricePackage(OrgConfigDepartment department, PricePackage pricePackage);
}
