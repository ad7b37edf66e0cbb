/*
 * Repository for manager users: lookups by name or token, and counts of email and tel, where the
 * IdNot forms leave out the row with the given id.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MgrUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MgrUserRepository extends BaseRepository<MgrUser, Long>, JpaSpecificationExecutor<MgrUser> {

    MgrUser findByName(String name);

    MgrUser findOneByToken(String token);

    Integer countByEmail(String email);

    Integer countByTel(String tel);

    List<MgrUser> findByActiveAndNoticeStatus(Integer active, Integer noticeStatus);

    Integer countByEmailAndIdNot(String email, Long id);

    Integer countByTelAndIdNot(String tel, Long id);

    /**
     * Adds a delete-by-id overload that only calls deleteById.
     */
    default void delete(Long id) {
        deleteById(id);
    }
}
