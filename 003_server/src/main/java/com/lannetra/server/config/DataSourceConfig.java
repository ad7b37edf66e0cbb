/*
 * Declares two Druid connection pools and the primary JPA setup. Each pool is bound from its own
 * property prefix, the entity manager factory scans the entity package against the primary pool,
 * and the repositories in dao use that factory and the transaction manager through their default
 * bean names.
 */
package com.lannetra.server.config;

import com.alibaba.druid.pool.DruidDataSource;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.orm.jpa.HibernateProperties;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateSettings;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The platform database (primaryDataSource, with the entities in entity and the repositories in dao)
 * and the Bisheng database (bishengDataSource, whose entity manager BishengConfig makes). Since
 * BishengConfig makes an entity manager factory, the platform one is made here too.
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

    /**
     * Not primary, so it is injected only by name or qualifier; its settings bind from
     * spring.datasource.bisheng.*.
     */
    @Bean(name = "bishengDataSource")
    @ConfigurationProperties("spring.datasource.bisheng")
    public DataSource bishengDataSource() {
        return new DruidDataSource();
    }

    @Primary
    @Bean(name = "entityManagerFactory")
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder builder,
            JpaProperties jpaProperties, HibernateProperties hibernateProperties) {
        // Calling primaryDataSource() here goes through the configuration class proxy and returns
        // the singleton bean, not a new pool. The Hibernate settings are the spring.jpa.properties
        // map merged with spring.jpa.hibernate options.
        return builder.dataSource(primaryDataSource())
                .properties(hibernateProperties.determineHibernateProperties(jpaProperties.getProperties(),
                        new HibernateSettings()))
                .packages("com.lannetra.server.entity")
                .build();
    }

    @Primary
    @Bean(name = "transactionManager")
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        // The injected EntityManagerFactory resolves to the primary factory above.
        return new JpaTransactionManager(entityManagerFactory);
    }
}
