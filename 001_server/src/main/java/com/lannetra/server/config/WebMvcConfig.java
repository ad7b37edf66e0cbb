package com.lannetra.server.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * OperationLogInterceptor (user and licence check, operation log) on the management routes; the
 * /oapi routes (login, licence) are left out of it.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Bean
    public OperationLogInterceptor operationLogInterceptor() {
        return new OperationLogInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(operationLogInterceptor()).addPathPatterns("/v1.1/mgr/**", "/mgr/**");
    }
}
