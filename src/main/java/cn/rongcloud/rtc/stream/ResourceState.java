/*
 * Two-valued availability flag for a media resource, stored as the integer code 0 or 1.
 */
package cn.rongcloud.rtc.stream;

/**
 * 资源的状态
 */
public enum ResourceState {
    /**
     * 状态不可用，主要场景为 远端音/视频 禁用
     */
    DISABLED(0),
    /**
     * 正常状态
     */
    NORMAL(1);

    int value;

    /**
     * Codes other than 0 and 1 fall back to NORMAL, so only 0 yields DISABLED.
     */
    public static ResourceState valueOf(int value) {
        for (ResourceState type : ResourceState.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return NORMAL;
    }

    ResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
