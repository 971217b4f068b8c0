/*
 * Keeps a process-wide registry of EglBase instances so all of them can be released in one call;
 * add, remove and releaseAll share one lock, so registration and removal wait while a release
 * sweep runs.
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EglBaseManager {

    /**
     * Keyed by each instance's toString(); because the map is public, code that reaches it
     * directly does not take the lock.
     */
    public static ConcurrentHashMap<String, EglBase> eglBaseMap = new ConcurrentHashMap<>();

    private static final Object lock = new Object();

    public static void add(EglBase eglBase) {
        synchronized (lock) {
            // Adding the same instance twice yields the same key, so it is stored once; remove
            // must be given this same toString() value.
            EglBaseManager.eglBaseMap.put(eglBase.toString(), eglBase);
        }
    }

    public static void remove(String eglBasename) {
        synchronized (lock) {
            EglBaseManager.eglBaseMap.remove(eglBasename);
        }
    }

    public static void releaseAll() {
        synchronized (lock) {
            if (EglBaseManager.eglBaseMap.size() == 0) {
                return;
            }

            try {
                Iterator<Map.Entry<String, EglBase>> it = EglBaseManager.eglBaseMap.entrySet().iterator();
                EglBase eglBase;
                while (it.hasNext()) {
                    Map.Entry<String, EglBase> entry = it.next();
                    eglBase = entry.getValue();
                    // If any release throws, the loop stops, clear is skipped, and every entry,
                    // including those already released, stays in the map.
                    eglBase.release();
                }

                EglBaseManager.eglBaseMap.clear();
            } catch (Exception e) {
                e.printStackTrace();
                FinLog.e("EglBaseManager", e.fillInStackTrace() + "");
            }
        }
    }
}
