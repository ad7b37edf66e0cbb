/*
 * Looks up domains by deleted flag and status, and counts name clashes for create and rename
 * checks.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DomainRepository extends BaseRepository<Domain, Long>, JpaSpecificationExecutor<Domain>,JpaRepository<Domain,Long> {

    List<Domain> findByDeletedAndStatus(Integer deleted, Integer status);

    List<Domain> findByDeleted(int deleted);

    Domain findByIdAndDeleted(Long id, Integer deleted);

	/**
	 * Returns the lowest-id domain that matches both flags, or null.
	 */
	Domain findTopByDeletedAndStatusOrderById(Integer deleted, Integer status);

    Integer countByNameAndDeleted(String name, Integer deleted);

    /**
     * Unlike the next method, this one also counts deleted domains when checking a rename.
     */
    Integer countByNameAndIdNot(String name, Long id);
	/**
	 *  判断名称相同
	 *
	 * @param name
	 * @param id
	 * @param deleted
	 * @return
	 */
	Integer countByNameAndIdNotAndDeleted(String name, Long id, Integer deleted);
}
