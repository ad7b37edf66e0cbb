/*
 * Authenticates username/password logins against users loaded by name and builds their roles and
 * permissions for Apache Shiro. Authentication rejects unknown, inactive or wrong-password users,
 * then writes the user's id, guid, email, name and entity into the Shiro session. The username it
 * records as principal comes back later to authorization, which reloads the user, takes each
 * role's guid as a role and each non-empty menu description as a string permission.
 */
package com.lannetra.server.shiro;

import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.entity.MgrUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ShiroRealm extends AuthorizingRealm {

	private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
	private MgrUserRepository mgrUserRepository;
    
	/**
     * 为当前登录的Subject授予角色和权限
     */
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        //获取用户的输入的账号.
        MgrUser user = mgrUserRepository.findByName((String)principalCollection.getPrimaryPrincipal());
        // Stores the current principals in the session under the user's id as a string, so a user
        // with id 7 gets the key "7".
        SecurityUtils.getSubject().getSession().setAttribute(String.valueOf(user.getId()), SecurityUtils.getSubject().getPrincipals());
        Set<String> roles = new HashSet<String>(),
        		permissions = new HashSet<String>();
        List<MgrRole> mgrRoles = user.getRoles();
        for(MgrRole mgrRole : mgrRoles){
        	  // Roles are identified by guid, so role checks must compare against guids rather
        	  // than display names.
        	  roles.add(mgrRole.getGuid());
        	  List<MgrMenu> mgrMenus = mgrRole.getMgrMenu();
        	  for(MgrMenu mgrMenu : mgrMenus){
        		  // Menus without a description add no permission, which keeps empty strings out
        		  // of the permission set.
        		  if(StringUtils.isEmpty(mgrMenu.getDescription())){continue;}
        		  permissions.add(mgrMenu.getDescription());
        	  }
        }
    
        SimpleAuthorizationInfo simpleAuthorizationInfo = new SimpleAuthorizationInfo(roles);
        simpleAuthorizationInfo.setStringPermissions(permissions);
        return simpleAuthorizationInfo;
    }


    /**
     * 认证回调函数，登录信息和用户验证信息验证
     */
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
    	logger.info("doGetAuthenticationInfo +"+authenticationToken.toString());
		UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;
		String userName = token.getUsername();
		logger.info(userName);
		MgrUser user = mgrUserRepository.findByName(token.getUsername());
		if (user == null) {
			throw new UnknownAccountException(); // 没找到帐号
		}
		// Only an active value of exactly 0 counts as locked; any other value passes.
		if (0 == user.getActive()) {
			throw new LockedAccountException(); // 帐号锁定
		}
		// The principal is the plain username, which doGetAuthorizationInfo later reads back as
		// the primary principal to find the user.
		SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(userName, user.getPwd(), getName());
		// 密码不匹配时不写入会话（与AuthenticatingRealm随后使用的CredentialsMatcher相同）
		if (!getCredentialsMatcher().doCredentialsMatch(token, info)) {
			throw new IncorrectCredentialsException(); // 密码错误
		}
		// The session is written only after every check has passed, so failed logins leave no user
		// attributes behind.
		Session session = SecurityUtils.getSubject().getSession();
		session.setAttribute("userId", user.getId());
		session.setAttribute("guid", user.getGuid());
		session.setAttribute("email", user.getEmail());
		session.setAttribute("name", user.getName());
		session.setAttribute("user", user);
		
		// AuthenticatingRealm随后仍使用同一CredentialsMatcher进行密码匹配
		return info;

    }
}
