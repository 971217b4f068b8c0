/*
 * Exercises subscribing to a remote user's streams through RongRTCRemoteUser. It covers the state
 * each RongRTCAVInputStream moves through, rendering into a video view, switching between normal
 * and tiny layers, what a failed exchange leaves behind, and how a task that fails affects later
 * ones. Remote users join and publish through Peer, and engine callbacks are read from
 * events.calls. To make exchanges fail, the media client is released and pointed at an unreachable
 * server, then restored.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SubscribeTest extends RtcTestBase {

    /**
     * The call recorded each time a track of bob's stream arrives; tracks() counts it.
     */
    private static final String TRACK = "track:bob:RongCloudRTC";

    /** Subscribe, the remote track renders in the stream's view, unsubscribe. */
    @Test
    public void subscribeRendersRemoteVideo() throws Exception {
        RongRTCRoom room = joinWithBob("subscribe");
        List<RongRTCAVInputStream> streams = subscribe(room, "bob");
        assertStates(streams, RongRTCAVInputStreamState.SUBSCRIBED);
        events.awaitCall(TRACK);
        video(streams).setRongRTCVideoView(RongRTCEngine.getInstance().createVideoView(app));
        // A frame call for bob's stream shows video reached the view just attached.
        events.awaitCall("frame:bob:RongCloudRTC");

        Result unsubscribed = new Result();
        room.getRemoteUser("bob").unSubscribeAVStream(streams, unsubscribed);
        unsubscribed.assertOk();
        // After unsubscribing, the streams are back in INIT, the state they held before the
        // subscribe.
        assertStates(streams, RongRTCAVInputStreamState.INIT);
    }

    /** Each switch between normal and tiny asks the other layer and a new track arrives. */
    @Test
    public void switchNormalAndTiny() throws Exception {
        RongRTCRoom room = joinWithBob("layers");
        RongRTCAVInputStream video = video(subscribe(room, "bob"));
        events.awaitCall(TRACK);
        RongRTCRemoteUser bob = room.getRemoteUser("bob");

        Result normal = new Result();
        bob.exchangeStreamToNormalStream(normal);
        normal.assertOk();
        // getSimulcast gives "1" after asking for normal and "2" after asking for tiny. Each
        // switch also brings a new track, so the count goes 1, 2, 3.
        assertEquals("1", video.getSimulcast());
        await(() -> tracks() == 2);

        Result tiny = new Result();
        bob.exchangeStreamToTinyStream(tiny);
        tiny.assertOk();
        assertEquals("2", video.getSimulcast());
        await(() -> tracks() == 3);
    }

    /**
     * A failed exchange (the media server can't be reached) returns subscribing streams to INIT
     * with UNKNOWN_ERROR, and unsubscribing streams to SUBSCRIBED with the exchange's own code.
     */
    @Test
    public void failedExchangeRestoresStates() throws Exception {
        RongRTCRoom room = joinWithBob("fail");
        List<RongRTCAVInputStream> bobStreams = subscribe(room, "bob");
        Peer carol = new Peer("carol");
        carol.join("fail");
        carol.publish("fail");
        // Waits until carol is known and both her streams are listed before copying them.
        await(() -> room.getRemoteUser("carol") != null && room.getRemoteUser("carol").getRemoteAVStreams().size() == 2);
        // Copied, so later changes to the user's own list do not change what is subscribed and
        // asserted.
        List<RongRTCAVInputStream> carolStreams = new ArrayList<>(room.getRemoteUser("carol").getRemoteAVStreams());
        // Nothing is expected to listen on loopback port 1, so each exchange after this fails.
        useMediaServer("http://127.0.0.1:1");
        try {
            Result subscribed = new Result();
            room.getRemoteUser("carol").subscribeAvStream(carolStreams, subscribed);
            subscribed.await();
            assertEquals(RTCErrorCode.UNKNOWN_ERROR, subscribed.code);
            assertStates(carolStreams, RongRTCAVInputStreamState.INIT);

            Result unsubscribed = new Result();
            room.getRemoteUser("bob").unSubscribeAVStream(bobStreams, unsubscribed);
            unsubscribed.await();
            // Here the failed exchange's code is RongRTCCodeParameterError. Bob's streams stay
            // SUBSCRIBED because the unsubscribe never took effect.
            assertEquals(RTCErrorCode.RongRTCCodeParameterError, unsubscribed.code);
            assertStates(bobStreams, RongRTCAVInputStreamState.SUBSCRIBED);
        } finally {
            // Restores the test server's URL even when an assertion fails, so later tests can
            // still exchange.
            useMediaServer(server.getUrl());
        }
    }

    /**
     * A subscribe on a room already left fails on the task thread, inside its own task; the task
     * queue goes on, so the next room's publish still answers.
     */
    @Test
    public void staleSubscribeDoesNotStallQueue() throws Exception {
        RongRTCRoom old = joinWithBob("q-room-1");
        // Waits until bob and both his streams are known before quitting, so the stale user below
        // has streams to subscribe.
        await(() -> old.getRemoteUser("bob") != null && old.getRemoteUser("bob").getRemoteAVStreams().size() == 2);
        Result quit = new Result();
        RongRTCEngine.getInstance().quitRoom("q-room-1", quit);
        quit.assertOk();

        Result subscribed = new Result();
        // Uses the RongRTCRemoteUser object of the room that was already quit.
        old.getRemoteUser("bob").subscribeAvStream(new ArrayList<>(old.getRemoteUser("bob").getRemoteAVStreams()), subscribed);
        subscribed.await();
        assertEquals(RTCErrorCode.UNKNOWN_ERROR, subscribed.code);
        // If the failed subscribe had stalled the task queue, this publish in a new room would
        // never answer.
        publishDefault("q-room-2");
    }

    /** The media client reads its server again once released. */
    private static void useMediaServer(String url) {
        // Both the failing URL and the real one are set through this same release-then-set order.
        RongMediaSignalClient.getInstance().release();
        RongRTCEngine.getInstance().setMediaServerUrl(url);
    }

    /**
     * Joins the room and has bob join and publish. It does not wait for bob's streams; callers
     * subscribe or await them.
     */
    private RongRTCRoom joinWithBob(String roomId) throws Exception {
        RongRTCRoom room = join(roomId);
        Peer bob = new Peer("bob");
        bob.join(roomId);
        bob.publish(roomId);
        return room;
    }

    /**
     * The number of times bob's track has arrived so far.
     */
    private long tracks() {
        return events.calls.stream().filter(TRACK::equals).count();
    }

    /**
     * Returns the first stream whose media type is VIDEO, and fails the test when there is none.
     */
    private static RongRTCAVInputStream video(List<RongRTCAVInputStream> streams) {
        for (RongRTCAVInputStream stream : streams) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                return stream;
            }
        }
        throw new AssertionError("no video stream");
    }

    /**
     * Every stream must be in the given state; an empty list passes.
     */
    private static void assertStates(List<RongRTCAVInputStream> streams, RongRTCAVInputStreamState state) {
        for (RongRTCAVInputStream stream : streams) {
            assertEquals(state, stream.getAVInputStreamState());
        }
    }
}
