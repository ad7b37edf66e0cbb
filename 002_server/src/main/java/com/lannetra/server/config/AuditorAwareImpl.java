package com.lannetra.server.config;

import org.apache.shiro.SecurityUtils;
import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

/**
 * 设置spring data jpa审计事件，设置createdby,updatedby等字段
 */

@Component
public class AuditorAwareImpl implements AuditorAware<String>  {
	@Override
	public String getCurrentAuditor() {
		//从当前Subject中获取登录用户
		try {
			return (String)SecurityUtils.getSubject().getPrincipal();
		}catch (Exception e){
			return "system";
		}
	}
}
