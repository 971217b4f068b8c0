/*
 * Checks the start-up state the test base leaves behind: CenterManager holds the app key, the
 * token and the application context. It then checks that RongRTCExtensionModule answers true for
 * RTC_ROOM messages, false for PRIVATE ones, and lists four message content classes.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends RtcTestBase {

    /** The host's init and connect reach CenterManager; the module claims RTC_ROOM only. */
    @Test
    public void hostStartsTheModule() {
        assertEquals("appKey", CenterManager.getInstance().getAppKey());
        assertEquals(ME, CenterManager.getInstance().getToken());
        assertEquals(app, CenterManager.getInstance().getContext());

        RongRTCExtensionModule module = new RongRTCExtensionModule();
        ModifyResourceMessage content = new ModifyResourceMessage(new ArrayList<>());
        // The two messages differ only in conversation type, so the different results come from
        // the type alone.
        assertTrue(module.onReceiveMessage(new Message(Conversation.ConversationType.RTC_ROOM, "r", "bob", content), 0, false, 0));
        assertFalse(module.onReceiveMessage(new Message(Conversation.ConversationType.PRIVATE, "r", "bob", content), 0, false, 0));
        // Arrays.asList equality compares element by element, so the same four classes in another
        // order also fail.
        assertEquals(Arrays.asList(PublishResourceMessage.class, UnPublishResourceMessage.class,
                ModifyResourceMessage.class, RoomUserStateMessage.class), module.getMessageContentList());
    }
}
