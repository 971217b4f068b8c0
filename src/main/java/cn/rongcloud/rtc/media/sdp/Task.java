/*
 * Base for queued work: run() does the work, and an async task (the default) must call taskDone()
 * afterwards so the consumer thread moves on, while a sync task needs no call.
 */
package cn.rongcloud.rtc.media.sdp;

public abstract class Task implements Runnable {


    private TaskCustomerThread mCustomerThread;
    private boolean isSync;// 是否是同步任务（同步任务执行后无需等待 taskDone）

    public Task(){
        this(false);
    }

    public Task(boolean isSync){
        this.isSync = isSync;
    }

    public void setCustomer(TaskCustomerThread customerThread) {
        mCustomerThread = customerThread;
    }

    public void taskDone() {
        if (mCustomerThread != null) {
            mCustomerThread.notifyTask();
        }
    }

    public boolean isSync() {
        return this.isSync;
    }
}
