/*
 * Turns on Spring's @Async support and supplies the thread pool those methods run on: 100 core
 * threads, up to 200 threads and a queue of 500 tasks.
 */
package com.lannetra.server.config;

import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@ComponentScan("com.lannetra.server")
@Configuration
@EnableAsync
public class AsyncTaskConfig implements AsyncConfigurer {

    @Override
    public Executor getAsyncExecutor() {
        // Threads beyond the 100 core ones are added only once the 500-slot queue is full; with
        // 200 threads busy and the queue full, new submissions are rejected.
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // 用来设置线程池的核心线程数
        taskExecutor.setCorePoolSize(100);
        // 用来设置线程池的最大线程数
        taskExecutor.setMaxPoolSize(200);
        // 设置队列容量
        taskExecutor.setQueueCapacity(500);
        // 线程池中线程最大空闲时间，默认单位：秒
        taskExecutor.setKeepAliveSeconds(200);
        // 初始化
        taskExecutor.initialize();
        return taskExecutor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Returning null keeps Spring's default handling for exceptions thrown from void async
        // methods.
        return null;
    }
}
