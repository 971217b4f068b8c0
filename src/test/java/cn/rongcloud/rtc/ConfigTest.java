/*
 * Checks how RongRTCConfig settings reach the engine: the configured profile sets the size and
 * rate of frames on the local track, preferCodec rewrites an SDP's video section, the builder
 * keeps its defaults and overrides, and the tiny track is smaller than the main one. Each camera
 * test sets a config on RongRTCCapture, joins a room, adds renderers to the local tracks and waits
 * for frames before it asserts.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoCodecs;
import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoProfile;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ConfigTest extends RtcTestBase {

    /** A frame's short and long side (the profiles give the short side as width). */
    private static void assertSize(int shortSide, int longSide, VideoRenderer.I420Frame frame) {
        // Comparing min and max makes the check ignore orientation, so a 320x240 frame and a
        // 240x320 frame both match "240x320"; the joined string shows both sides when it fails.
        assertEquals(shortSide + "x" + longSide,
                Math.min(frame.width, frame.height) + "x" + Math.max(frame.width, frame.height));
    }

    /** The configured size and rate reach the local track; changeVideoSize changes the size. */
    @Test
    public void configuredCaptureReachesTheTrack() {
        // The config is set before join and startCameraCapture so that the capture opens at the
        // 240p profile.
        RongRTCCapture.getInstance().setRTCConfig(new RongRTCConfig.Builder()
                .videoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_240P_30f).build());
        join("config-capture");
        List<VideoRenderer.I420Frame> frames = new CopyOnWriteArrayList<>();
        List<Long> times = new CopyOnWriteArrayList<>();
        RongRTCLocalSourceManager.getInstance().getVideoTrack().addRenderer(new VideoRenderer(frame -> {
            times.add(System.nanoTime());
            frames.add(frame);
        }));
        RongRTCCapture.getInstance().startCameraCapture();
        await(() -> frames.size() > 60);
        assertSize(240, 320, frames.get(0));
        // Frames 0 to 60 span 60 intervals; for example 60 intervals over 2e9 ns give 60*1e9/2e9 =
        // 30 fps, and the 20 to 45 range leaves slack around the profile's rate.
        double fps = 60 * 1e9 / (times.get(60) - times.get(0));
        assertTrue("fps " + fps, fps > 20 && fps < 45);

        CenterManager.getInstance().changeVideoSize(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_360P_15f_2);
        // The last frame checked is at least the second frame counted after the change, so one
        // frame at the old size right after the call does not fail the check.
        int changed = frames.size();
        await(() -> frames.size() > changed + 1);
        assertSize(368, 640, frames.get(frames.size() - 1));
    }

    /** preferCodec's rewrite of the remote description. */
    @Test
    public void preferCodecRewritesTheVideoSection() {
        // The rates show up in the rewrite as x-google-min-bitrate=200 and b=AS:1000; the expected
        // start value 600 equals (200+1000)/2 for these inputs.
        RongRTCConfig config = new RongRTCConfig.Builder().setMinRate(200).setMaxRate(1000).build();
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=extmap:5 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:98 H264/90000\r\n";
        // With the last argument true, payload 98 moves to the front of the video m-line, a b=AS
        // line follows the mid, an fmtp line for 98 carries the bitrates, and the abs-send-time
        // extmap line is gone.
        String first = RongRTCConnectionClient.preferCodec(config, sdp, "H264", false, true);
        assertEquals("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 98 96\r\na=mid:video\r\nb=AS:1000\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:98 H264/90000\r\na=fmtp:98 x-google-min-bitrate=200;x-google-start-bitrate=600\r\n", first);

        // With the last argument false, only the start bitrate value is missing, which leaves the
        // trailing "x-google-min-bitrate=200;".
        assertEquals(first.replace("x-google-start-bitrate=600", ""),
                RongRTCConnectionClient.preferCodec(config, sdp, "H264", false, false));
        // Bare LF line ends give the same CRLF output.
        assertEquals(first, RongRTCConnectionClient.preferCodec(config, sdp.replace("\r\n", "\n"), "H264", false, true));
    }

    /** The builder's rates and codec; releaseAll clears the custom-rate mark. */
    @Test
    public void builderRatesAndCodec() {
        RongRTCConfig defaults = new RongRTCConfig.Builder().build();
        assertEquals(100, defaults.getMinRate());
        assertEquals(500, defaults.getMaxRate());
        assertNull(defaults.getVideoCodecs());
        assertEquals("H264", defaults.getConnectionCodecs());

        RongRTCConfig custom = new RongRTCConfig.Builder().setMinRate(150).setMaxRate(900)
                .videoCodecs(RongRTCVideoCodecs.VP8).videoCodecs(null).build();
        assertEquals(150, custom.getMinRate());
        assertEquals(900, custom.getMaxRate());
        assertEquals(RongRTCVideoCodecs.VP8, custom.getVideoCodecs());
        assertEquals("VP8", custom.getConnectionCodecs());
        assertEquals("H264", new RongRTCConfig.Builder().videoCodecs(RongRTCVideoCodecs.H264).build().getConnectionCodecs());
        // The static customRate flag set through the builder outlives the builder and is cleared
        // only by the quit below.
        assertTrue(RongRTCUtils.customRate);

        Result left = new Result();
        RongRTCEngine.getInstance().quitRoom("", left);
        left.assertOk();
        assertFalse(RongRTCUtils.customRate);
    }

    /** The tiny track's frames are multiples of 16 and smaller than the main ones. */
    @Test
    public void tinyStreamSize() {
        assertTinyFits("config-tiny-default");
        RongRTCCapture.getInstance().setRTCConfig(new RongRTCConfig.Builder()
                .videoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_30f).build());
        assertTinyFits("config-tiny-720p");
    }

    /**
     * Keeps the newest frame of each local track, then requires the tiny frame to have positive
     * sides that are multiples of 16, each side no larger than the main frame's matching side, and
     * fewer pixels; it leaves the room so the next call can join again.
     */
    private void assertTinyFits(String roomId) {
        join(roomId);
        AtomicReference<VideoRenderer.I420Frame> main = new AtomicReference<>();
        AtomicReference<VideoRenderer.I420Frame> tiny = new AtomicReference<>();
        RongRTCLocalSourceManager.getInstance().getVideoTrack().addRenderer(new VideoRenderer(main::set));
        RongRTCLocalSourceManager.getInstance().getTinyVideoTrack().addRenderer(new VideoRenderer(tiny::set));
        RongRTCCapture.getInstance().startCameraCapture();
        await(() -> main.get() != null && tiny.get() != null);
        VideoRenderer.I420Frame m = main.get();
        VideoRenderer.I420Frame t = tiny.get();
        String sizes = t.width + "x" + t.height + " in " + m.width + "x" + m.height;
        assertTrue(sizes, t.width > 0 && t.height > 0 && t.width % 16 == 0 && t.height % 16 == 0);
        assertTrue(sizes, Math.min(t.width, t.height) <= Math.min(m.width, m.height)
                && Math.max(t.width, t.height) <= Math.max(m.width, m.height)
                && t.width * t.height < m.width * m.height);
        leaveRoom();
    }
}
