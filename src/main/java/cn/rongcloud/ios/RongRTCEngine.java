package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCJoinRoomCallback;

public class RongRTCEngine {
    /**
     * Created when the class loads, so sharedEngine never returns null and always returns this
     * same object.
     */
    private static RongRTCEngine instance = new RongRTCEngine();

    /**
     * 单例
     * @return
     */
    public static RongRTCEngine sharedEngine(){
        return instance;
    }

    public boolean setMediaServerUrl(String mediaServerUrl){
        return true;
    }

    public void joinRoom(String roomId, RongRTCJoinRoomCallback callback){

    }

    public void leaveRoom(String roomId, RongRTCJoinRoomCallback callback){

    }


}
