/*
 * Supplies the user name that Spring Data JPA auditing writes into created-by and updated-by
 * fields, taken from the current Shiro subject.
 */
package com.lannetra.server.config;

import java.util.Optional;

import org.apache.shiro.SecurityUtils;
import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

/**
 * 设置spring data jpa审计事件，设置createdby,updatedby等字段
 */

@Component
public class AuditorAwareImpl implements AuditorAware<String>  {
	@Override
	public Optional<String> getCurrentAuditor() {
		//从当前Subject中获取登录用户
		try {
			// When no subject is bound or the principal is not a String, the exception yields
			// "system"; a subject with no principal yields an empty Optional.
			return Optional.ofNullable((String)SecurityUtils.getSubject().getPrincipal());
		}catch (Exception e){
			return Optional.of("system");
		}
	}
}
