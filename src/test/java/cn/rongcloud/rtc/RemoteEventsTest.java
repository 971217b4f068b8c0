/*
 * Tests how the joined room reacts to what other members do. Each test joins as the local member
 * and lets a Peer join and publish through the media server; the Peer then sends resource or state
 * messages along with its member data. The tests check the room's remote users, their input
 * streams, and the listener entries that Events records. Messages are built from the publish list
 * the server returned, using infos and content, so they name real uris. Events.awaitCall drives
 * the main looper until an expected entry such as "publish:bob:2" appears, which orders each check
 * after asynchronous delivery.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RemoteEventsTest extends RtcTestBase {

    /** A member unknown to the room publishes; its user and streams are added and heard. */
    @Test
    public void remotePublishAddsStreams() throws Exception {
        RongRTCRoom room = join("publish");
        Peer bob = new Peer("bob");
        bob.join("publish");
        // bob has only joined at this point, and until he publishes the room holds no remote user
        // for him.
        assertNull(room.getRemoteUser("bob"));
        JSONArray list = bob.publish("publish");
        // The trailing 2 is the size of the stream list that the publish callback received.
        events.awaitCall("publish:bob:2");
        List<RongRTCAVInputStream> streams = room.getRemoteUser("bob").getRemoteAVStreams();
        // The listener received the same streams, in the same order, that the room now keeps for
        // bob.
        assertEquals(streams, events.streams);
        assertEquals(2, streams.size());
        // Streams are compared by index with the server's publish list, so entry i's uri and media
        // type must match stream i.
        for (int i = 0; i < 2; i++) {
            JSONObject entry = list.getJSONObject(i);
            assertEquals(entry.getString("uri"), streams.get(i).getMediaUrl());
            assertEquals(MediaType.getMediaType(entry.getInt("mediaType")), streams.get(i).getMediaType());
            // Every stream carries the tag "RongCloudRTC" and the id of the user who published it.
            assertEquals("RongCloudRTC", streams.get(i).getTag());
            assertEquals("bob", streams.get(i).getUserId());
        }
    }

    /** An UnpublishResource removes the streams, unsubscribes them and is heard. */
    @Test
    public void remoteUnpublishRemovesStreams() throws Exception {
        RongRTCRoom room = join("unpublish");
        Peer bob = new Peer("bob");
        bob.join("unpublish");
        JSONArray list = bob.publish("unpublish");
        // subscribe waits for both streams and subscribes them, so the unpublish has subscriptions
        // to undo.
        List<RongRTCAVInputStream> streams = subscribe(room, "bob");
        // bob's "uris" data is set to an empty array while the message still lists both old
        // entries.
        bob.send("unpublish", "uris", "[]", "RCRTC:UnpublishResource", content(new UnPublishResourceMessage(infos(list))));
        events.awaitCall("unpublish:bob:2");
        assertTrue(room.getRemoteUser("bob").getRemoteAVStreams().isEmpty());
        // Unsubscribing finishes asynchronously, so the states are polled until both streams are
        // back in INIT.
        await(() -> streams.get(0).getAVInputStreamState() == RongRTCAVInputStreamState.INIT
                && streams.get(1).getAVInputStreamState() == RongRTCAVInputStreamState.INIT);
    }

    /** ModifyResource sets the stream state; the video view renders only while NORMAL. */
    @Test
    public void remoteModifyUpdatesState() throws Exception {
        RongRTCRoom room = join("modify");
        Peer bob = new Peer("bob");
        bob.join("modify");
        JSONArray list = bob.publish("modify");
        // Index 1 is the video entry in the server's list order, and the next line checks that
        // assumption.
        RongRTCAVInputStream video = subscribe(room, "bob").get(1);
        assertEquals(MediaType.VIDEO, video.getMediaType());
        // The view needs a real context and window, so it is set as the content of a built
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingView view = new RecordingView(activity);
        activity.setContentView(view);
        video.setRongRTCVideoView(view);
        List<Boolean> allowed = new ArrayList<>();
        // Each round changes only the video entry's state, stores the whole list as bob's data,
        // and sends a modify that names only that entry.
        for (ResourceState state : Arrays.asList(ResourceState.DISABLED, ResourceState.NORMAL)) {
            list.getJSONObject(1).put("state", state.getValue());
            bob.send("modify", "uris", list.toString(), "RCRTC:ModifyResource",
                    content(new ModifyResourceMessage(infos(list).subList(1, 2))));
            events.awaitCall("modify:bob:" + state);
            assertEquals(state, video.getResourceState());
            // allowed accumulates the expected history, [false] after DISABLED and then [false,
            // true] after NORMAL, and it must equal every value setAllowRenderer was given.
            allowed.add(state == ResourceState.NORMAL);
            await(() -> view.allowed.equals(allowed));
        }
    }

    /**
     * JOIN, OFFLINE and LEFT user states reach the listener; LEFT removes the user. A
     * state is about the user it names, whoever sends it.
     */
    @Test
    public void memberStates() throws Exception {
        RongRTCRoom room = join("state");
        Peer bob = new Peer("bob");
        bob.join("state");
        events.awaitCall("joined:bob");
        bob.publish("state");
        events.awaitCall("publish:bob:2");
        // The state message is written by hand: it names bob with state 2, which the room reports
        // as offline.
        bob.send("state", "state", "2", "RCRTC:state", "{\"users\":[{\"userId\":\"bob\",\"state\":2}]}");
        events.awaitCall("offline:bob");
        Peer carol = new Peer("carol");
        carol.join("state");
        // carol sends the same state about bob, and a second "offline:bob" shows that the named
        // user is used, not the sender.
        carol.send("state", "state", "2", "RCRTC:state", "{\"users\":[{\"userId\":\"bob\",\"state\":2}]}");
        await(() -> Collections.frequency(events.calls, "offline:bob") == 2);
        // OFFLINE keeps bob in the room; only LEFT removes him.
        assertNotNull(room.getRemoteUser("bob"));
        bob.leave("state");
        events.awaitCall("left:bob");
        assertNull(room.getRemoteUser("bob"));
    }

    /** A republish of one stream unsubscribes that stream alone; the other stays subscribed. */
    @Test
    public void republishKeepsOtherSubscriptions() throws Exception {
        RongRTCRoom room = join("republish");
        Peer bob = new Peer("bob");
        bob.join("republish");
        JSONArray list = bob.publish("republish");
        List<RongRTCAVInputStream> streams = subscribe(room, "bob");
        // The republish names only the already-published video entry, so the listener reports no
        // new streams ("publish:bob:0").
        bob.send("republish", "uris", list.toString(), "RCRTC:PublishResource",
                content(new PublishResourceMessage(infos(list).subList(1, 2))));
        events.awaitCall("publish:bob:0");
        // The audio subscription survives, while the republished video goes back to INIT.
        assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, streams.get(0).getAVInputStreamState());
        assertEquals(RongRTCAVInputStreamState.INIT, streams.get(1).getAVInputStreamState());
    }

    /**
     * handleRTCMessage branches (besides an unknown user's publish): a republish of a known type
     * and tag updates the same streams and adds none; a modify without uri, an unpublish of an
     * unknown uri and a message for another room change nothing and call no listener.
     */
    @Test
    public void messageRules() throws Exception {
        RongRTCRoom room = join("rules");
        Peer bob = new Peer("bob");
        bob.join("rules");
        JSONArray list = bob.publish("rules");
        events.awaitCall("publish:bob:2");
        RongRTCRemoteUser user = room.getRemoteUser("bob");
        // A copy, so the later equality checks compare against the stream objects held before the
        // messages arrive.
        List<RongRTCAVInputStream> streams = new ArrayList<>(user.getRemoteAVStreams());

        // The "-again" suffix gives each entry a new uri while keeping its type and tag, so the
        // republish is visible in the streams' urls.
        for (int i = 0; i < 2; i++) {
            list.getJSONObject(i).put("uri", list.getJSONObject(i).getString("uri") + "-again");
        }
        bob.send("rules", "uris", list.toString(), "RCRTC:PublishResource", content(new PublishResourceMessage(infos(list))));
        events.awaitCall("publish:bob:0");
        // The room holds the same stream objects in the same order, updated in place with the new
        // urls.
        assertEquals(streams, user.getRemoteAVStreams());
        for (int i = 0; i < 2; i++) {
            assertEquals(list.getJSONObject(i).getString("uri"), streams.get(i).getMediaUrl());
        }

        // infos builds a fresh list, so this edits only the message: video with a null uri and
        // DISABLED. The final check of NORMAL shows the modify was ignored.
        List<MediaResourceInfo> noUri = infos(list).subList(1, 2);
        noUri.get(0).setUri(null);
        noUri.get(0).setResourceState(ResourceState.DISABLED);
        bob.send("rules", "uris", "[]", "RCRTC:ModifyResource", content(new ModifyResourceMessage(noUri)));
        List<MediaResourceInfo> unknown = infos(list).subList(1, 2);
        // This uri matches no stream, so this unpublish must remove nothing.
        unknown.get(0).setUri("rules/none");
        bob.send("rules", "uris", "[]", "RCRTC:UnpublishResource", content(new UnPublishResourceMessage(unknown)));
        // A message delivered straight into CenterManager for the room "elsewhere", not the joined
        // one.
        CenterManager.getInstance().onReceivedMessage(new Message(Conversation.ConversationType.RTC_ROOM, "elsewhere", "bob",
                new UnPublishResourceMessage(infos(list))));
        // A state-0 message about carol is sent last, and its "joined:carol" entry is awaited
        // before the exact call list is compared. The list must hold no entries from the three
        // ignored messages.
        bob.send("rules", "state", "0", "RCRTC:state", "{\"users\":[{\"userId\":\"carol\",\"state\":0}]}");
        events.awaitCall("joined:carol");
        assertEquals(Arrays.asList("joined:bob", "publish:bob:2", "publish:bob:0", "joined:carol"), events.calls);
        assertEquals(streams, user.getRemoteAVStreams());
        assertEquals(ResourceState.NORMAL, streams.get(1).getResourceState());
    }

    /**
     * Each server entry is parsed into a MediaResourceInfo in list order, so subList(1, 2) is the
     * video entry.
     */
    static List<MediaResourceInfo> infos(JSONArray list) throws Exception {
        List<MediaResourceInfo> infos = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            infos.add(new MediaResourceInfo(list.getJSONObject(i)));
        }
        return infos;
    }

    /**
     * The message's encoded bytes as a UTF-8 string, which is the form Peer.send takes as content.
     */
    static String content(MessageContent message) {
        return new String(message.encode(), StandardCharsets.UTF_8);
    }

}
