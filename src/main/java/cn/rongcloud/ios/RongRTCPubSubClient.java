/*
 * Adapts the public stream API to the rtc layer. Publish and unpublish pass the wrapped output
 * stream to CenterManager's local user. Subscribe and unsubscribe unwrap the input streams into
 * one list for the rtc pub-sub singleton. Every result is reported through OperationCallBack,
 * which RongRTCLocalUser and RongRTCRoom also reuse. Because the client is a singleton, its
 * connection fields are shared by the whole process.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCOperationCallback;
import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;

import java.util.ArrayList;
import java.util.List;

public class RongRTCPubSubClient {
    private static RongRTCPubSubClient instance = new RongRTCPubSubClient();
    protected RongRTCConnection connection;
    protected RongRTCConnectionFactory factory;

    /**
     * 销毁连接
     */
    public void destroyPeerConnection(){
        // Requires a non-null connection. Afterwards the field is set to null.
        connection.close();
        connection = null;
    }

    private RongRTCConnection getConnection(){
        if(connection == null){

        }
        return connection;
    }

    public static RongRTCPubSubClient sharedClient(){
        return instance;
    }

    /**
     * 发布默认流
     * @param callback
     */
    public void publishDefaultAVStream(RongRTCOperationCallback callback){
        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(new OperationCallBack(callback));
    }
    /**
     * 取消发布默认流
     * @param callback
     */
    public void unpublishDefaultAVStream(RongRTCOperationCallback callback){
        CenterManager.getInstance().getLocalUser().unPublishDefaultAVStream(new OperationCallBack(callback));
    }

    /**
     * 发布自定义 AV 流
     * @param stream
     * @param extra
     * @param callback
     */
    public void publishAVStream(RongRTCAVOutputStream stream, String extra, RongRTCOperationCallback callback){
        // The stream must carry a wrapped rtc stream, such as the capturer or a stream returned by
        // initWithParameters.
        CenterManager.getInstance().getLocalUser().publishAVStream(stream.rtcStream, new OperationCallBack(callback));
    }

    /**
     * 取消发布自定义 AV 流
     * @param stream
     * @param extra
     * @param callback
     */
    public void unpublishAVStream(RongRTCAVOutputStream stream, String extra, RongRTCOperationCallback callback){
        CenterManager.getInstance().getLocalUser().unPublishAVStream(stream.rtcStream, new OperationCallBack(callback));
    }

    /**
     * 订阅 AV 流
     * @param inputStreams
     * @param tinyStreams
     * @param callback
     */
    public void subscribeAVStream(List<RongRTCAVInputStream> inputStreams, List<RongRTCAVInputStream> tinyStreams, RongRTCOperationCallback callback){
        // The first list is subscribed as normal streams ("1"), the second as tiny streams ("2").
        List<cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream> rtcStreams = new ArrayList<>();
        // Both lists must be non-null; pass an empty list when there are no tiny streams. Order is
        // kept, normal streams first. A stream that appears in both lists is added twice and ends
        // up marked "2", because the second loop overwrites the value the first one set.
        for (RongRTCAVInputStream stream : inputStreams) {
            stream.rtcStream.setSimulcast("1");
            rtcStreams.add(stream.rtcStream);
        }
        for (RongRTCAVInputStream stream : tinyStreams) {
            stream.rtcStream.setSimulcast("2");
            rtcStreams.add(stream.rtcStream);
        }
        // One request covers both kinds of stream, with null as the second argument.
        cn.rongcloud.rtc.stream.RongRTCPubSubClient.getInstance().subscribeResources(rtcStreams, null, new OperationCallBack(callback));
    }

    /**
     * 订阅数据流
     * @param dataInputStreams
     * @param callback
     */
    public void subscribeDataStream(List<RongRTCDataInputStream> dataInputStreams, RongRTCOperationCallback callback){

    }

    /**
     * 取消订阅 AV 流
     * @param inputStreams
     * @param callback
     */
    public void unsubscribeAVStream(List<RongRTCAVInputStream> inputStreams, RongRTCOperationCallback callback){
        // Simulcast values set when subscribing are left as they are.
        List<cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream> rtcStreams = new ArrayList<>();
        for (RongRTCAVInputStream stream : inputStreams) {
            rtcStreams.add(stream.rtcStream);
        }
        cn.rongcloud.rtc.stream.RongRTCPubSubClient.getInstance().unSubscribeResources(rtcStreams, null, new OperationCallBack(callback));
    }

    /**
     * 取消订阅数据流
     * @param dataInputStreams
     * @param callback
     */
    public void unsubscribeDataStream(List<RongRTCDataInputStream> dataInputStreams, RongRTCOperationCallback callback){

    }

    /**
     * Answers an operation callback on the UI thread: (true, null) on success, or false with the
     * error code's reason.
     */
    static class OperationCallBack extends RongRTCResultUICallBack {
        private RongRTCOperationCallback callback;

        /**
         * A new instance is made for each operation, so each result goes only to the callback
         * given with that call.
         */
        OperationCallBack(RongRTCOperationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onUiSuccess() {
            // The callback must be non-null, or reporting the result throws NullPointerException.
            callback.callback(true, null);
        }

        @Override
        public void onUiFailed(RTCErrorCode code) {
            callback.callback(false, code.gerReason());
        }
    }
}
