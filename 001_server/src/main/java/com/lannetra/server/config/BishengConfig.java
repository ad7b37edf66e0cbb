/*
 * Sets up a separate JPA persistence unit for the bisheng data source. Repositories under the
 * bisheng dao package are bound to their own entity manager factory and transaction manager, so
 * their queries and transactions stay off the primary data source. The factory is built from the
 * bishengDataSource bean, Hibernate settings merged from the shared JPA properties, and the
 * entities in the bisheng entity package. The entity manager and transaction manager beans both
 * come from that factory.
 */
package com.lannetra.server.config;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateProperties;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateSettings;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
// bisheng数据源的JPA仓库，引用其专用的entityManagerFactory和transactionManager
@EnableTransactionManagement
@EnableJpaRepositories(
        entityManagerFactoryRef = "entityManagerFactoryBisheng", transactionManagerRef = "transactionManagerBisheng", basePackages = {"com.lannetra.server.bisheng.dao"})
public class BishengConfig {

    @Autowired
    @Qualifier("bishengDataSource")
    private DataSource bishengDataSource;

    @Autowired
    private JpaProperties jpaProperties;

    @Autowired
    private HibernateProperties hibernateProperties;

    @Bean(name = "entityManagerBisheng")
    public EntityManager entityManager(EntityManagerFactoryBuilder builder) {
        // Calling the factory bean method inside this @Configuration class returns the container's
        // single factory instance, so this entity manager and the transaction manager share one
        // EntityManagerFactory.
        return entityManagerFactoryRegistry(builder).getObject().createEntityManager();
    }

    @Bean(name = "entityManagerFactoryBisheng")
    public LocalContainerEntityManagerFactoryBean entityManagerFactoryRegistry(EntityManagerFactoryBuilder builder) {
        return builder
                .dataSource(bishengDataSource)
                .properties(getVendorProperties(bishengDataSource))
                .packages("com.lannetra.server.bisheng.entity")
                .persistenceUnit("registryPersistenceUnit")
                .build();
    }

    private Map<String, Object> getVendorProperties(DataSource dataSource) {
        // Merges spring.jpa.properties with the Hibernate settings Spring Boot derives, such as
        // naming strategies and ddl-auto.
        return hibernateProperties.determineHibernateProperties(jpaProperties.getProperties(), new HibernateSettings());
    }

    @Bean(name = "transactionManagerBisheng")
    PlatformTransactionManager transactionManagerRegistry(EntityManagerFactoryBuilder builder) {
        return new JpaTransactionManager(entityManagerFactoryRegistry(builder).getObject());
    }

}
