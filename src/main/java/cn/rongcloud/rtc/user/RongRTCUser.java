/*
 * Base user with an id and an extra string; release does nothing here and is overridden by
 * subclasses. userId is package-private, so subclasses read it directly.
 */
package cn.rongcloud.rtc.user;

public class RongRTCUser {
    String userId;
    private String extra;

    public RongRTCUser(String userId, String extra) {
        this.userId = userId;
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // Only userId appears; extra is left out.
        return "RongRTCUser{" +
                "userId='" + userId + '\'' +
                '}';
    }

    protected void release() {

    }

}
