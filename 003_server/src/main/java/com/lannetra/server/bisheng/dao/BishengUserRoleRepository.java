package com.lannetra.server.bisheng.dao;

import com.lannetra.server.bisheng.entity.BishengUserRole;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Bisheng 用户角色关联数据访问接口
 *
 */
public interface BishengUserRoleRepository extends JpaRepository<BishengUserRole,Long>, JpaSpecificationExecutor<BishengUserRole> {

}
