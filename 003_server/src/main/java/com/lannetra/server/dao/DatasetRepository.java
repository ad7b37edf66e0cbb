/*
 * Looks up datasets by name within a department, by sequence or by a batch of ids, and counts a
 * domain's live datasets by the status of each dataset's current version.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Dataset;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface DatasetRepository extends BaseRepository<Dataset, Long>, JpaSpecificationExecutor<Dataset> {
    /**
     * 部门下数据集是否存在
     */
    Integer countByDepartmentIdAndName(Long departmentId, String name);

    /**
     * Single-result lookup that returns null when no dataset has the sequence.
     */
    Dataset findBySequence(String sequence);

    /**
     * Has no deleted filter, so soft-deleted datasets are returned as well.
     */
    List<Dataset> findByIdIn(List<Long> in);

	/**
     * 按当前版本状态统计租户下的数据集数量
     */
    @Query(nativeQuery = true, value = "SELECT current.`status`, count(*)  FROM t_dataset AS dataset, t_dataset_version AS current  WHERE dataset.deleted = 0 AND dataset.domain_id = ?1  AND dataset.current_id = current.id GROUP BY current.STATUS")
    List<Object[]> countGroupByStatus(Long domainId);
}
