/*
 * Runs a fixed set of worker threads that take image tasks from a shared FIFO queue and load each
 * one from the network through LetvCacheMannager. Tasks arrive through addNewTask, including
 * GENERAL tasks that the local pool passes on after a local miss. getInstance creates the
 * singleton lazily and destroyThreadPool discards it, after which getInstance starts new threads.
 */
package com.letv.cache.asyn;

import com.letv.cache.LetvCacheMannager;
import com.letv.cache.LetvCacheTools;

import java.util.LinkedList;

/**
 * 网络加载图片的任务队列实现multi-thread模型
 */
public final class LetvNetImageThreadPool {
    private static LetvNetImageThreadPool mThreadPool = null;
    private LinkedList<LetvImageTask> mTaskQueue = null;
    private ThreadUnit[] mThreadUnits = null;
    // 线程池的线程数目
    private static final int POOL_CAPACITY = LetvCacheTools.BasicParams.netThreadPoolNum;

    /**
     * Idle workers wake at least every 200 ms to re-check isRunning, a longer interval than the
     * local and video pools use.
     */
    public final static long WAIT_PERIOD = 200;

    private LetvNetImageThreadPool() {
        mTaskQueue = new LinkedList<LetvImageTask>();
        mThreadUnits = new ThreadUnit[POOL_CAPACITY];

        for (int i = 0; i < POOL_CAPACITY; i++) {
            mThreadUnits[i] = new ThreadUnit();
            new Thread(mThreadUnits[i]).start();
        }
    }

    /**
     * The flags are volatile: each worker ends after its current wait on the queue or its current
     * task.
     */
    public synchronized void destroyThreadPool() {
        for (int i = 0; i < POOL_CAPACITY; i++) {
            mThreadUnits[i].isRunning = false;
        }
        synchronized (mTaskQueue) {
            mTaskQueue.clear();
        }
        mThreadPool = null;
    }

    public static synchronized LetvNetImageThreadPool getInstance() {
        if (mThreadPool == null) {
            mThreadPool = new LetvNetImageThreadPool();
        }
        return mThreadPool;
    }

    /**
     * 增加新的任务到队列中
     */
    public boolean addNewTask(LetvImageTask task) {
        boolean isSuccess = false;
        synchronized (mTaskQueue) {
            isSuccess = mTaskQueue.offer(task);
            if (isSuccess) {
                // Wakes every worker blocked in wait, so one of them can take the new task without
                // waiting out its timeout.
                mTaskQueue.notifyAll();
            }
        }
        return isSuccess;
    }

    class ThreadUnit implements Runnable {
        public volatile boolean isRunning = true;
        private LetvImageTask task = null;

        @Override
        public void run() {
            while (isRunning) {
                synchronized (mTaskQueue) {
                    while (isRunning && mTaskQueue.isEmpty()) {
                        try {
                            /**
                             * 若检测到队列为空则进入一次循环一直阻塞，
                             * 若已经在阻塞状态再次间隔 200ms 调用 wait，看后续外部变化
                             */
                            mTaskQueue.wait(WAIT_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    task = mTaskQueue.poll();
                }

                // 执行任务
                if (task != null) {
                    try {
                        task.loadNetImage();
                        // Runs whether or not loadNetImage found a Drawable, so removeTask is
                        // called for the URL after each network attempt that does not throw.
                        LetvCacheMannager.getInstance().removeTask(task.getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
