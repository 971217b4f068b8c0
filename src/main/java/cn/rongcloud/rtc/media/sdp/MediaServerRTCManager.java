/*
 * Singleton owning a bounded task queue and the one consumer thread, started in the constructor,
 * that drains it. offerTask binds each task to that consumer so taskDone can release it, and
 * clearTask drops queued tasks and releases the consumer.
 */
package cn.rongcloud.rtc.media.sdp;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 任务调度 管理
 */
public class MediaServerRTCManager {
    private static final String TAG = MediaServerRTCManager.class.getSimpleName();
    private static final int MAX_TASK = 10;
    private LinkedBlockingQueue<Task> mTasks = new LinkedBlockingQueue<>(MAX_TASK);
    private static MediaServerRTCManager instance = new MediaServerRTCManager();
    private TaskCustomerThread mTaskCustomer = new TaskCustomerThread();

    public MediaServerRTCManager() {
        mTaskCustomer.start();
    }

    public static MediaServerRTCManager getInstance() {
        return instance;
    }

    public void init() {
    }

    public void offerTask(Task task) {
        task.setCustomer(mTaskCustomer);
        // With ten tasks already queued, offer returns false and the task is not added.
        mTasks.offer(task);
    }

    public Task takeTask() {
        Task task = null;
        try {
            // If the waiting thread is interrupted, this method returns null.
            task = mTasks.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return task;
    }

    public void clearTask() {
        mTasks.clear();
        mTaskCustomer.notifyTask();
    }
}
