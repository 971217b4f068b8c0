/* Stands in for the media engine: a renderer that hands a video track's frames to its Callbacks. */
package cn.rongcloud.rtc.core;

public class VideoRenderer {

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /**
     * A frame's size and rotation; textureId is the texture a texture frame came in (0 for byte
     * buffer frames). The stand-in's frames are blank, so they carry no pixels.
     */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;
        public final int textureId;

        public I420Frame(int width, int height, int rotationDegree) {
            this(width, height, rotationDegree, 0);
        }

        I420Frame(int width, int height, int rotationDegree, int textureId) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.textureId = textureId;
        }
    }

    /**
     * Renderers hand each frame back here; the stand-in holds nothing to free.
     */
    public static void renderFrameDone(I420Frame frame) {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
