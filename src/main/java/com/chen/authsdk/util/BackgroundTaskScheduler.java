package com.chen.authsdk.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务调度工具类
 */
public class BackgroundTaskScheduler {

    // 创建 ScheduledExecutorService 实例
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * 执行延迟任务
     * 后台 + 异步方式 + 延迟执行
     * @param task 要执行的任务
     * @param delayMillis 延迟时间（毫秒）
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 异步执行任务
     * 后台 + 异步方式
     * @param task 要执行的任务
     */
    public static void post(Runnable task) {
        scheduler.execute(task);
    }
}
