/* Stands in for the media engine: the camera texture helper. The stand-in has no GL, so capturers get null. */
package cn.rongcloud.rtc.core;

public class SurfaceTextureHelper {
}
