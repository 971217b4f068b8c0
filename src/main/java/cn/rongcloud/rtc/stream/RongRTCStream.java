/*
 * Base description of one audio or video stream: its media type, URL, media id, tag, owning user
 * id and resource state. The constructors chain from two to three to six arguments, each
 * delegating to the shorter one before filling in the extra fields. Subclasses can override
 * release, which clears only the URL and the media id.
 */
package cn.rongcloud.rtc.stream;

/***
 *  描述：音/视频流类
 */
public class RongRTCStream {
    MediaType mediaType;

    String mediaUrl;

    String mediaId;

    String tag;

    String userId;

    //资源状态
    ResourceState resourceState = ResourceState.NORMAL;

    public RongRTCStream(String mediaId, MediaType mediaType) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
    }

    /**
     * The no-argument form leaves every field null apart from resourceState, which stays NORMAL.
     */
    public RongRTCStream() {
    }

    public RongRTCStream(String mediaId,
                         MediaType mediaType,
                         String mediaUrl) {
        this(mediaId, mediaType);
        this.mediaUrl = mediaUrl;
    }

    public RongRTCStream(String mediaId,
                         MediaType mediaType,
                         String mediaUrl,
                         String tag,
                         String userId,
                         ResourceState state) {
        this(mediaId, mediaType, mediaUrl);
        this.tag = tag;
        this.userId = userId;
        this.resourceState = state;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getTag() {
        return tag;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "RongRTCStream{" +
                "mediaType=" + mediaType +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", resourceState=" + resourceState +
                '}';
    }

    /**
     * Type, tag, user and state survive this call, so a released stream can still be identified by
     * them.
     */
    protected void release() {
        mediaUrl = null;
        mediaId = null;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }
}
