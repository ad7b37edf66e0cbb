/*
 * Keeps user accounts in the separate Bisheng datastore, through the transactionManagerBisheng
 * transactions, in step with the caller's credentials. A missing user is created with an MD5
 * password hash and a default role link; an existing user can have its password hash replaced.
 */
package com.lannetra.server.service;

import com.lannetra.server.bisheng.dao.BishengUserRepository;
import com.lannetra.server.bisheng.dao.BishengUserRoleRepository;
import com.lannetra.server.bisheng.entity.BishengUser;
import com.lannetra.server.bisheng.entity.BishengUserRole;
import com.lannetra.server.common.Md5;

import java.beans.ConstructorProperties;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bishengUserRepository", "bishengUserRoleRepository"})))
public class BishengService {


    final BishengUserRepository bishengUserRepository;
    final BishengUserRoleRepository bishengUserRoleRepository;

    // Role id given to every user created here, read from configuration.
    @Value("${bisheng.default.role.id}")
    private Long defaultBishengRoleId;

    @Transactional("transactionManagerBisheng")
    public void checkBishengUserExist(String username, String password) {
        BishengUser bishengUser = bishengUserRepository.findByUsername(username);
        // An existing user is left unchanged, including its password.
        if (bishengUser == null) {
            bishengUser = new BishengUser();
            bishengUser.setUsername(username);
            bishengUser.setPassword(Md5.MD5(password));
            bishengUser.setDelete(0);
            bishengUser.setCreatedTime(new Date());
            bishengUser.setUpdatedTime(new Date());
            bishengUser.setPasswordUpdateTime(new Date());
            // saveAndFlush writes the row at once so the generated user id is available for the
            // role link below.
            bishengUser = bishengUserRepository.saveAndFlush(bishengUser);

            BishengUserRole bishengUserRole = new BishengUserRole();
            bishengUserRole.setUserId(bishengUser.getUserId());
            bishengUserRole.setRoleId(defaultBishengRoleId);
            bishengUserRole.setCreatedTime(new Date());
            bishengUserRole.setUpdatedTime(new Date());
            bishengUserRoleRepository.save(bishengUserRole);
        }
    }

    @Transactional("transactionManagerBisheng")
    public void updatePassword(String username, String password) {
        BishengUser bishengUser = bishengUserRepository.findByUsername(username);
        // An unknown username is ignored without an error.
        if (bishengUser != null) {
            bishengUser.setPassword(Md5.MD5(password));
            bishengUser.setPasswordUpdateTime(new Date());
            bishengUserRepository.saveAndFlush(bishengUser);
        }
    }
}
