/*
 * Drives a joined room through behaviour that depends on time and the network: status reports each
 * second, a new exchange after the connection type changes, and the keep-alive that quits after
 * failed pings. Robolectric's main looper and Android clock move only when the test calls idle or
 * idleFor, while work on other threads needs real time. Each test therefore alternates looper
 * steps with Thread.sleep and stops at a wall-clock deadline. Remote users are driven through
 * Peer, and engine callbacks are read back from events.calls.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import cn.rongcloud.rtc.engine.report.StatusReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StatusNetworkKeepAliveTest extends RtcTestBase {

    /**
     * The call recorded each time a track of bob's RongCloudRTC stream is added; counting it shows
     * how often the stream was re-added.
     */
    private static final String BOB_TRACK = "track:bob:RongCloudRTC";

    /** Once bob's stream is added, the three reports come every second. */
    @Test
    public void statusReportsEverySecond() throws Exception {
        // The listener writes these lists and the polling loop below reads their sizes, so they
        // use a thread-safe list.
        final List<Long> stats = new CopyOnWriteArrayList<>();
        final List<String> inputLevels = new CopyOnWriteArrayList<>();
        final List<String> bobLevels = new CopyOnWriteArrayList<>();
        RongRTCStatusReportListener listener = new RongRTCStatusReportListener() {
            @Override
            public void onAudioReceivedLevel(HashMap<String, String> levels) {
                // Only bob's entry is kept, so other streams' levels do not count toward the three
                // needed.
                if (levels.containsKey("bob_RongCloudRTC")) {
                    bobLevels.add(levels.get("bob_RongCloudRTC"));
                }
            }

            @Override
            public void onAudioInputLevel(String level) {
                inputLevels.add(level);
            }

            @Override
            public void onConnectionStats(StatusReport statusReport) {
                // Records the Robolectric-controlled uptime clock, not wall time, so the gaps
                // checked below are in simulated milliseconds.
                stats.add(SystemClock.uptimeMillis());
            }
        };
        RongRTCRoom room = publishDefault("status");
        room.registerStatusReportListener(listener);
        Peer bob = new Peer("bob");
        bob.join("status");
        bob.publish("status");
        subscribe(room, "bob");

        // Reports are timed by the Android clock, which Robolectric moves only when told to.
        long end = System.currentTimeMillis() + 20000;
        // Each turn moves the Android clock one second and sleeps 100 ms of real time so other
        // threads can post back; it stops once every list has at least three entries or fails
        // after 20 s.
        while (stats.size() < 3 || inputLevels.size() < 3 || bobLevels.size() < 3) {
            if (System.currentTimeMillis() > end) {
                fail("reports " + stats + inputLevels + bobLevels);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        for (int i = 1; i < stats.size(); i++) {
            // Each gap must be at least 1000 ms. For example, timestamps 5000 then 6000 pass, and
            // 5000 then 5400 fail, which catches two reports within one tick.
            assertTrue("reports " + stats, stats.get(i) - stats.get(i - 1) >= 1000);
        }
        room.unRegisterStatusReportListener(listener);
        bob.leave("status");
    }

    /**
     * A connected network of a new type re-exchanges, and the engine re-adds bob's stream
     * that changed on the media server meanwhile; the same type again does nothing.
     */
    @Test
    public void networkTypeChangeReExchanges() throws Exception {
        RongRTCRoom room = join("network");
        Peer bob = new Peer("bob");
        bob.join("network");
        bob.publish("network");
        subscribe(room, "bob");
        // The first add of bob's stream makes the count 1 before any network change.
        events.awaitCall(BOB_TRACK);

        // Alice watches bob's tiny layer; bob drops it on the media server alone.
        bob.post("/exchange", "network", bobOffer(false));
        connect(ConnectivityManager.TYPE_WIFI);
        // The test expects this first Wi-Fi broadcast to count as a change of type; the
        // re-exchange re-adds bob's stream and the count goes from 1 to 2.
        await(() -> count(BOB_TRACK) == 2);

        // Bob's tiny layer is back, but a broadcast of the same type sends no offer to find it.
        bob.post("/exchange", "network", bobOffer(true));
        connect(ConnectivityManager.TYPE_WIFI);
        // There is nothing to await, so the looper runs for 2 s of wall time. This gives a wrongly
        // sent exchange time to add a track before the count is checked.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(2, count(BOB_TRACK));
        // Mobile differs from the Wi-Fi set just before, so this broadcast re-exchanges and the
        // count reaches 3.
        connect(ConnectivityManager.TYPE_MOBILE);
        await(() -> count(BOB_TRACK) == 3);
        bob.leave("network");
    }

    /** When the IM server has dropped alice, four failed pings 10 s apart quit the room. */
    @Test
    public void fourFailedPingsQuit() throws Exception {
        join("keepalive");
        // A one-element array lets the anonymous callback set a flag that the await lambda can
        // read.
        final boolean[] dropped = new boolean[1];
        // Leaves the room through IMLibRTCClient directly, without going through RongRTCEngine, so
        // the engine still counts itself in the room.
        new IMLibRTCClient(ME).exitRTCRoom("keepalive", new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                dropped[0] = true;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        await(() -> dropped[0]);
        long start = System.currentTimeMillis();
        // Runs the looper every 50 ms until the exceptional-quit call is recorded, failing after
        // 60 s.
        while (!events.calls.contains("exceptionalquit")) {
            if (System.currentTimeMillis() - start > 60000) {
                fail("no exceptional quit");
            }
            idle();
            Thread.sleep(50);
        }
        // The quit must come more than 35 s after the drop. A quit after about two failed pings,
        // around 20 s in, would fail this check.
        assertTrue(System.currentTimeMillis() - start > 35000);
        // After the exceptional quit, CenterManager keeps neither the in-room flag nor the room
        // object.
        assertFalse(CenterManager.getInstance().isInRoom());
        assertNull(CenterManager.getInstance().getRongRTCRoom());
    }

    /**
     * Counts exact matches of a call string; for example, three BOB_TRACK entries give 3.
     */
    private int count(String call) {
        int n = 0;
        for (String c : events.calls) {
            if (c.equals(call)) {
                n++;
            }
        }
        return n;
    }

    private void connect(int type) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Makes a connected network of the given type the active one in Robolectric's shadow
        // ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // Receivers learn of the change only from this broadcast; idle() then runs the main looper
        // so the broadcast is delivered before returning.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Bob's offer as Peer.publish posts it, with or without its tiny layer. */
    private static JSONObject bobOffer(boolean tiny) throws Exception {
        // A minimal SDP with one opus audio section and one video section that offers VP8 and
        // H264, and msid lines naming bob's stream. Passing tiny adds a second video msid for the
        // _tiny stream.
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=msid:bob_RongCloudRTC bob_audio\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000\r\n"
                + "a=msid:bob_RongCloudRTC bob_video\r\n"
                + (tiny ? "a=msid:bob_RongCloudRTC_tiny bob_video_tiny\r\n" : "");
        // Wraps the offer in an exchange body with an empty subscribeList and bob's token.
        return new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", sdp))
                .put("subscribeList", new JSONArray()).put("token", "bob-token");
    }
}
