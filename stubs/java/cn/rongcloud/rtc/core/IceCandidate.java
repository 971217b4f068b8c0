/* Stands in for the media engine: an ICE candidate. The stand-in gathers none, so it carries nothing. */
package cn.rongcloud.rtc.core;

public class IceCandidate {
}
