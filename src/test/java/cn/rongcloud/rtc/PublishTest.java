/*
 * Exercises local publishing. Each test joins a room as the local member and publishes default or
 * custom streams. A second member, bob, then joins and reads the "uris" entry of the local
 * member's data, which holds what the media server recorded. Each published stream must carry the
 * uri, msid and tag of the entry of its own media type, and unpublishing must leave that array
 * empty. The remaining tests check that bad publish lists fail with a parameter error, that
 * publish and unpublish answer exactly once after a release, and that a device with no camera
 * publishes audio alone.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;

import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class PublishTest extends RtcTestBase {

    /** The default streams get the server's id, uri and tag, and the member data lists them. */
    @Test
    public void publishDefaultStreams() throws Exception {
        // publishDefault returns only after the publish has answered with success, so the member
        // data read next already reflects it.
        RongRTCRoom room = publishDefault("default");
        Peer bob = new Peer("bob");
        // Each join by bob returns the current member list, and urisOf picks out alice's entry;
        // the default pair gives one audio and one video entry.
        JSONArray uris = urisOf(bob.join("default"));
        assertEquals(2, uris.length());
        // Every local default stream is matched to the data entry of its own media type.
        for (RongRTCAVOutputStream stream : room.getLocalUser().getLocalAvStreams()) {
            assertPublished(stream, uris);
        }

        Result unpublished = new Result();
        room.getLocalUser().unPublishDefaultAVStream(unpublished);
        unpublished.assertOk();
        // Joining again re-reads the member data, so the empty array shows the unpublish reached
        // the server.
        assertEquals(0, urisOf(bob.join("default")).length());
    }

    /** A custom stream is published and unpublished on its own. */
    @Test
    public void publishCustomStream() throws Exception {
        RongRTCRoom room = join("custom");
        // A hand-built stream that is not part of the default pair; publishing it alone leaves
        // exactly one entry.
        RongRTCAVOutputStream custom = new RongRTCAVOutputStream(MediaType.VIDEO);
        Result published = new Result();
        room.getLocalUser().publishAVStream(custom, published);
        published.assertOk();
        Peer bob = new Peer("bob");
        JSONArray uris = urisOf(bob.join("custom"));
        assertEquals(1, uris.length());
        assertPublished(custom, uris);

        Result unpublished = new Result();
        room.getLocalUser().unPublishAVStream(custom, unpublished);
        unpublished.assertOk();
        assertEquals(0, urisOf(bob.join("custom")).length());
    }

    /** Publish lists: null or empty, more than two, or two of one media type fail; so does an empty unpublish. */
    @Test
    public void badListsFail() {
        join("lists");
        RongRTCAVOutputStream audio = new RongRTCAVOutputStream(MediaType.AUDIO);
        RongRTCAVOutputStream video = new RongRTCAVOutputStream(MediaType.VIDEO);
        RongRTCAVOutputStream audio2 = new RongRTCAVOutputStream(MediaType.AUDIO);
        // Four lists, each of which must fail: null, empty, three streams, and two audio streams.
        // The pub/sub client is called directly, with null as its second argument.
        for (List<RongRTCAVOutputStream> list : Arrays.asList(null, new ArrayList<RongRTCAVOutputStream>(),
                Arrays.asList(audio, video, audio2), Arrays.asList(audio, audio2))) {
            Result result = new Result();
            RongRTCPubSubClient.getInstance().publishResource(list, null, result);
            result.await();
            // code stays null on success, so an accepted list fails here rather than hanging.
            assertEquals(RTCErrorCode.RongRTCCodeParameterError, result.code);
        }
        Result result = new Result();
        // An empty unpublish list must be rejected with the same parameter error.
        RongRTCPubSubClient.getInstance().unPublishResource(new ArrayList<RongRTCAVOutputStream>(), null, result);
        result.await();
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, result.code);
    }

    /**
     * A publish with no callback still frees the queue. On a closed connection, or once the local
     * sources are released, publish and unpublish answer once with RongRTCCodeInitError.
     */
    @Test
    public void failuresAnswerOnceAndFreeTheQueue() throws Exception {
        RongRTCRoom room = join("answers");
        // This publish has no callback; the unpublish that follows can only answer if the publish
        // left the queue free.
        room.getLocalUser().publishDefaultAVStream(null);
        Result unpublished = new Result();
        room.getLocalUser().unPublishDefaultAVStream(unpublished);
        unpublished.assertOk();

        // After the pub/sub client is released, publish and unpublish must each fail with
        // RongRTCCodeInitError, and Counted checks that no second answer follows.
        RongRTCPubSubClient.getInstance().release();
        Counted published = new Counted();
        room.getLocalUser().publishDefaultAVStream(published);
        published.assertOnce();
        Counted removed = new Counted();
        room.getLocalUser().unPublishDefaultAVStream(removed);
        removed.assertOnce();

        // Releasing the local source manager as well gives a second failure path with the same
        // expectation.
        RongRTCLocalSourceManager.getInstance().release();
        published = new Counted();
        room.getLocalUser().publishDefaultAVStream(published);
        published.assertOnce();
        removed = new Counted();
        room.getLocalUser().unPublishDefaultAVStream(removed);
        removed.assertOnce();
    }

    /** Publishing on a device without a camera: the audio is published alone. */
    @Test
    public void publishWithoutCamera() throws Exception {
        // This removes the cameras that startHost registered, so for this test the device has
        // none.
        ShadowCamera.clearCameraInfo();
        RongRTCRoom room = publishDefault("no-camera");
        JSONArray uris = urisOf(new Peer("bob").join("no-camera"));
        assertEquals(1, uris.length());
        // The only entry is audio, and the default video stream keeps a null media url because it
        // was never published.
        assertEquals(MediaType.AUDIO.getValue(), uris.getJSONObject(0).getInt("mediaType"));
        assertNull(room.getLocalUser().getDefaultVideoStream().getMediaUrl());
    }

    /** Counts the answers; the first must be RongRTCCodeInitError and no second may follow. */
    static class Counted extends Result {
        /**
         * Both the success and the failure callbacks increment this before Result records the
         * answer.
         */
        final AtomicInteger answers = new AtomicInteger();

        @Override
        public void onUiSuccess() {
            answers.incrementAndGet();
            super.onUiSuccess();
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            answers.incrementAndGet();
            super.onUiFailed(errorCode);
        }

        /**
         * The method waits for the first answer and checks its code. It then sleeps 300 ms and
         * drains the main looper so that any late second answer would already be counted before
         * the count is checked against 1.
         */
        void assertOnce() throws InterruptedException {
            await();
            assertEquals(RTCErrorCode.RongRTCCodeInitError, code);
            Thread.sleep(300);
            idle();
            assertEquals(1, answers.get());
        }
    }

    /** The "uris" member data of alice as a joining member sees it. */
    private static JSONArray urisOf(List<RTCUser> members) throws Exception {
        for (RTCUser member : members) {
            // Only the entry of ME matters; its "uris" value is a JSON array held as a string and
            // parsed here.
            if (member.getUid().equals(ME)) {
                return new JSONArray(member.getData().get("uris"));
            }
        }
        // This is reached only when alice is missing from the returned members.
        throw new AssertionError("alice is not a member");
    }

    /** The stream carries the id, uri and tag of the data entry of its media type. */
    private static void assertPublished(RongRTCAVOutputStream stream, JSONArray uris) throws Exception {
        // The scan stops at the first entry whose mediaType equals the stream's value, so if two
        // entries shared a type only the first would be compared.
        for (int i = 0; i < uris.length(); i++) {
            JSONObject entry = uris.getJSONObject(i);
            if (entry.getInt("mediaType") == stream.getMediaType().getValue()) {
                // Checking for null first makes a missing url fail on its own, apart from the
                // equality check below.
                assertNotNull(stream.getMediaUrl());
                assertEquals(entry.getString("uri"), stream.getMediaUrl());
                // The entry's "msid" is compared with the stream's media id.
                assertEquals(entry.getString("msid"), stream.getMediaId());
                assertEquals(entry.getString("tag"), stream.getTag());
                return;
            }
        }
        throw new AssertionError("no entry for " + stream.getMediaType());
    }
}
