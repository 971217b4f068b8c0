/*
 * Enumerates the three media kinds, each paired with an integer code and a lowercase text
 * description.
 */
package cn.rongcloud.rtc.stream;

/**
 * 流类型的定义
 */
public enum MediaType {
    /**
     * 音频
     */
    AUDIO(0, "audio"),

    /**
     * 视频
     */
    VIDEO(1, "video"),

    /**
     * 应用数据
     */
    APPLICATION(2, "application");

    private int value;
    private String description;

    MediaType(int type, String description) {
        value = type;
        this.description = description;
    }

    /**
     * Maps an integer code back to its constant by a linear scan; unknown codes such as 7 or -1
     * fall back to AUDIO rather than null.
     */
    public static MediaType getMediaType(int type) {
        for (MediaType mediaType : MediaType.values()) {
            if (type == mediaType.getValue())
                return mediaType;
        }

        return AUDIO;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
