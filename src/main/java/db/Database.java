/*
 * Owns the SQLite file, creates every table on first open, and gives each DAO shared query
 * helpers. The DAOs are built in field initialisers with this helper. They run their reads through
 * query or first, passing a row-mapping function, and read columns by name with the static
 * getters.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Database extends SQLiteOpenHelper {
    private static final String NAME = "skat.db";
    private static final int VERSION = 1;

    /**
     * These DAOs are created while the helper itself is still being constructed. Their
     * constructors only keep the reference, so no database access happens here.
     */
    public final OrderDao orders = new OrderDao(this);
    public final ArticleDao articles = new ArticleDao(this);
    public final MessageDao messages = new MessageDao(this);
    public final ChannelDao channels = new ChannelDao(this);
    public final ExtraDao extras = new ExtraDao(this);

    public Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // In orders, id is UNIQUE but not the primary key, so each row keeps a separate rowid in
        // insertion order. The order lists sort by that rowid.
        db.execSQL("CREATE TABLE orders (id INTEGER UNIQUE, originalId INTEGER, status INTEGER, isNew INTEGER,"
                + " amount TEXT, direct INTEGER, registered INTEGER, local INTEGER, keepActive INTEGER,"
                + " offline INTEGER, started INTEGER, paused INTEGER, assigned INTEGER, reserved INTEGER,"
                + " synced INTEGER, taxId INTEGER, parkingTime INTEGER, delay INTEGER, confirmedAt INTEGER,"
                + " created INTEGER, driverId INTEGER, rate TEXT, extras TEXT, fromPlace TEXT, toPlace TEXT, note TEXT)");
        db.execSQL("CREATE TABLE articles (id INTEGER PRIMARY KEY, name TEXT, text TEXT)");
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE messages (channelId INTEGER, author TEXT, text TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE extras (id INTEGER PRIMARY KEY, name TEXT, price TEXT, rateId INTEGER,"
                + " isDefault INTEGER, drivers TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far: nothing to upgrade from
    }

    <T> List<T> query(Function<Cursor, T> reader, String sql, Object... args) {
        // Each argument is bound as its String.valueOf text, so an int id 42 becomes "42".
        // Try-with-resources closes the cursor even if the reader throws.
        String[] _args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            _args[i] = String.valueOf(args[i]);
        }
        List<T> _result = new ArrayList<>();
        try (Cursor _cursor = getReadableDatabase().rawQuery(sql, _args)) {
            while (_cursor.moveToNext()) {
                _result.add(reader.apply(_cursor));
            }
        }
        return _result;
    }

    <T> T first(Function<Cursor, T> reader, String sql, Object... args) {
        // Appends LIMIT 1, so sql must not already end in a LIMIT clause or a semicolon. Returns
        // null when no row matches.
        List<T> _result = query(reader, sql + " LIMIT 1", args);
        return _result.isEmpty() ? null : _result.get(0);
    }

    static Integer getInteger(Cursor cursor, String column) {
        int _index = cursor.getColumnIndexOrThrow(column);
        // Unlike getInt, a NULL column comes back as null rather than as a number.
        return cursor.isNull(_index) ? null : cursor.getInt(_index);
    }

    static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    static boolean getBoolean(Cursor cursor, String column) {
        // Any non-zero value reads as true, for example 1 or -1.
        return getInt(cursor, column) != 0;
    }

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
