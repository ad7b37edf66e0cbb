/*
 * User accounts looked up for login, uniqueness checks, organization membership and API token
 * access. The login and unique-field lookups are native MySQL queries that use binary comparison,
 * so matching is exact down to case and bytes. Those queries also treat a null deleted column the
 * same as 0. The count methods ending in IdNot let an edit skip the user being changed.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.User;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface UserRepository extends BaseRepository<User, Long>, JpaSpecificationExecutor<User> {

    /**
     * 实现登录验证
     *
     * @param username
     * @param password
     * @return
     */
    @Query(value = "select * from t_account_user where binary username=?1 and password=?2 and (deleted is null or deleted=0)", nativeQuery = true)
    User findByUsernameAndPassword(String username, String password);

    /**
     * 实现检查username(用户名是否存在）
     */
    @Query(value = "select * from t_account_user where binary username=?1 and (deleted is null or deleted=0)", nativeQuery = true)
    User findByUsername(String username);

    /**
     * Phone lookup under the same binary-match and not-deleted rules as the username lookup.
     */
    @Query(value = "select * from t_account_user where binary phone=?1 and (deleted is null or deleted=0)", nativeQuery = true)
    User findByPhone(String phone);

    /**
     * Email lookup under the same binary-match and not-deleted rules, so letter case must match
     * the stored email exactly.
     */
    @Query(value = "select * from t_account_user where binary email=?1 and (deleted is null or deleted=0)", nativeQuery = true)
    User findByEmail(String email);

    /**
     * Redeclared with the same signature as JpaSpecificationExecutor, so it behaves as the
     * inherited specification query.
     */
    @Override
    List<User> findAll(Specification<User> spec);

    @Override
    Page<User> findAll(Specification<User> spec, Pageable pageable);

    /**
     * Batch fetch by a set of ids with one deleted flag. Unlike the native lookups, a row whose
     * deleted is null does not equal the given value.
     */
    List<User> findByIdInAndDeleted(Set<Long> ids, int deleted);

    Integer countByPhoneAndDeleted(String phone, Integer deleted);

    /**
     * Counts other users with this phone, skipping the given id. Saving a user whose phone has not
     * changed therefore finds 0.
     */
    Integer countByPhoneAndDeletedAndIdNot(String phone, Integer deleted, Long id);

    Integer countByEmailAndDeleted(String email, Integer deleted);

    Integer countByEmailAndDeletedAndIdNot(String email, Integer deleted, Long id);

    /**
     * Returns the first user of the organization at the given level, deleted or not.
     */
    User findTopByOrganizationAndLevel(Organization organization , Integer level);

    Integer countByOrganizationAndLevelAndDeleted(Organization organization,Integer level,Integer deleted);

    List<User> findAllByOrganizationAndLevel(Organization organization, Integer level);

    Integer countByUsernameOrEmailOrPhoneAndDeletedAndStatusNot(String username, String email, String phone, Integer deleted, Integer ns);

    /**
     * 通过api_token查找到对应的user
     * @param apiToken
     * @return
     */
    @Query(value = "select * from t_account_user where binary api_token=?1 and (deleted is null or deleted=0)", nativeQuery = true)
    User findByApiToken(String apiToken);
}
