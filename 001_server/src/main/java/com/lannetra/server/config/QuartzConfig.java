/*
 * Builds two Quartz schedulers, each from its own SchedulerFactoryBean and both set up the same
 * way. Each uses the application's primary data source and Spring transaction manager. In both,
 * the injected JobFactory creates job instances, settings come from quartz.properties, and
 * start-up waits 15 seconds. Each scheduler bean is taken from its factory by bean name through
 * @Qualifier, so renaming a factory method breaks the matching scheduler bean. The class also
 * enables JPA auditing for the application.
 */
package com.lannetra.server.config;

import com.lannetra.server.factory.JobFactory;

import javax.sql.DataSource;

import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableJpaAuditing
public class QuartzConfig  extends WebMvcConfigurerAdapter {


    @Autowired
    private JobFactory jobFactory;


    /**
     * 配置任务工厂
     */
    @Bean
    public SpringBeanJobFactory springBeanJobFactory() {
        return new SpringBeanJobFactory();
    }


    /**
     * 配置调度器工厂
     */
    @Bean
    public SchedulerFactoryBean schedulerFactoryBean(DataSource primaryDataSource,
                                                     PlatformTransactionManager transactionManager) {
        // Because a DataSource is set, Spring keeps jobs and triggers in that database through its
        // own job store, in place of any job store named in quartz.properties. With overwriting
        // on, jobs registered through this factory replace their stored copies at start-up.
        SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
        // 设置工厂
        schedulerFactoryBean.setJobFactory(jobFactory);
        // 设置配置文件位置
        schedulerFactoryBean.setConfigLocation(new ClassPathResource("quartz.properties"));
        // 启动后延时15s再启动定时器
        schedulerFactoryBean.setStartupDelay(15);
        // 设置ApplicationContext在SchedulerContext中的key
        schedulerFactoryBean.setApplicationContextSchedulerContextKey("applicationContextKey");
        // 覆盖已存在的job和trigger
        schedulerFactoryBean.setOverwriteExistingJobs(true);
        // 设置运行时事务管理器使具有事务性
        schedulerFactoryBean.setTransactionManager(transactionManager);
        // 设置 quartz 运行时使用的datasource
        schedulerFactoryBean.setDataSource(primaryDataSource);
        return schedulerFactoryBean;
    }

    /**
     * 配置调度器
     */
    @Bean
    public Scheduler scheduler(@Qualifier(value = "schedulerFactoryBean") SchedulerFactoryBean schedulerFactory) {

        // Returns the Scheduler the factory built when the container initialized it; the 15-second
        // delay only postpones its start.
        return schedulerFactory.getScheduler();
    }


    /**
     * 配置调度器工厂
     */
    @Bean
    public SchedulerFactoryBean schedulerFactory(DataSource primaryDataSource,
                                                     PlatformTransactionManager transactionManager) {
        SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
        // Only this factory sets its scheduler name explicitly; in every other setting it matches
        // the factory above.
        schedulerFactoryBean.setSchedulerName("scheduler");
        // 设置工厂
        schedulerFactoryBean.setJobFactory(jobFactory);
        // 设置配置文件位置
        schedulerFactoryBean.setConfigLocation(new ClassPathResource("quartz.properties"));
        // 启动后延时15s再启动定时器
        schedulerFactoryBean.setStartupDelay(15);
        // 设置ApplicationContext在SchedulerContext中的key
        schedulerFactoryBean.setApplicationContextSchedulerContextKey("applicationContextKey");
        // 覆盖已存在的job和trigger
        schedulerFactoryBean.setOverwriteExistingJobs(true);
        // 设置运行时事务管理器使具有事务性
        schedulerFactoryBean.setTransactionManager(transactionManager);
        // 设置 quartz 运行时使用的datasource
        schedulerFactoryBean.setDataSource(primaryDataSource);
        return schedulerFactoryBean;
    }

    /**
     * 配置调度器
     */
    @Bean
    public Scheduler scheduler2(@Qualifier(value = "schedulerFactory") SchedulerFactoryBean schedulerFactory) {

        // Paired with schedulerFactory by its qualifier, just as scheduler is paired with
        // schedulerFactoryBean.
        return schedulerFactory.getScheduler();
    }


}
