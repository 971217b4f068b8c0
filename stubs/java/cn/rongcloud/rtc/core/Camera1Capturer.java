/*
 * Stands in for the media engine: the camera capturer made by Camera1Enumerator. Between
 * startCapture and stopCapture it delivers blank frames of the asked size at the asked rate, on its
 * own thread, to its CapturerObserver and to the manual-capture observer. Capturing to texture,
 * each frame's texture id first goes through CenterManager.onTextureFrameCaptured and the id it
 * returns is delivered.
 */
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.CenterManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class Camera1Capturer implements CameraVideoCapturer {

    /** The texture the camera's frames come in; there is no GL, so it is only a number. */
    private static final int CAMERA_TEXTURE_ID = 1;
    private static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final Camera1Enumerator enumerator;
    private final boolean captureToTexture;
    private final ScheduledThreadPoolExecutor cameraThread;
    private volatile String deviceName;
    private volatile CapturerObserver capturerObserver;
    private volatile OnManualCaptureDataObserver manualCaptureDataObserver;
    private ScheduledFuture<?> frames;

    Camera1Capturer(Camera1Enumerator enumerator, String deviceName, boolean captureToTexture) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.captureToTexture = captureToTexture;
        // One thread that ends when idle, so an unused capturer holds no thread.
        cameraThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CameraThread");
                thread.setDaemon(true);
                return thread;
            }
        });
        cameraThread.setKeepAliveTime(1, TimeUnit.SECONDS);
        cameraThread.allowCoreThreadTimeOut(true);
        cameraThread.setRemoveOnCancelPolicy(true);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void setManualCaptureDataObserver(OnManualCaptureDataObserver onManualCaptureDataObserver) {
        this.manualCaptureDataObserver = onManualCaptureDataObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        synchronized (this) {
            schedule(width, height, framerate);
        }
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        synchronized (this) {
            if (frames != null) {
                schedule(width, height, framerate);
            }
        }
    }

    /**
     * Returns once no frame is being delivered any more.
     */
    @Override
    public void stopCapture() throws InterruptedException {
        synchronized (this) {
            if (frames == null) {
                return;
            }
            frames.cancel(false);
            frames = null;
        }
        try {
            cameraThread.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        cameraThread.execute(new Runnable() {
            @Override
            public void run() {
                String[] names = enumerator.getDeviceNames();
                if (names.length < 2) {
                    if (switchEventsHandler != null) {
                        switchEventsHandler.onCameraSwitchError("No camera to switch to.");
                    }
                    return;
                }
                int index = 0;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(deviceName)) {
                        index = i;
                    }
                }
                // Only the device name changes here. A real camera capturer closes the old camera
                // and opens the new one, while this stub keeps delivering frames of the same size
                // and rate.
                deviceName = names[(index + 1) % names.length];
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
                }
            }
        });
    }

    @Override
    public void dispose() {
        synchronized (this) {
            if (frames != null) {
                frames.cancel(false);
                frames = null;
            }
        }
        cameraThread.shutdown();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private void schedule(final int width, final int height, int framerate) {
        if (frames != null) {
            frames.cancel(false);
        }
        // Each byte-buffer frame is the same all-zero array, sized for YUV 4:2:0 (for example,
        // 640x480 gives 460800 bytes), where a camera would deliver image data.
        final byte[] blankFrame = captureToTexture ? null : new byte[width * height * 3 / 2];
        frames = cameraThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliverFrame(width, height, blankFrame);
            }
        }, 0, TimeUnit.SECONDS.toMicros(1) / Math.max(1, framerate), TimeUnit.MICROSECONDS);
    }

    private void deliverFrame(int width, int height, byte[] blankFrame) {
        long timestampNs = System.nanoTime();
        OnManualCaptureDataObserver manualObserver = manualCaptureDataObserver;
        if (captureToTexture) {
            int textureId = CenterManager.getInstance().onTextureFrameCaptured(width, height, CAMERA_TEXTURE_ID);
            capturerObserver.onTextureFrameCaptured(width, height, textureId, IDENTITY_MATRIX, 0, timestampNs);
            if (manualObserver != null) {
                manualObserver.onTextureFrameCaptured(width, height, textureId, IDENTITY_MATRIX, 0, timestampNs);
            }
        } else {
            capturerObserver.onByteBufferFrameCaptured(blankFrame, width, height, 0, timestampNs);
            if (manualObserver != null) {
                manualObserver.onByteBufferFrameCaptured(blankFrame, width, height, 0, timestampNs);
            }
        }
    }
}
