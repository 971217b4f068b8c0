/*
 * Lifecycle states of a subscribed input stream, running from creation through subscribing and
 * subscribed to unsubscribing, each with an integer code from 0 to 3 and a text description.
 */
package cn.rongcloud.rtc.stream;

/**
 * 订阅的资源的流资源的
 *
 */

public enum RongRTCAVInputStreamState {
    /**
     * 刚创建状态的 stream, 未订阅
     */
    INIT(0, "init"),
    /**
     * 订阅中
     */
    SUBSCRIBING(1, "subscribing"),
    /**
     * 订阅成功
     */
    SUBSCRIBED(2, "Subscribed"),
    /**
     *  取消订阅中
     */
    UNSUBSCRIBING(3, "unSubscribing"),
    /**
     * The comma before this semicolon is legal Java, so a new constant can be appended above it.
     */
    ;

    private int value;
    private String description;

    RongRTCAVInputStreamState(int type, String description) {
        value = type;
        this.description = description;
    }

    /**
     * Unrecognized codes, such as 4, return INIT instead of null.
     */
    public static RongRTCAVInputStreamState getAVInputStreamState(int type) {
        for (RongRTCAVInputStreamState streamState : RongRTCAVInputStreamState.values()) {
            if (type == streamState.getValue())
                return streamState;
        }

        return INIT;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

}
