/*
 * Represents one remote participant. Its AV streams are converted once, at construction, so later
 * changes to the rtc user do not show in getRemoteAVStreams. Subscribe and unsubscribe calls
 * forward to the shared RongRTCPubSubClient, which unwraps the streams and reports the result.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCOperationCallback;

import java.util.List;

public class RongRTCRemoteUser extends RongRTCUser{
    private List<RongRTCAVInputStream> remoteAVStreams;
    private List<RongRTCDataInputStream> remoteDataStreams;

    public RongRTCRemoteUser(){}

    RongRTCRemoteUser(cn.rongcloud.rtc.user.RongRTCRemoteUser user){
        super(user);
        // A snapshot taken now; each element wraps the rtc stream that subscribing later uses.
        remoteAVStreams = RongRTCAVInputStream.of(user.getRemoteAVStreams());
    }

    /**
     * 获取远端音视频流集合
     * @return
     */
    public List<RongRTCAVInputStream> getRemoteAVStreams() {
        // Returns the field itself rather than a copy, so a caller's changes are seen by later
        // callers.
        return remoteAVStreams;
    }

    /**
     * 获取远端数据流集合
     * @return
     */
    public List<RongRTCDataInputStream> getRemoteDataStreams() {
        return remoteDataStreams;
    }

    /**
     * 订阅 AV 流
     * @param inputStreams
     * @param tinyStreams
     * @param callback
     */
    public void subscribeAVStream(List<RongRTCAVInputStream> inputStreams, List<RongRTCAVInputStream> tinyStreams, RongRTCOperationCallback callback){
        // Streams in tinyStreams are marked "2" and the rest "1" before the single subscribe
        // request is sent.
        RongRTCPubSubClient.sharedClient().subscribeAVStream(inputStreams,tinyStreams,callback);
    }

    /**
     * 订阅数据流
     * @param dataInputStreams
     * @param callback
     */
    public void subscribeDataStream(List<RongRTCDataInputStream> dataInputStreams, RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().subscribeDataStream(dataInputStreams,callback);
    }

    /**
     * 取消订阅 AV 流
     * @param inputStreams
     * @param callback
     */
    public void unsubscribeAVStream(List<RongRTCAVInputStream> inputStreams, RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().unsubscribeAVStream(inputStreams,callback);
    }

    /**
     * 取消订阅数据流
     * @param dataInputStreams
     * @param callback
     */
    public void unsubscribeDataStream(List<RongRTCDataInputStream> dataInputStreams, RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().unsubscribeDataStream(dataInputStreams,callback);
    }
}
