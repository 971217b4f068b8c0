/*
 * Stands in for the media engine: a track. The long a track is made with is a handle the stand-in
 * handed out for the track's id (see newTrack); the track also counts the bytes that passed it.
 */
package cn.rongcloud.rtc.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamTrack {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, String> pendingIds = new ConcurrentHashMap<>();

    final long nativeTrack;
    private final String id;
    private volatile boolean enabled = true;
    /** Bytes that passed the track while it was enabled (sent for local, received for remote). */
    final AtomicLong bytes = new AtomicLong();
    /** Peak of the last audio that passed the track (audio tracks only). */
    volatile int audioLevel;

    public MediaStreamTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
        this.id = pendingIds.remove(nativeTrack);
    }

    /**
     * Hands out the handle a new track with this id is made with.
     */
    static long newTrack(String id) {
        long handle = nextHandle.getAndIncrement();
        pendingIds.put(handle, id);
        return handle;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
