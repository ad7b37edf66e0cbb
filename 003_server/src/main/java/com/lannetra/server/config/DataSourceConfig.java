package com.lannetra.server.config;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The platform database (primaryDataSource, with the repositories in dao) and the Bisheng database
 * (bishengDataSource, whose repositories BishengConfig enables).
 */
@Configuration
@EnableJpaRepositories(basePackages = "com.lannetra.server.dao")
public class DataSourceConfig {

    @Primary
    @Bean(name = "primaryDataSource")
    @ConfigurationProperties("spring.datasource.primary")
    public DataSource primaryDataSource() {
        return new DruidDataSource();
    }

    @Bean(name = "bishengDataSource")
    @ConfigurationProperties("spring.datasource.bisheng")
    public DataSource bishengDataSource() {
        return new DruidDataSource();
    }
}
