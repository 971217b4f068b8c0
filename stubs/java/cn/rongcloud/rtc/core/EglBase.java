/*
 * Stands in for the media engine: an EGL base. There is no GL here; create() registers the
 * instance with EglBaseManager and release() unregisters it.
 */
package cn.rongcloud.rtc.core;

public class EglBase {

    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        EglBase eglBase = new EglBase();
        EglBaseManager.add(eglBase);
        return eglBase;
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        EglBaseManager.remove(toString());
    }
}
