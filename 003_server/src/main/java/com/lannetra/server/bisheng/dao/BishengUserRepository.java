/*
 * Spring Data JPA repository for BishengUser rows keyed by Long, adding a lookup by username to
 * the inherited CRUD and specification queries.
 */
package com.lannetra.server.bisheng.dao;

import com.lannetra.server.bisheng.entity.BishengUser;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Bisheng 用户数据访问接口
 *
 */
public interface BishengUserRepository extends JpaRepository<BishengUser,Long>, JpaSpecificationExecutor<BishengUser> {

    BishengUser findByUsername(String username);

}
