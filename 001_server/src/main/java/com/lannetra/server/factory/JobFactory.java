/*
 * Plugs into Quartz so each job instance the scheduler creates is built by Spring's adapter and
 * then has its @Autowired fields injected from the application context, before Quartz runs it.
 */
package com.lannetra.server.factory;

import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.scheduling.quartz.AdaptableJobFactory;
import org.springframework.stereotype.Component;

/**
 * Quartz job factory whose jobs get their @Autowired fields from the Spring context.
 */
@Component
public class JobFactory extends AdaptableJobFactory {

    @Autowired
    private AutowireCapableBeanFactory capableBeanFactory;

    @Override
    protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
        Object job = super.createJobInstance(bundle);
        // Injection happens on each call, because Quartz asks the factory for a job object every
        // time a trigger fires.
        capableBeanFactory.autowireBean(job);
        return job;
    }
}
