package app.server;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved target lists: one row per list in TargetListsTable, its targets and POIs in
 * allTargetsTable and its server targets (ID and tracking code) in ServerTargetsTable. The id
 * column comes first in every table, because rows are updated by the first column of SELECT *.
 */
public class TargetDatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade drops only these tables, so any new table must also be listed here.
     */
    private static final String[] TABLES = {"TargetListsTable", "allTargetsTable", "ServerTargetsTable"};

    public TargetDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every data column is TEXT; coordinates and flags are stored and read as strings.
        db.execSQL("CREATE TABLE TargetListsTable (id INTEGER PRIMARY KEY AUTOINCREMENT, targetlist TEXT, description TEXT)");
        db.execSQL("CREATE TABLE allTargetsTable (id INTEGER PRIMARY KEY AUTOINCREMENT, targetlist TEXT, targetid TEXT,"
                + " targetlat TEXT, targetlon TEXT, updatetime TEXT, fixmovind TEXT, poitarget TEXT, poititle TEXT,"
                + " visibleonmaps TEXT, direction TEXT, poiicon TEXT, poinote TEXT, poiimgurl TEXT, poiurl TEXT)");
        db.execSQL("CREATE TABLE ServerTargetsTable (id INTEGER PRIMARY KEY AUTOINCREMENT, targetlist TEXT, targetid TEXT, targettc TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every saved list with its targets and POIs, then recreates
        // empty tables.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
