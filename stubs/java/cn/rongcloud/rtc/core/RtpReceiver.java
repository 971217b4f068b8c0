/* Stands in for the media engine: an RTP receiver. The stand-in never reports one. */
package cn.rongcloud.rtc.core;

public class RtpReceiver {
}
