package com.pelbero.kernel.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    public static ScheduledExecutorService executorService;

    /**
     * 在子线程中执行
     * @param task
     */
    public static void execute(Runnable task) {
        getCachedThreadPool().execute(task);
    }

    /**
     * Created lazily on first use and reused until surfaceDestroyed; e.g. 4 cores give a pool of 8
     * threads.
     */
    public synchronized static ScheduledExecutorService getCachedThreadPool() {
        if (null == executorService)  {
            // 线程数为处理器核数的两倍
            final int activeCount = Runtime.getRuntime().availableProcessors();
            executorService = new ScheduledThreadPoolExecutor(2 * activeCount);
        }
        return executorService;
    }

    /**
     * 延时固定时间执行循环任务
     * @param task
     * @param delay
     * @param cycle
     * @return
     */
    public static ScheduledFuture runCycleDelayTask(Runnable task, int delay, int cycle) {
        // The next run starts cycle milliseconds after the previous one ends, so runs never
        // overlap.
        return getCachedThreadPool().scheduleWithFixedDelay(task, delay, cycle, TimeUnit.MILLISECONDS);
    }

    /**
     * 每隔固定时间执行 循环的任务 会 出现任务堆叠 请检查
     * @param task
     * @param delay
     * @param cycle
     * @return
     */
    public static ScheduledFuture runCycleTask(Runnable task, int delay, int cycle) {
        // Runs are timed from the start; a task slower than cycle delays later runs instead of
        // overlapping them.
        return getCachedThreadPool().scheduleAtFixedRate(task, delay, cycle, TimeUnit.MILLISECONDS);
    }

    /**
     * 延时执行任务
     * @param task
     * @param delay
     * @return
     */
    public static ScheduledFuture runDelayTask(Runnable task, int delay) {
        return getCachedThreadPool().schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * 添加任务队列
     * @param command
     */
    public static void runInThreadPool(Runnable command) {
        getCachedThreadPool().execute(command);
    }

    /**
     * 释放资源
     */
    public synchronized static void surfaceDestroyed(){
        // Synchronized with getCachedThreadPool, so a concurrent call gets the old pool before
        // the shutdown or a fresh one after it.
        if(null != executorService){
            // Cancels queued and running tasks; the next call to any helper builds a fresh pool.
            executorService.shutdownNow();
            executorService = null;
        }
    }
}
