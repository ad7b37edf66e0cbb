/*
 * Authenticates Shiro logins against stored users and builds per-department permissions for them.
 * A login must match both username and password, and the account must be enabled and unlocked. On
 * success, other active sessions for the same principal are stopped, and the user's id and guid
 * are stored in the current session. Authorization reads that stored userId back, so
 * authentication must run first in the same session. Each permission string it grants ends with a
 * department id, and which permissions are granted depends on the user's level in that department.
 */
package com.lannetra.server.config.shiro;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.DepPermissionRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepPermission;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.User;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.beans.factory.annotation.Autowired;

public class UserRealm extends AuthorizingRealm {

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private DepUsersRepository depUsersRepository;
	@Autowired
	private PermissionRepository permissionRepository;
	@Autowired
	private DepPermissionRepository depPermissionRepository;
	@Autowired
	private MessageUtil messageUtil;

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
		// The cast means any token type other than UsernamePasswordToken fails with a
		// ClassCastException.
		UsernamePasswordToken token = (UsernamePasswordToken) authcToken;
		String username = token.getUsername();
		String password = String.valueOf(token.getPassword());
		// A null result covers both an unknown username and a wrong password, and both produce the
		// same message.
		User owner = userRepository.findByUsernameAndPassword(username, password);

		if (null == owner) {
			throw new UnknownAccountException(messageUtil.getMessage("msg.account.unknown"));
		}
		// A null status or state is set to 1 on the loaded entity, so such accounts pass the
		// checks below.
		if (owner.getStatus() == null) {
			owner.setStatus(1);
		}
		if (owner.getState() == null) {
			owner.setState(1);
		}
		// Status is checked before state, so an account that is both disabled and locked reports
		// the disabled message.
		if (owner.getStatus() != 1) {
			throw new UnknownAccountException(messageUtil.getMessage("msg.account.disabled"));
		}
		if (owner.getState() != 1) {
			throw new UnknownAccountException(messageUtil.getMessage("msg.account.isLocked"));
		}

		// The stored credential is the submitted password, which the query above has already
		// matched.
		SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(username, password, getName());

		// Stop any other active sessions already logged in as this user
		DefaultWebSessionManager sessionManager = (DefaultWebSessionManager) ((DefaultWebSecurityManager) SecurityUtils
				.getSecurityManager()).getSessionManager();
		Collection<Session> sessions = sessionManager.getSessionDAO().getActiveSessions();
		if (null != sessions && sessions.size() > 0) {
			for (Session session : sessions) {
				// The string form of each session's stored principals is compared with the
				// username, so sessions with no principals yield "null" and are left running.
				if (username.equals(String.valueOf(session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY)))) {
					session.stop();
				}
			}
		}

		// userId and guid are set on the current subject's session, and doGetAuthorizationInfo
		// reads userId from here.
		Session session = SecurityUtils.getSubject().getSession();
		session.setAttribute("userId", owner.getId());
		session.setAttribute("guid", owner.getGuid());

		return info;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
		Session session = SecurityUtils.getSubject().getSession();
		User user = userRepository.findOne((Long) session.getAttribute("userId"));
		// A null state counts as unlocked, as at login; a missing or locked user gets null and so
		// no permissions.
		if (null != user && (user.getState() == null || user.getState() == 1)) {
			SimpleAuthorizationInfo authzInfo = new SimpleAuthorizationInfo();
			List<OrgConfigDepartment> departments = user.getDepartments();
			if (departments != null && departments.size() > 0) {
				for (OrgConfigDepartment dep : departments) {
					DepUsers depUsers = depUsersRepository.findByUserAndDepartmentAndState(user, dep, 1);
					// With no active membership row (state 1) for this department, the user gets
					// level 3, the member rules.
					Integer level = depUsers != null ? depUsers.getType() : 3;
					List<Permission> permissions = null;
					if (level == 1) {
						permissions = permissionRepository.findAll();
					} else if (level == 2) {
						permissions = dep.getPermissions();
					} else if (level == 3) {
						// For example, "member:edit" linked to department 7 yields "edit:7",
						// keeping only the text after the first colon.
						List<Permission> memberPerissions = permissionRepository.findByPermissionLike("%member:%");
						if (null != memberPerissions && !memberPerissions.isEmpty()) {
							for (Permission permission : memberPerissions) {
								DepPermission depPermission = depPermissionRepository.findByDepartmentAndPermission(dep, permission);
								if (depPermission != null) {
									authzInfo.addStringPermission(permission.getPermission().substring(permission.getPermission().indexOf(":") + 1) + ":" + dep.getId());
								}
							}
						}
					}
					// Only levels 1 and 2 set permissions, so for level 3 or any other level this
					// loop does nothing; e.g. "user:add" in department 7 becomes "user:add:7".
					if (null != permissions && !permissions.isEmpty()) {
						for (Permission permission : permissions) {
						    //权限+部门id
							authzInfo.addStringPermission(permission.getPermission() + ":" + dep.getId());
						}
					}
				}
			}
			// A user with no departments gets an empty info object rather than null.
			return authzInfo;
		}
		return null;
	}
}
