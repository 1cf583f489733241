/*
 * Builds the one thread pool, registered as the bean excelTaskExecutor, from five excel.async.*
 * properties, and turns on Spring's @Async support. Every pool setting is injected before the bean
 * method runs, so a property that cannot be resolved stops the context from starting.
 */
package com.fenvanex.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 异步任务线程池配置类
 */
@Configuration
@EnableAsync
public class AsyncConfig {
    
    @Value("${excel.async.core-pool-size}")
    private int corePoolSize;
    
    @Value("${excel.async.max-pool-size}")
    private int maxPoolSize;
    
    @Value("${excel.async.queue-capacity}")
    private int queueCapacity;
    
    @Value("${excel.async.keep-alive-seconds}")
    private int keepAliveSeconds;
    
    @Value("${excel.async.thread-name-prefix}")
    private String threadNamePrefix;
    
    /**
     * 配置Excel处理任务线程池
     */
    @Bean(name = "excelTaskExecutor")
    public Executor excelTaskExecutor() {
        // Threads up to the core size start first, then tasks wait in the queue, and only a full
        // queue adds threads up to the max. With core 2, max 4 and queue 10, the 15th concurrent
        // task is rejected and, through CallerRunsPolicy, runs on the submitting thread.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setKeepAliveSeconds(keepAliveSeconds);
        executor.setThreadNamePrefix(threadNamePrefix);
        // 拒绝策略：由调用线程处理
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // 初始化线程池
        executor.initialize();
        return executor;
    }
}
