/*
 * Appends chat messages to the messages table and reads them back per channel, oldest first. read
 * maps each row into a ChatMessage.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import su.zenlebex.client494_Bizon.model.ChatChannel;
import su.zenlebex.client494_Bizon.model.ChatMessage;

/** Channel id 0 marks a broadcast message; the global channel shows those too. */
public class MessageDao {
    private static final int BROADCAST = 0;

    private final Database database;

    MessageDao(Database database) {
        this.database = database;
    }

    /**
     * Matches the channel's own id or the broadcast id. If the channel id is itself 0, both
     * conditions pick the same rows. Messages with equal time come back in no fixed order.
     */
    public List<ChatMessage> getGlobal(ChatChannel channel) {
        return database.query(MessageDao::read, "SELECT * FROM messages WHERE channelId = ? OR channelId = ? ORDER BY time",
                channel.getId(), BROADCAST);
    }

    public List<ChatMessage> getByChannel(ChatChannel channel) {
        return database.query(MessageDao::read, "SELECT * FROM messages WHERE channelId = ? ORDER BY time",
                channel.getId());
    }

    /**
     * The table has no key, so every call adds a row, and saving the same message twice stores it
     * twice. insertOrThrow throws on failure instead of returning -1.
     */
    public void save(ChatMessage message) {
        ContentValues _values = new ContentValues();
        _values.put("channelId", message.channelId);
        _values.put("author", message.author);
        _values.put("text", message.text);
        _values.put("time", message.time);
        database.getWritableDatabase().insertOrThrow("messages", null, _values);
    }

    private static ChatMessage read(Cursor cursor) {
        ChatMessage _message = new ChatMessage();
        _message.channelId = Database.getInt(cursor, "channelId");
        _message.author = Database.getString(cursor, "author");
        _message.text = Database.getString(cursor, "text");
        _message.time = Database.getLong(cursor, "time");
        return _message;
    }
}
