/*
 * Holds settings for one gateway setup: namespace and gateway URL, Redis connection values,
 * Prometheus and Loki API URLs, an SDK provider with its config, and a consumer admin quota token.
 */
package com.lannetra.server.factory;

import com.alibaba.higress.sdk.config.HigressServiceConfig;
import com.alibaba.higress.sdk.service.HigressServiceProvider;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode, toString and a builder over every field.
 */
@lombok.Builder
@Data
public class HigressConfig {
    private String higressNamespaceName;
    private String higressGatewayUrl;

    private String redisServiceName;
    private Integer redisServicePort;
    private String redisPassword;
    private String redisUsername;
    private Integer redisDatabase;
    private Integer redisTimeout;

    private String prometheusApiUrl;
    private String lokiApiUrl;

    private HigressServiceProvider provider;
    private HigressServiceConfig config;

    private String consumerAdminQuotaToken;
}
