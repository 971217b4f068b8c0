/*
 * Message content that carries room members and their states, converted to and from a JSON byte
 * payload and a Parcel. Decoding JSON keeps each entry it can read up to the first malformed one
 * and skips entries with an unknown state. The same users list backs both encoders and
 * getUserStates.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message content listing room members whose state changed, encoded as
 * {"users":[{"userId":"...","state":0|1|2}]} with the states JOIN, LEFT and OFFLINE.
 */
@MessageTag(value = "RCRTC:state",
        flag = 16)
public class RoomUserStateMessage extends MessageContent {

    private static final String TAG = "RoomUserStateMessage";

    /**
     * Initialized here so every construction path, including a failed decode, leaves a non-null
     * list.
     */
    private List<UserState> users = new ArrayList<>();


    @Override
    public int describeContents() {
        return 0;
    }

    public RoomUserStateMessage(byte[] data) {
        super(data);

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // A payload without "users", or one that is not a JSON object, leaves the list empty.
            if (!jsonObj.has("users")) {
                return;
            }
            JSONArray array = jsonObj.getJSONArray("users");
            // Entries are added one by one, so a JSONException partway keeps the earlier ones: for
            // a valid entry, one without userId, then another valid one, only the first user
            // survives.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // An entry whose state names no known state is dropped.
                UserState.State state = UserState.State.valueOf(item.getInt("state"));
                if (state != null) {
                    users.add(new UserState(item.getString("userId"), state));
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            for (UserState item : users) {
                JSONObject user = new JSONObject();
                user.put("userId", item.getUserId());
                user.put("state", item.getState().getValue());
                jsonArray.put(user);
            }
            // "users" is always written, so an empty list encodes as {"users":[]}.
            jsonObj.put("users", jsonArray);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only if UTF-8 encoding throws.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // UserState is not Parcelable: each entry is written as its user id and state value.
        dest.writeInt(users.size());
        for (UserState item : users) {
            dest.writeString(item.getUserId());
            dest.writeInt(item.getState().getValue());
        }
    }


    /**
     * Must read in the same order writeToParcel writes: the count, then for each entry the user id
     * followed by the state value.
     */
    private RoomUserStateMessage(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String userId = in.readString();
            users.add(new UserState(userId, UserState.State.valueOf(in.readInt())));
        }
    }

    /**
     * Parcel uses CREATOR to rebuild the message through the private Parcel constructor.
     */
    public static final Creator<RoomUserStateMessage> CREATOR = new Creator<RoomUserStateMessage>() {
        @Override
        public RoomUserStateMessage createFromParcel(Parcel source) {
            return new RoomUserStateMessage(source);
        }

        @Override
        public RoomUserStateMessage[] newArray(int size) {
            return new RoomUserStateMessage[size];
        }
    };

    /**
     * Returns the message's own list, so changes made through it show up in encode and
     * writeToParcel.
     */
    public List<UserState> getUserStates() {
        return users;
    }
}
