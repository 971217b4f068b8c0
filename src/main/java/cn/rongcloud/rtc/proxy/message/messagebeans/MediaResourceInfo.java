/*
 * Describes one media resource: tag, stream id, numeric media type, uri, feature string and
 * resource state. It converts this data to and from constructor arguments, an output stream, JSON
 * and a Parcel. getJsonObject and the JSON constructor use the same keys ("tag", "msid",
 * "mediaType", "uri", "features", "state"), so JSON round-trips. The Parcel fields are written and
 * read in one fixed order. The media type is stored as an int and shown as MediaType through
 * MediaType.getMediaType and getValue.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaResourceInfo implements Parcelable {

    /**
     * This default stays when JSON has no "tag" or when the no-argument constructor is used.
     */
    private String tag = "RongCloudRTC";
    private String streamId;
    private int type;
    private String uri;
    private String features;
    /**
     * getJsonObject and writeToParcel call getValue on this field, so it must be non-null when
     * either is called.
     */
    private ResourceState resourceState = ResourceState.NORMAL;

    /**
     * resourceState keeps its NORMAL default here.
     */
    public MediaResourceInfo(String tag, String streamId, int type, String uri, String features) {

        this.tag = tag;
        this.streamId = streamId;
        this.type = type;
        this.uri = uri;
        this.features = features;
    }

    /**
     * features is not copied from the stream and stays null, so isSupportTiny returns false for
     * objects built this way.
     */
    public MediaResourceInfo(RongRTCAVOutputStream rongRTCAVOutputStream){
        this.tag = rongRTCAVOutputStream.getTag();
        this.streamId = rongRTCAVOutputStream.getMediaId();
        this.type = rongRTCAVOutputStream.getMediaType().getValue();
        this.uri = rongRTCAVOutputStream.getMediaUrl();
        this.resourceState = rongRTCAVOutputStream.getResourceState();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the state travels as its int
     * value and is mapped back with ResourceState.valueOf.
     */
    protected MediaResourceInfo(Parcel in) {
        tag = in.readString();
        streamId = in.readString();
        type = in.readInt();
        uri = in.readString();
        features = in.readString();
        resourceState = ResourceState.valueOf(in.readInt());
    }

    /**
     * Keys that are absent keep their defaults. If a value has the wrong type, a JSONException
     * stops parsing and keeps the fields read so far. For example, {"msid":"a","mediaType":"x"}
     * gives streamId "a", type 0 and the default tag.
     */
    public MediaResourceInfo(JSONObject jsonObject){
        try{
            if(jsonObject.has("tag")){
                this.tag = jsonObject.getString("tag");
            }
            if(jsonObject.has("msid")){
                this.streamId = jsonObject.getString("msid");
            }
            if(jsonObject.has("mediaType")){
                this.type = jsonObject.getInt("mediaType");
            }
            if(jsonObject.has("uri")){
                this.uri = jsonObject.getString("uri");
            }
            if(jsonObject.has("features")){
                this.features = jsonObject.getString("features");
            }
            if(jsonObject.has("state")){
                this.resourceState = ResourceState.valueOf(jsonObject.getInt("state"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public MediaResourceInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tag);
        dest.writeString(this.streamId);
        dest.writeInt(this.type);
        dest.writeString(this.uri);
        dest.writeString(this.features);
        dest.writeInt(this.resourceState.getValue());
    }

    public JSONObject getJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("tag", this.tag);
            jsonObject.putOpt("msid", this.streamId);
            // The int type is always written, while null string fields are left out by putOpt.
            jsonObject.putOpt("mediaType", this.type);
            jsonObject.putOpt("uri", this.uri);
            jsonObject.putOpt("features", this.features);
            jsonObject.putOpt("state", this.resourceState.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static final Creator<MediaResourceInfo> CREATOR = new Creator<MediaResourceInfo>() {
        @Override
        public MediaResourceInfo createFromParcel(Parcel in) {
            return new MediaResourceInfo(in);
        }

        @Override
        public MediaResourceInfo[] newArray(int size) {
            return new MediaResourceInfo[size];
        }
    };

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public MediaType getType() {
        return MediaType.getMediaType(type);
    }

    public void setType(MediaType mediaType) {
        this.type = mediaType.getValue();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Uses a substring match. For example, features "simulcast,other" returns true, while a null
     * or empty features returns false.
     */
    public boolean isSupportTiny(){
        if (features!=null&&features.contains("simulcast")) {
            return true;
        }
        return false;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    @Override
    public String toString() {
        return "MediaResourceInfo{" +
                "tag='" + tag + '\'' +
                ", streamId='" + streamId + '\'' +
                ", type=" + type +
                ", uri='" + uri + '\'' +
                ", features='" + features + '\'' +
                ", resourceState=" + resourceState +
                '}';
    }
}
