/*
 * Spring Boot binds ceph.monitors, ceph.userId, ceph.userKey, ceph.adminId and ceph.adminKey into
 * these fields.
 */
package com.lannetra.server.config;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * CephFS 连接信息（配置前缀 ceph），在集群中读不到 ceph-csi 的配置与密钥时使用
 */
@Data
@Component
@ConfigurationProperties(prefix = "ceph")
public class CephProperties {
    /**
     * Binds from an indexed list or a comma-separated value; unset properties leave the fields
     * null.
     */
    private List<String> monitors;
    private String userId;
    private String userKey;
    private String adminId;
    private String adminKey;
}
