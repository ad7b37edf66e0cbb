package com.lannetra.server.dao;

import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Links between users and departments; type and state are stored on the link.
 */
public interface DepUsersRepository extends BaseRepository<DepUsers, Long>,
		JpaSpecificationExecutor<DepUsers> {

	/**
	 * Every department link of the user, in any state.
	 */
	List<DepUsers> findByUser(User user);

	/**
	 * 获取第一个管理员
	 * 
	 * @param department
	 * @param type
	 * @return
	 */
	DepUsers findTopByDepartmentAndType(OrgConfigDepartment department,
			Integer type);

	/**
	 * 查询某部门下的某个用户,理论上只有一个
	 * 
	 * @param department
	 * @param user
	 * @return
	 */
	List<DepUsers> findByDepartmentAndUser(OrgConfigDepartment department,
			User user);

	/**
	 * 获取某部门下所有用户
	 * 
	 * @param department
	 * @return
	 */
	List<DepUsers> findByDepartment(OrgConfigDepartment department);

	/**
	 * 获取某个部门下的某个用户 (一个部门中不会出现同名用户）
	 */
	DepUsers findByUserAndDepartment(User user, OrgConfigDepartment department);

    /**
     * Top picks one row when the user-department pair is duplicated; null when absent.
     */
    DepUsers findTopByUserIdAndDepartmentId(Long operatorId, Long id);

    /**
     * All links of the user that have the given type.
     */
    List<DepUsers> findByUserAndType(User user, Integer type);

    /**
	 *  获取某个部门下的某个用户的部门用户关联关系 （一个部门中不会出现同名用户）
	 *
	 *  @param user 用户
	 *  @param department 用户部门
	 *  @param state 部门用户状态
	 *
	 */
    DepUsers findByUserAndDepartmentAndState(User user, OrgConfigDepartment department,Integer state);

	/**
	 * 获取某个部门的 合法管理员 数量
	 */
	Integer countByDepartmentAndUserStatusAndUserStateAndUserDeletedAndState(OrgConfigDepartment department, Integer status, Integer userState, Integer deleted, Integer state);

	/**
	 * 系统通知用
	 * 获取 非删除部门关系 非删除部门 非冻结部门状态 非冻结用户状态
	 */
	@Query("from DepUsers s where s.user=?1 and s.department.deleted=0 and s.department.status=1 and s.state=1 and s.department.orgConfig.organization.status=1")
	List<DepUsers> findByUserNotDeleted(User user);

	/**
	 * 获取某个部门的 合法成员(包含管理员)
	 */
	Integer countByDepartmentAndUserStatusAndUserStateAndUserDeleted(OrgConfigDepartment department, Integer status, Integer state, Integer deleted);

	/**
	 * 获取某个部门的 所有  未删除、正常 成员列表
	 * @param department
	 * @return
	 */
	@Query("select s.user from DepUsers s where s.department=?1 and s.department.deleted=0 and s.department.status=1 and s.department.orgConfig.level=1 and s.state=1 and s.user.deleted=0 and s.user.state=1 and s.type=3")
	List<User> findUserByDep(OrgConfigDepartment department);

	/**
	 * Top keeps this safe when duplicate links exist, where the plain findByUserAndDepartment
	 * would fail.
	 */
	DepUsers findTopByUserAndDepartment(User user, OrgConfigDepartment department);

	/**
	 * All links of the user that are in the given state.
	 */
	List<DepUsers> findByUserAndState(User user, Integer state);
}
