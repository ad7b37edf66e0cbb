/*
 * Fetches validation records by email through native SQL, where the binary keyword makes MySQL
 * compare case-sensitively, or by phone and type.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.EmailValidate;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface EmailValidateRepository extends BaseRepository<EmailValidate, Long> {
    /**
     * 根据邮箱查询EmailValidate对象
     * @param email 邮箱
     * @return EmailValidate对象
     */
    @Query(nativeQuery = true, value = "select * from t_email_validate where binary email=?1")
    EmailValidate findByEmail(String email);


    /**
     * Derived single-result lookup that returns null when no record matches.
     */
    EmailValidate findByPhoneAndType(String phone,Integer type);

}
