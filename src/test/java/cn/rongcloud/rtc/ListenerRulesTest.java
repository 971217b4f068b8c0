/*
 * Checks a joined room's listener rules: every register and unregister call rejects null, and a
 * new events listener replaces the current one.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import cn.rongcloud.rtc.room.RongRTCRoom;

import org.junit.Test;

public class ListenerRulesTest extends RtcTestBase {

    /** Null throws; one events listener at a time, and only the current one unregisters. */
    @Test
    public void oneEventsListenerAndNullThrows() {
        // events is the listener that is current before second replaces it.
        RongRTCRoom room = join("listeners");
        assertThrows(RuntimeException.class, () -> room.registerEventsListener(null));
        assertThrows(RuntimeException.class, () -> room.unRegisterEventsListener(null));
        assertThrows(RuntimeException.class, () -> room.registerVideoFrameListener(null));
        assertThrows(RuntimeException.class, () -> room.unRegisterVideoFrameListener(null));
        assertThrows(RuntimeException.class, () -> room.registerStatusReportListener(null));
        assertThrows(RuntimeException.class, () -> room.unRegisterStatusReportListener(null));

        Events second = new Events();
        room.registerEventsListener(second);
        // Unregistering the replaced listener changes nothing: second still gets bob's join and
        // the old one does not.
        room.unRegisterEventsListener(events);
        Peer bob = new Peer("bob");
        bob.join("listeners");
        second.awaitCall("joined:bob");
        assertFalse(events.calls.contains("joined:bob"));
        bob.leave("listeners");
    }
}
