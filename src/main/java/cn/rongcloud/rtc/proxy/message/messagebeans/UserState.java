package cn.rongcloud.rtc.proxy.message.messagebeans;

/**
 * One entry of a user-state message: a user id and its state (JSON "state" 0, 1 or 2).
 */
public class UserState {

    public enum State {
        JOIN(0),
        LEFT(1),
        OFFLINE(2);

        int value;

        State(int value) {
            this.value = value;
        }

        /**
         * Returns null for a value that names no state.
         */
        public static State valueOf(int value) {
            for (State state : State.values()) {
                if (value == state.getValue()) {
                    return state;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    private String userId;
    private State state;

    public UserState(String userId, State state) {
        this.userId = userId;
        this.state = state;
    }

    public String getUserId() {
        return userId;
    }

    public State getState() {
        return state;
    }
}
