/*
 * Queries deploy records through their owning service, model version or price package. Some
 * methods take a deleted flag; findTopByServiceOrderByIdDesc, findByService and
 * findGuidByServiceUser do not filter on it.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface ServiceDeployRecordRepository extends BaseRepository<ServiceDeployRecord, Long>, JpaSpecificationExecutor<ServiceDeployRecord> {

    /**
     * Returns the record with the highest id for the service, deleted or not, or null if the
     * service has none.
     */
    ServiceDeployRecord findTopByServiceOrderByIdDesc(Service service);

    Integer countByModelVersionAndDeleted(ModelVersion modelVersion, Integer deleted);

    List<ServiceDeployRecord> findByServiceIdAndDeleted(Long serviceId, Integer deleted);

    /**
     * Excludes the given record, so callers get the other records of the same service.
     */
    List<ServiceDeployRecord> findByServiceIdAndDeletedAndIdNot(Long serviceId, Integer deleted, Long id);

    /**
     * Follows service.user and has no deleted filter, so guids of deleted records are included.
     */
    @Query("select s.guid from ServiceDeployRecord s where s.service.user=?1")
    List<String> findGuidByServiceUser(User user);

    List<ServiceDeployRecord> findByService(Service service);

    List<ServiceDeployRecord> findByServiceAndDeleted(Service service, Integer deleted);

    Integer countByPackAndDeleted(PricePackage pack, int deleted);
}
