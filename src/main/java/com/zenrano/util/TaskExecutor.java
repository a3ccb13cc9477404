/*
 * Holds a singleton with a priority thread pool and a scheduled pool, and records which thread
 * runs each task so that interruptRunning can interrupt them all. The main pool accepts only
 * RetryableTask instances and orders queued tasks by retry count, highest first. getInstance
 * builds a new singleton whenever either pool has been shut down, so callers should fetch the
 * pools through it rather than keep old references.
 */
package com.zenrano.util;

import com.zenrano.sync.RetryableTask;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private final static int cpuCount = Runtime.getRuntime().availableProcessors();
    private final LinkedBlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<Runnable>();
    private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    // Orders tasks so that higher values are taken from the queue first
    private Comparator<RetryableTask> priorityComparator = new Comparator<RetryableTask>() {
        public int compare(RetryableTask obj1, RetryableTask obj2) {
            return comparePriority(obj1, obj2);
        }

        public int comparePriority(RetryableTask command1, RetryableTask command2) {
            // Swapping the arguments makes the order descending: a task with retry count 3 is
            // taken before one with retry count 1.
            return ((Integer) command2.getRetryCount()).compareTo(command1.getRetryCount());
        }
    };
    private PriorityBlockingQueue priorityQueue = new PriorityBlockingQueue<RetryableTask>(20, priorityComparator);
    private final ConcurrentHashMap<Runnable, Thread> runningThreads = new ConcurrentHashMap<Runnable, Thread>(cpuCount + 1);
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            cpuCount, cpuCount + 1, 60, TimeUnit.SECONDS, priorityQueue) {
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // Recording the thread before the task runs lets interruptRunning reach it.
            // afterExecute removes the entry once the task ends, including when it threw.
            runningThreads.put(r, t);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (runningThreads.containsKey(r)) {
                runningThreads.remove(r);
            }
        }

        @Override
        public void execute(Runnable command) {
            // Other Runnable types are rejected because the queue's comparator treats every
            // element as a RetryableTask.
            if (command instanceof RetryableTask) {
                super.execute(command);
            } else {
                throw new RuntimeException("Must pass RunnablePriority");
            }
        }
    };
    private final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(cpuCount);

    private TaskExecutor() {
    }

    public void interruptRunning() {
        // Iteration over a ConcurrentHashMap is weakly consistent, so a task that starts or
        // finishes during this loop may or may not be interrupted.
        for (Map.Entry<Runnable, Thread> entry : runningThreads.entrySet()) {
            entry.getValue().interrupt();
        }
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public ScheduledThreadPoolExecutor getScheduledPool() {
        return scheduledPool;
    }

    private static TaskExecutor instance;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null || instance.scheduledPool.isShutdown() || instance.threadPool.isShutdown()) {
            instance = new TaskExecutor();
        }
        return instance;
    }
}
