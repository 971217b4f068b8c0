/*
 * Checks local camera and audio behaviour in a joined room: the preview in a view and the calls
 * that stop it, camera switching and muting, how mutes after publishing reach other members, the
 * speakerphone, and a frame listener that picks the texture sent on. RecordingView counts frames
 * and records mirror flags, which the waits and asserts read.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;

import io.rong.imlib.model.RTCUser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocalMediaTest extends RtcTestBase {

    /** Asserts no frame reaches the view for a while. */
    private static void assertNoMoreFrames(RecordingView view) throws InterruptedException {
        // A count that stays the same over 300 ms shows only that no frame came in that window.
        int frames = view.frames.get();
        Thread.sleep(300);
        assertEquals(frames, view.frames.get());
    }

    /**
     * The camera preview renders in the local view and stops with stopCameraCapture; a
     * release of the local sources while it runs stops the camera too.
     */
    @Test
    public void cameraPreviewRendersUntilStopped() throws Exception {
        RongRTCRoom room = join("local-preview");
        RecordingView view = new RecordingView(app);
        RongRTCCapture.getInstance().setRongRTCVideoView(view);
        RongRTCCapture.getInstance().startCameraCapture();
        events.awaitCall("frame:" + ME + ":RongCloudRTC");
        await(() -> view.frames.get() > 1);

        RongRTCCapture.getInstance().stopCameraCapture();
        assertNoMoreFrames(view);

        // The view is no longer fed, so camera frames are counted through a frame listener that
        // returns each texture unchanged.
        AtomicInteger cameraFrames = new AtomicInteger();
        RongRTCVideoFrameListener counter = (width, height, textureId) -> {
            cameraFrames.incrementAndGet();
            return textureId;
        };
        room.registerVideoFrameListener(counter);
        try {
            RongRTCCapture.getInstance().startCameraCapture();
            await(() -> cameraFrames.get() > 0);
            // Releasing the local sources must also stop the camera: no listener call may follow
            // in the next 300 ms.
            RongRTCLocalSourceManager.getInstance().release();
            int frames = cameraFrames.get();
            Thread.sleep(300);
            assertEquals(frames, cameraFrames.get());
        } finally {
            room.unRegisterVideoFrameListener(counter);
        }
    }

    /** switchCamera, muteLocalVideo, muteMicrophone and setEnableSpeakerphone. */
    @Test
    public void cameraAndSoundControls() throws Exception {
        RongRTCRoom room = join("local-controls");
        RongRTCCapture capture = RongRTCCapture.getInstance();
        RecordingView view = new RecordingView(app);
        capture.setRongRTCVideoView(view);
        capture.startCameraCapture();
        await(() -> view.frames.get() > 0);

        capture.switchCamera();
        // Each switch adds one mirror flag: true for the first camera, false after the first
        // switch, true again after the second.
        await(() -> view.mirrors.size() == 2);
        capture.switchCamera();
        await(() -> view.mirrors.size() == 3);
        assertEquals(Arrays.asList(true, false, true), view.mirrors);

        // Before publishing, muting the video only stops the capture.
        capture.muteLocalVideo(true);
        assertNoMoreFrames(view);
        // Unmuting restarts the capture; a rise above the count taken next shows new frames.
        capture.muteLocalVideo(false);
        int frames = view.frames.get();
        await(() -> view.frames.get() > frames);

        Result published = new Result();
        room.getLocalUser().publishDefaultAVStream(published);
        published.assertOk();
        capture.muteLocalVideo(true);
        capture.muteMicrophone(true);
        assertFalse(RongRTCLocalSourceManager.getInstance().getAudioTrack().enabled());

        // The ModifyResource updated the published list a later member sees.
        Peer bob = new Peer("bob");
        // Bob joins after the mutes, so his member data holds the published list as the mutes
        // changed it.
        List<RTCUser> members = bob.join(room.getRoomId());
        assertEquals(ME, members.get(0).getUid());
        JSONArray uris = new JSONArray(members.get(0).getData().get("uris"));
        // Both published uris, audio and video, must carry state 0.
        assertEquals(2, uris.length());
        for (int i = 0; i < uris.length(); i++) {
            JSONObject entry = uris.getJSONObject(i);
            assertEquals(entry.toString(), 0, entry.getInt("state"));
        }
        bob.leave(room.getRoomId());

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone starts off, and the switch is read back from the system AudioManager.
        assertFalse(audioManager.isSpeakerphoneOn());
        capture.setEnableSpeakerphone(true);
        assertTrue(audioManager.isSpeakerphoneOn());

        capture.muteLocalVideo(false);
        capture.muteMicrophone(false);
        assertTrue(RongRTCLocalSourceManager.getInstance().getAudioTrack().enabled());
    }

    /** The frame listener is asked for each camera texture and its answer is the texture used. */
    @Test
    public void videoFrameListenerChoosesTheTexture() {
        RongRTCRoom room = join("local-frame-listener");
        List<Integer> asked = new CopyOnWriteArrayList<>();
        // Returns the texture id plus 100, so 5 becomes 105 and each used texture can be matched
        // to the one asked.
        RongRTCVideoFrameListener listener = (width, height, textureId) -> {
            asked.add(textureId);
            return textureId + 100;
        };
        room.registerVideoFrameListener(listener);
        try {
            List<Integer> used = new CopyOnWriteArrayList<>();
            RongRTCLocalSourceManager.getInstance().getVideoTrack()
                    .addRenderer(new VideoRenderer(frame -> used.add(frame.textureId)));
            RongRTCCapture.getInstance().setRongRTCVideoView(RongRTCEngine.getInstance().createVideoView(app));
            RongRTCCapture.getInstance().startCameraCapture();
            await(() -> used.size() >= 3);
            RongRTCCapture.getInstance().stopCameraCapture();

            // Equal counts and the pairwise check below show that each asked texture gave exactly
            // one frame, in order.
            assertEquals(asked.size(), used.size());
            for (int i = 0; i < used.size(); i++) {
                assertEquals(asked.get(i) + 100, (int) used.get(i));
            }
        } finally {
            room.unRegisterVideoFrameListener(listener);
        }
    }
}
