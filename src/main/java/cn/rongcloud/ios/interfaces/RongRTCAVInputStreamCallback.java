/*
 * Callback that gets pixel bytes before rendering and returns the bytes to render.
 */
package cn.rongcloud.ios.interfaces;

public interface RongRTCAVInputStreamCallback {

    // 渲染前回调像素数据，返回要渲染的数据
    byte[] willRenderPixelBufferRef(byte[] pixelBuffer);

}
