/*
 * Base for local and remote users; it copies the user id and extra from an rtc user once, at
 * construction.
 */
package cn.rongcloud.ios;

public class RongRTCUser {
    private String userId;
    private String extra;

    /**
     * Leaves both fields null.
     */
    public RongRTCUser(){}

    RongRTCUser(cn.rongcloud.rtc.user.RongRTCUser user){
        userId = user.getUserId();
        extra = user.getExtra();
    }

    public String getExtra(){
        return extra;
    }

    public String getUserId(){
        return userId;
    }
}
