package com.lannetra.server.config.shiro;

import org.apache.shiro.cas.CasFilter;

/**
 * CAS 回调过滤器（/shiro-cas）：用 ticket 登录，ticket 由 UnifiedRealm 校验
 */
public class ShiroCasFilter extends CasFilter {
}
