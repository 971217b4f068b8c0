/*
 * Tracks the streams a remote participant offers and subscribes to them. Added streams are checked
 * for duplicates by media type plus mediaId, and the data list is created only when the first data
 * stream arrives. Subscribing is delegated to the RongRTCPubSubClient singleton. The simulcast
 * switches set a value on every video stream and then resubscribe the whole AV list.
 */
package cn.rongcloud.rtc.user;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.stream.remote.RongRTCDataInputStream;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

public class RongRTCRemoteUser extends RongRTCUser {
    private static final String TAG = "RongRTCRemoteUser";

    /**
     * The second constructor replaces this empty list with the caller's list reference, not a
     * copy.
     */
    private List<RongRTCAVInputStream> remoteAVStreams = new ArrayList<>();
    private List<RongRTCDataInputStream> remoteDataStreams;

    public RongRTCRemoteUser(String userId, String extra) {
        super(userId, extra);
    }

    public RongRTCRemoteUser(String userId, String extra, List<RongRTCAVInputStream> streams) {
        super(userId, extra);
        remoteAVStreams = streams;
    }

    public void addAVStream(RongRTCAVInputStream inputStream) {
        // A stream already present by type and mediaId is ignored, so each pair appears at most
        // once.
        if (!containsAVInputStream(inputStream)) {
            remoteAVStreams.add(inputStream);
        }
    }

    public void removeAVStream(RongRTCAVInputStream inputStream) {
        // Presence is checked by type and mediaId, but List.remove then matches the object with
        // equals.
        if (containsAVInputStream(inputStream)) {
            remoteAVStreams.remove(inputStream);
        }
    }

    public void addDataStream(RongRTCDataInputStream inputStream) {
        // Created lazily on the first data stream; until then containsDataInputStream returns
        // false.
        if (remoteDataStreams == null) {
            remoteDataStreams = new ArrayList<>();
        }
        if (!containsDataInputStream(inputStream)) {
            remoteDataStreams.add(inputStream);
        }
    }

    public boolean containsAVInputStream(RongRTCAVInputStream inputStream) {
        if (remoteAVStreams != null) {
            for (RongRTCAVInputStream avInputStream : remoteAVStreams) {
                // Both must match: an audio and a video stream sharing mediaId "m1" count as two
                // different streams.
                if (avInputStream.getMediaType() == inputStream.getMediaType() && avInputStream.getMediaId().equals(inputStream.getMediaId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsDataInputStream(RongRTCDataInputStream inputStream) {
        if (remoteDataStreams != null) {
            for (RongRTCDataInputStream avInputStream : remoteDataStreams) {
                if (avInputStream.getMediaType() == inputStream.getMediaType() && avInputStream.getMediaId().equals(inputStream.getMediaId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void subscribeAvStream(List<RongRTCAVInputStream> resources, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().subscribeResources(resources, null, callBack);
    }

    public void unSubscribeAVStream(List<RongRTCAVInputStream> resources, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().unSubscribeResources(resources, null, callBack);
    }

    public void subscribeDataStream(List<RongRTCDataInputStream> resources, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().subscribeResources(null, resources, callBack);
    }

    public void unSubscribeDataStream(List<RongRTCDataInputStream> resources, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().unSubscribeResources(null, resources, callBack);
    }

    public void exchangeStreamToNormalStream(RongRTCResultUICallBack callBack) {
        FinLog.e(TAG, "exchangeStreamToNormalStream, userId = " + userId);
        // Only video streams change layer; audio streams keep their value but are still in the
        // list resubscribed below.
        for (RongRTCAVInputStream inputStream : remoteAVStreams) {
            if (inputStream.getMediaType() == MediaType.VIDEO) {
                inputStream.setSimulcast("1");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, null, callBack);
    }

    public void exchangeStreamToTinyStream(RongRTCResultUICallBack callBack) {
        FinLog.e(TAG, "exchangeStreamToTinyStream, userId = " + userId);

        for (RongRTCAVInputStream inputStream : remoteAVStreams) {
            if (inputStream.getMediaType() == MediaType.VIDEO) {
                inputStream.setSimulcast("2");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, null, callBack);
    }

    public List<RongRTCAVInputStream> getRemoteAVStreams() {
        return remoteAVStreams;
    }


    /**
     * Returns null for a null or empty URL; with several matches the last one wins, because the
     * loop does not break.
     */
    public RongRTCAVInputStream getInputStream(String videoTrackUrl) {
        if (remoteAVStreams != null && !TextUtils.isEmpty(videoTrackUrl)) {
            RongRTCAVInputStream inputStream = null;
            for (RongRTCAVInputStream stream : remoteAVStreams) {
                if (videoTrackUrl.equals(stream.getMediaUrl())) {
                    inputStream = stream;
                }
            }
            return inputStream;
        }
        return null;
    }

    // 删除用户的同时销毁流
    @Override
    public void release() {
        // Releases each AV stream, and through it any attached view; data streams are left as they
        // are.
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            stream.release();
        }
    }

    public void clearAVInputStreams() {
        if (remoteAVStreams != null) {
            // Empties the list without releasing the streams it held.
            remoteAVStreams.clear();
        }
    }
}
