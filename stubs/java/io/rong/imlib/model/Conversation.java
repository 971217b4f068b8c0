// Stands in for the IM SDK's conversation model (only its conversation types).
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE,
        RTC_ROOM
    }
}
