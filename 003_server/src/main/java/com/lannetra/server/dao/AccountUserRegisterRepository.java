/*
 * Stores per-user registration records and fetches the one tied to a User; as a single-result
 * derived query, it throws if a user has more than one row.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.AccountUserRegister;
import com.lannetra.server.entity.User;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AccountUserRegisterRepository extends
		BaseRepository<AccountUserRegister, Long>,
		JpaSpecificationExecutor<AccountUserRegister> {

	//平台邀请相关
	AccountUserRegister findByUser(User user);
}
