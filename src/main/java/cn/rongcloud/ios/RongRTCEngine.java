/*
 * Gives the process one shared engine that forwards the media server URL, room joining and room
 * leaving to the rtc engine singleton. It turns that engine's UI-thread callbacks into calls on a
 * RongRTCJoinRoomCallback. A successful join wraps the room in a new RongRTCRoom, which takes a
 * snapshot of the users present.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCJoinRoomCallback;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.JoinRoomUICallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;

public class RongRTCEngine {
    /**
     * Created eagerly at class load, so sharedEngine never returns null.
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
        cn.rongcloud.rtc.RongRTCEngine.getInstance().setMediaServerUrl(mediaServerUrl);
        // Always reports true, whatever the forwarded call does.
        return true;
    }

    public void joinRoom(String roomId, RongRTCJoinRoomCallback callback){
        cn.rongcloud.rtc.RongRTCEngine.getInstance().joinRoom(roomId, new JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(cn.rongcloud.rtc.room.RongRTCRoom rtcRoom) {
                // The second argument is null on success.
                callback.didJoinRoom(new RongRTCRoom(rtcRoom), null);
            }

            @Override
            protected void onUiFailed(RTCErrorCode code) {
                // On failure the room is null and the error code is not passed on.
                callback.didJoinRoom(null, null);
            }
        });
    }

    public void leaveRoom(String roomId, RongRTCJoinRoomCallback callback){
        cn.rongcloud.rtc.RongRTCEngine.getInstance().quitRoom(roomId, new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                // Reports true on success and false on failure, with null as the second argument
                // either way.
                callback.didLeaveRoom(true, null);
            }

            @Override
            public void onUiFailed(RTCErrorCode code) {
                callback.didLeaveRoom(false, null);
            }
        });
    }


}
