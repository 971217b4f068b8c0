package cn.rongcloud.rtc.media.sdp;

import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * 任务消费者线程
 */
public class TaskCustomerThread extends Thread {

    private static final String TAG = "TaskCustomerThread";
    private boolean mTaskDone;

    public TaskCustomerThread() {
        super("TaskCustomerThread");
    }

    /**
     * Runs queued tasks one at a time, in queue order, and never returns.
     */
    @Override
    public void run() {
        while (true) {
            FinLog.i(TAG, "run()");
            Task task = MediaServerRTCManager.getInstance().takeTask();
            Log.i(TAG, "task-->" + task);
            // The lock is held across run(). A taskDone() from another thread therefore blocks
            // until wait() releases the lock. A taskDone() inside run(), on this thread, comes
            // before the wait and is kept in mTaskDone, so the wait is skipped.
            synchronized (this) {
                try {
                    mTaskDone = false;
                    task.run();
                    FinLog.i(TAG, "lockTask wait()");
                    // Sync tasks go on to the next one at once. Async tasks park here until
                    // notifyTask(), unless it already came.
                    if (!task.isSync() && !mTaskDone) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait like a notify, and the loop goes on to the next
                    // task.
                    FinLog.i(TAG, "lockTask InterruptedException " + e.getMessage());
                }
            }
        }
    }

    /**
     * 用于 唤醒 {@link #run()} 中 wait 的锁
     */
    public void notifyTask() {
        FinLog.i(TAG, "notifyTask()");
        synchronized (this) {
            mTaskDone = true;
            notify();
        }
    }

}
