package com.lannetra.server.dao;

import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.Organization;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for Materials (billing records). resourceId is the id of the billed entity, whose
 * kind is given by type; an open record has no lastedAt.
 */
public interface MaterialsRepository extends BaseRepository<Materials, Long>, JpaSpecificationExecutor<Materials> {

    List<Materials> findByResourceIdAndTypeAndLastedAtIsNull(Long resourceId, Integer type);

    /**
     * Like the finder above, but for several types at once.
     */
    List<Materials> findByResourceIdAndTypeInAndLastedAtIsNull(Long resourceId, Integer[] types);

    /**
     * Newest by id, not by costTime; null when the resource has none.
     */
    Materials findTopByResourceIdAndTypeOrderByIdDesc(Long resourceId, Integer type);

    /**
     * Records older than the given id, newest first, for walking back from a known record.
     */
    List<Materials> findByResourceIdAndTypeAndIdLessThanOrderByIdDesc(Long resourceId, Integer type, Long id);

    List<Materials> findByOrganization(Organization organization);

    Integer countByParentMaterials(Materials parentMaterials);

    /**
     * The latest charge time over the records of the resource; null when there are none.
     */
    @Query("select max(m.costTime) from Materials m where m.resourceId=?1 and m.type=?2")
    Date getLatestCostTimeByResource(Long resourceId, Integer type);

    List<Materials> findByUid(String uid);
}
