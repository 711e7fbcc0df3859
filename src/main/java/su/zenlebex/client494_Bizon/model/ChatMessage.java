/*
 * Chat message fields, filled either by MessageDao from a row or from a JSON object.
 */
package su.zenlebex.client494_Bizon.model;

import org.json.JSONObject;

public class ChatMessage {
    public int channelId;
    public String author;
    public String text;
    public long time;

    public ChatMessage() {
    }

    public ChatMessage(JSONObject json) {
        // A missing "channel" gives 0, which MessageDao treats as broadcast. Missing or null
        // author and text stay null, and a missing time gives 0.
        channelId = json.optInt("channel");
        author = json.isNull("author") ? null : json.optString("author");
        text = json.isNull("text") ? null : json.optString("text");
        time = json.optLong("time");
    }
}
