/*
 * Plain mutable holder describing one subscribed stream by user id, tag and flow type; the fields
 * are public and also reachable through getters and setters, with no validation.
 */
package cn.rongcloud.rtc.stream;

/**
 * 订阅的Stream 的类型描述
 */
public class MediaStreamTypeMode {
    public String uid;
    public String tag;

    /**
     * flowType 标识流类型
     */
    public String flowType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
