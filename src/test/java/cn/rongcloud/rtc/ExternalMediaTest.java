/*
 * Checks that senders created through CenterManager before a join take over the local media. A
 * video sender's frames replace the camera frames on both local tracks, and an audio sender's
 * bytes reach the engine's audio input, which is seen through a recording file.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.connection.RongRTCVideoSender;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The senders live in CenterManager for the whole JVM, so these tests share them. */
public class ExternalMediaTest extends RtcTestBase {

    /**
     * Each test gets a fresh directory for its recording files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A video sender made before joining replaces the camera; its frames reach the local tracks. */
    @Test
    public void externalVideoReplacesTheCamera() throws Exception {
        RongRTCVideoSender sender = CenterManager.getInstance().createVideoSender(320, 240, 15);
        join("external-video");
        List<VideoRenderer.I420Frame> main = new CopyOnWriteArrayList<>();
        List<VideoRenderer.I420Frame> tiny = new CopyOnWriteArrayList<>();
        RongRTCLocalSourceManager.getInstance().getVideoTrack().addRenderer(new VideoRenderer(main::add));
        RongRTCLocalSourceManager.getInstance().getTinyVideoTrack().addRenderer(new VideoRenderer(tiny::add));
        RongRTCCapture.getInstance().startCameraCapture();
        // Once the sender is in place, starting the camera yields no frames; the 300 ms wait gives
        // any camera frame time to arrive before the zero check.
        Thread.sleep(300);
        assertEquals(0, main.size());

        // A 320x240 I420 buffer is 320*240 luma bytes plus two quarter-size chroma planes, 115200
        // bytes in all; the count check right after requires delivery within the send call.
        sender.sendByteBufferFrame(new byte[320 * 240 * 3 / 2], 320, 240, 0);
        assertEquals(1, main.size());
        sender.sendTextureFrame(320, 240, 7, new float[16], 0, 1L);
        assertEquals(2, main.size());
        assertEquals(7, main.get(1).textureId);
        // Only the tiny track's latest frame is checked, because its frame count is not fixed.
        assertEquals(7, tiny.get(tiny.size() - 1).textureId);
    }

    /** An audio sender made before joining feeds the engine's audio input. */
    @Test
    public void externalAudioFeedsTheInput() throws Exception {
        RongRTCAudioSender sender = CenterManager.getInstance().createAudioSender(48000, 1);
        join("external-audio");
        File file = new File(tmp.getRoot(), "input.pcm");
        CenterManager.getInstance().startAudioRecording(file.getPath());
        // Only the first 4 of the 6 bytes are sent, so the recording holds 1, 2, 3, 4.
        sender.send(new byte[] {1, 2, 3, 4, 5, 6}, 4);
        CenterManager.getInstance().stopAudioRecording();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(file.toPath()));
    }

    /** A recording holds what was sent between start and stop; an unwritable path gives -1. */
    @Test
    public void audioRecordingStartAndStop() throws Exception {
        RongRTCAudioSender sender = CenterManager.getInstance().createAudioSender(48000, 1);
        join("recording");
        File file = new File(tmp.getRoot(), "recording.pcm");
        // This send before the start and the one after the stop are left out of the file.
        sender.send(new byte[] {9, 9}, 2);
        assertEquals(0, CenterManager.getInstance().startAudioRecording(file.getPath()));
        sender.send(new byte[] {1, 2}, 2);
        sender.send(new byte[] {3, 4}, 2);
        assertEquals(0, CenterManager.getInstance().stopAudioRecording());
        sender.send(new byte[] {8, 8}, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(file.toPath()));

        // The parent directory "missing" is not created, so the recording cannot start and the
        // call returns -1.
        File unwritable = new File(new File(tmp.getRoot(), "missing"), "recording.pcm");
        assertEquals(-1, CenterManager.getInstance().startAudioRecording(unwritable.getPath()));
    }
}
