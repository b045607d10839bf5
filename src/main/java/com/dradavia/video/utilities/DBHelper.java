/*
 * Keeps favourite wallpapers in a SQLite table named favorite, with one row per image_id holding
 * every Wallpaper field. Adding, deleting and the existence check all work by that id.
 */
package com.dradavia.video.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavia.video.models.Wallpaper;

/**
 * The favourites, one row a wallpaper with its fields.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE_FAVORITE = "favorite";

    public DBHelper(Context context) {
        // The database file is favorites.db at schema version 1; raising the version runs
        // onUpgrade.
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " (image_id TEXT PRIMARY KEY, image_upload TEXT, image_url TEXT, "
                + "type TEXT, resolution TEXT, size TEXT, mime TEXT, category_name TEXT, tags TEXT, "
                + "views INTEGER, downloads INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all favourites and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        onCreate(db);
    }

    public void addOneFavorite(Wallpaper wallpaper) {
        ContentValues values = new ContentValues();
        values.put("image_id", wallpaper.image_id);
        values.put("image_upload", wallpaper.image_upload);
        values.put("image_url", wallpaper.image_url);
        values.put("type", wallpaper.type);
        values.put("resolution", wallpaper.resolution);
        values.put("size", wallpaper.size);
        values.put("mime", wallpaper.mime);
        values.put("category_name", wallpaper.category_name);
        values.put("tags", wallpaper.tags);
        values.put("views", wallpaper.views);
        values.put("downloads", wallpaper.downloads);
        // image_id is the primary key, so adding a wallpaper whose id is already stored replaces
        // that row rather than adding a second one.
        getWritableDatabase().insertWithOnConflict(TABLE_FAVORITE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavorites(Wallpaper wallpaper) {
        // Only image_id is matched; deleting an id that is not stored changes nothing.
        getWritableDatabase().delete(TABLE_FAVORITE, "image_id = ?", new String[]{wallpaper.image_id});
    }

    public boolean isFavoritesExist(String image_id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_FAVORITE, new String[]{"image_id"},
                "image_id = ?", new String[]{image_id}, null, null, null)) {
            // Any matching row gives true; try-with-resources closes the cursor.
            return cursor.getCount() > 0;
        }
    }
}
