/*
 * Registers Shiro's lifecycle post-processor, which calls init and destroy on Shiro objects.
 */
package com.lannetra.server.config.shiro;

import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shiro 生命周期处理器（调用 Shiro 对象的 init/destroy），单独配置并声明为 static，使其先于其他 Shiro Bean 创建
 */
@Configuration
public class ShiroLifecycleBeanPostProcessorConfig {

    /**
     * Static, so Spring can create this post-processor without first instantiating the
     * configuration class.
     */
    @Bean
    public static LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }
}
