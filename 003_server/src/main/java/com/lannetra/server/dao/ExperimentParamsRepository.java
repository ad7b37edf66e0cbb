/*
 * Manages experiment parameter sets: name-clash counts per user or per department, batch reads, a
 * bulk soft delete and a locking read by id.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ExperimentParams;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;

import java.util.List;
import java.util.Optional;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ExperimentParamsRepository extends BaseRepository<ExperimentParams, Long>, JpaSpecificationExecutor<ExperimentParams> {
	/**
	 * Counts same-named sets for one user in one department, a narrower check than the
	 * department-wide counts below.
	 */
	Integer countByNameAndUserAndDepartmentAndDeleted(String name, User user, OrgConfigDepartment department, Integer deleted);
	
	/**
	 * Batch read that skips rows with a different deleted value, so the result can be shorter than
	 * the id list.
	 */
	List<ExperimentParams> findByIdInAndDeleted(List<Long> ids, Integer deleted);

	/**
	 * Bulk JPQL update that sets deleted = 1 directly in the database. It bypasses entity
	 * listeners, does not refresh entities already loaded in the persistence context, and needs a
	 * surrounding transaction to run.
	 */
	@Modifying
    @Query("update ExperimentParams set deleted = 1 where id in :ids")
	void removeByIds(@Param("ids") List<Long> ids);

	/**
	 * Overrides the inherited findById to take a pessimistic read lock, so it must run inside a
	 * transaction, and the lock is held until that transaction ends.
	 */
	@Lock(LockModeType.PESSIMISTIC_READ)
	Optional<ExperimentParams> findById(Long id);

	/**
	 *
	 * @param name
	 * @param org
	 * @param deleted
	 * @param id
	 * @return
	 */
	Integer countByNameAndDepartmentAndDeletedAndIdNot(String name, OrgConfigDepartment org,Integer deleted, Long id);

	/**
	 * 判断名称相同
	 * @param name
	 * @param org
	 * @param deleted
	 * @return
	 */
	Integer countByNameAndDepartmentAndDeleted(String name, OrgConfigDepartment org,Integer deleted);
}
