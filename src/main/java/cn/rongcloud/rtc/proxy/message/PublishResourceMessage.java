/*
 * Carries a list of media resource descriptions and an optional extra string as an IM message of
 * type "RCRTC:PublishResource". encode writes them as UTF-8 JSON under the keys "extra" and
 * "uris", and the byte-array constructor reads that layout back, building each entry from its JSON
 * object. writeToParcel and the private Parcel constructor move the extra first and the list
 * second, so the two must keep the same order.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:PublishResource",
        flag = 16)
public class PublishResourceMessage extends MessageContent {

    private static final String TAG = "PublishResourceMessage";

    private List<MediaResourceInfo> uris = new ArrayList<>();
    private String extra;


    public PublishResourceMessage(List<MediaResourceInfo> mediaResourceInfoList){
        this.uris = mediaResourceInfoList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A body without "uris" returns at once, leaving the list empty and extra null even when
     * "extra" is present.
     */
    public PublishResourceMessage(byte[] data) {
        super(data);

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (!jsonObj.has("uris")) {
                return;
            }

            if (jsonObj.has("extra")) {
                extra = jsonObj.getString("extra");
            }
            JSONArray array = null;
            if (jsonObj.has("uris")) {
                array = jsonObj.getJSONArray("uris");
            }

            uris = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each entry must be a JSON object; any other value throws ClassCastException,
                    // which the JSONException catch below does not take.
                    uris.add(new MediaResourceInfo((JSONObject) array.get(i)));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; whatever was read before the failure stays set.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            for (MediaResourceInfo item : uris) {
                jsonArray.put(item.getJsonObject());
            }
            // putOpt skips a null value, so a message without extra encodes with no "extra" key.
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("uris", jsonArray);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(extra);
        dest.writeList(uris);
    }


    private PublishResourceMessage(Parcel in) {
        this.extra = in.readString();
        // Fills the field's initial empty list rather than a new one.
        in.readList(this.uris, this.getClass().getClassLoader());
    }

    public static final Creator<PublishResourceMessage> CREATOR = new Creator<PublishResourceMessage>() {
        @Override
        public PublishResourceMessage createFromParcel(Parcel source) {
            return new PublishResourceMessage(source);
        }

        @Override
        public PublishResourceMessage[] newArray(int size) {
            return new PublishResourceMessage[size];
        }
    };

    /**
     * Returns the held list itself, so changes to it show up in a later encode.
     */
    public List<MediaResourceInfo> getPublishResource() {
        return uris;
    }
}
