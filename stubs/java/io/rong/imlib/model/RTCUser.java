// Stands in for the IM SDK's RTC room member: its user id and its member data.
package io.rong.imlib.model;

import java.util.Map;

public class RTCUser {

    private final String uid;
    private final Map<String, String> data;

    public RTCUser(String uid, Map<String, String> data) {
        this.uid = uid;
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getData() {
        return data;
    }
}
