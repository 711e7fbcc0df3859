/*
 * Finds channel rows by name and saves or deletes them by id, through the shared Database helper.
 * read maps each cursor row to a ChatChannelEntity.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ChannelDao {
    private final Database database;

    ChannelDao(Database database) {
        this.database = database;
    }

    /**
     * Returns null when no channel has this name.
     */
    public ChatChannelEntity find(String name) {
        return database.first(ChannelDao::read, "SELECT * FROM channels WHERE name = ?", name);
    }

    /**
     * id is the primary key, so saving a channel whose id already exists replaces that row.
     */
    public void save(ChatChannelEntity channel) {
        ContentValues _values = new ContentValues();
        _values.put("id", channel.id);
        _values.put("name", channel.name);
        _values.put("type", channel.type);
        database.getWritableDatabase().insertWithOnConflict("channels", null, _values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(int id) {
        database.getWritableDatabase().delete("channels", "id = ?", new String[]{String.valueOf(id)});
    }

    private static ChatChannelEntity read(Cursor cursor) {
        ChatChannelEntity _channel = new ChatChannelEntity();
        _channel.id = Database.getInt(cursor, "id");
        _channel.name = Database.getString(cursor, "name");
        _channel.type = Database.getString(cursor, "type");
        return _channel;
    }
}
