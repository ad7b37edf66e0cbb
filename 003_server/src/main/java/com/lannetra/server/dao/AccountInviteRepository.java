/*
 * Looks up invitation records through Spring Data derived queries, either by department and user
 * pair or by invite code, returning the first match or null when none exists.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.AccountInvite;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AccountInviteRepository extends
		BaseRepository<AccountInvite, Long>,
		JpaSpecificationExecutor<AccountInvite> {
	AccountInvite findTopByOrgConfigDepartmentAndUser(
			OrgConfigDepartment orgConfigDepartment, User user);

	AccountInvite findTopByInviteCode(String inviteCode);
}
