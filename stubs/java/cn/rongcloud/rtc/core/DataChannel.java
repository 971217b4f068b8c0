/* Stands in for the media engine: a data channel. The stand-in never opens one. */
package cn.rongcloud.rtc.core;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
