/*
 * Reads and writes rows of the articles table. The queries run through the shared Database helper,
 * which hands each cursor row to read to build an ArticleEntity. Writes go straight to the
 * writable database.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ArticleDao {
    private final Database database;

    ArticleDao(Database database) {
        this.database = database;
    }

    public List<ArticleEntity> getAll() {
        return database.query(ArticleDao::read, "SELECT * FROM articles ORDER BY id");
    }

    public ArticleEntity findById(int id) {
        return database.first(ArticleDao::read, "SELECT * FROM articles WHERE id = ?", id);
    }

    /**
     * If several rows share a name, the query has no ORDER BY, so which row comes back is not
     * fixed. Returns null when no row matches.
     */
    public ArticleEntity findByName(String name) {
        return database.first(ArticleDao::read, "SELECT * FROM articles WHERE name = ?", name);
    }

    /**
     * Replace on conflict removes any row with the same primary-key id and inserts this one, so
     * save both adds and overwrites.
     */
    public void save(ArticleEntity article) {
        ContentValues _values = new ContentValues();
        _values.put("id", article.id);
        _values.put("name", article.name);
        _values.put("text", article.text);
        database.getWritableDatabase().insertWithOnConflict("articles", null, _values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(int id) {
        database.getWritableDatabase().delete("articles", "id = ?", new String[]{String.valueOf(id)});
    }

    public void clear() {
        database.getWritableDatabase().delete("articles", null, null);
    }

    /**
     * Column names must match those created in Database.onCreate, because getColumnIndexOrThrow
     * throws on an unknown column.
     */
    private static ArticleEntity read(Cursor cursor) {
        ArticleEntity _article = new ArticleEntity();
        _article.id = Database.getInt(cursor, "id");
        _article.name = Database.getString(cursor, "name");
        _article.text = Database.getString(cursor, "text");
        return _article;
    }
}
