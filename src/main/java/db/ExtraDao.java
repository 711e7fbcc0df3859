/*
 * Saves and reads rows of the extras table through the shared Database helper. read maps each row
 * to an ExtraEntity.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ExtraDao {
    private final Database database;

    ExtraDao(Database database) {
        this.database = database;
    }

    public ExtraEntity find(int id) {
        // Returns null when no extra has this id.
        return database.first(ExtraDao::read, "SELECT * FROM extras WHERE id = ?", id);
    }

    public List<ExtraEntity> getAll() {
        return database.query(ExtraDao::read, "SELECT * FROM extras ORDER BY id");
    }

    /**
     * Replace on conflict overwrites the row with the same primary-key id. A null rateId is stored
     * as NULL, and getInteger reads it back as null.
     */
    public void save(ExtraEntity extra) {
        ContentValues _values = new ContentValues();
        _values.put("id", extra.id);
        _values.put("name", extra.name);
        _values.put("price", extra.price);
        _values.put("rateId", extra.rateId);
        // The boolean is stored as 1 or 0, and getBoolean turns any non-zero value back into true.
        _values.put("isDefault", extra.isDefault);
        _values.put("drivers", extra.drivers);
        database.getWritableDatabase().insertWithOnConflict("extras", null, _values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ExtraEntity read(Cursor cursor) {
        ExtraEntity _extra = new ExtraEntity();
        _extra.id = Database.getInt(cursor, "id");
        _extra.name = Database.getString(cursor, "name");
        _extra.price = Database.getString(cursor, "price");
        _extra.rateId = Database.getInteger(cursor, "rateId");
        _extra.isDefault = Database.getBoolean(cursor, "isDefault");
        _extra.drivers = Database.getString(cursor, "drivers");
        return _extra;
    }
}
