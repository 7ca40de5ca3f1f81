/*
 * Gives one shared handle for reading map data out of SQLite files. open builds an in-memory
 * database. attach then attaches a package's .maps file under the package name and loads that
 * package's names from its info table. queryMaps reads map blobs by id. Attaching another package
 * first detaches the current one, and open must run before attach or any query.
 */
package com.fennoria.BibleReader.MapInfo;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.System.PathDefs;

public class MapDatabase {
    private static final String INFO_TABLE = "info";
    public static final String MAPS_TABLE = "mapdata";
    public static final String MAPS_ID = "id";
    public static final String MAPS_MAP = "map";

    private static final String INFO_TYPE = "type";
    private static final String INFO_VALUE = "value";
    private static final String INFO_TYPE_FOR_FULLNAME = "Full name";
    private static final String INFO_TYPE_FOR_SHORTNAME = "Short name";
    private static final String INFO_TYPE_FOR_PACKAGENAME = "Package name";
    private static final String INFO_TYPE_FOR_REMOVER = "Tail Symbol Remover";

    private static final int DATABASE_VERSION = 1;

    //Mapdata instance
    private static final MapDatabase sMapDatabase = new MapDatabase();

    //Info of the attached maps
    public String currentMaps = null;
    /**
     * attach fills these from the attached file's info table and clears them when the path lookup
     * fails.
     */
    public String fullname = null;
    public String shortname = null;
    public String pkgname = null;
    public boolean enableTailRemover = false;

    //Data stream
    private SQLiteDatabase mDb = null;
    private DatabaseHelper mDatabaseHelper; //Controller

    public static MapDatabase getInstance() {
        return sMapDatabase;
    }

    public boolean open(Context context) {

        // A second open while the helper exists returns false without changing anything.
        if (mDatabaseHelper != null) {
            return false;
        }

        mDatabaseHelper = new DatabaseHelper(context);
        if (mDatabaseHelper == null) {
            return false;
        }

        mDatabaseHelper.close();

        mDb = mDatabaseHelper.getReadableDatabase();

        return (mDb) != null;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // A null name makes SQLiteOpenHelper use an in-memory database, so the main schema
            // starts empty and the tables come from attached files.
            super(context, null, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Builds an id of the form package.number, such as "pkg.3" for pkg and 3.
     */
    public byte[] queryMaps(String pkg_name, int id) {
        return queryMaps(pkg_name + "." + id);
    }

    public byte[] queryMaps(String id) {

        byte[] retval = null;
        Cursor c = null;
        // The id is matched with like, so % and _ in it act as wildcards. Only the first matching
        // row's blob is returned, and null when no row matches.
        String query = "select " + MAPS_MAP + " from " + MAPS_TABLE + " where " + MAPS_ID + " like ?";

        c = mDb.rawQuery(query, new String[]{id});

        if (c == null) {
            return null;
        }

        if (c.getCount() < 1) {
            c.close();
            return null;
        }

        c.moveToFirst();

        retval = c.getBlob(0);

        c.close();

        return retval;
    }


    public void close() {

        if (mDb != null) {

            mDb.close();
            mDb = null;
            mDatabaseHelper.close();
        }
        mDatabaseHelper = null;
        currentMaps = null;
    }

    /**
     * Returns the value of the first info row whose type matches, or null. The table name has no
     * schema prefix, so SQLite finds it in the attached file because the main database has none.
     */
    protected String getInfo(String type) throws SQLException {

        String retval = null;
        Cursor c = null;
        String column[] = {INFO_VALUE};
        String where = INFO_TYPE + " like ?";

        c = mDb.query(INFO_TABLE, column, where, new String[]{type}, null, null, null);

        if (c.getCount() < 1) {
            c.close();
            return null;
        }

        c.moveToFirst();

        retval = c.getString(0);

        c.close();

        return retval;
    }

    //Attached Maps
    public boolean attach(String pkg) {
        // The lowercased name is both the file name stem and the schema alias: "Abc" attaches
        // <path>/abc.maps as abc.
        String tag = pkg.toLowerCase();

        if (currentMaps != null) {
            detach(currentMaps);
        }

        currentMaps = tag;

        try {

            String path = PathDefs.getMapsPath(currentMaps, false);

            if (path == null) {
                currentMaps = null;
                fullname = null;
                shortname = null;
                pkgname = null;
                return false;
            }

            //attach database '<path>/<name>.maps' as <name>;
            String cmd = "attach database '" + path + "/" + currentMaps + ".maps' as " + currentMaps + ";";
            mDb.execSQL(cmd);

            fullname = getInfo(INFO_TYPE_FOR_FULLNAME);
            shortname = getInfo(INFO_TYPE_FOR_SHORTNAME);
            pkgname = getInfo(INFO_TYPE_FOR_PACKAGENAME);

            // A file missing any of the three names is detached again and counts as not attached.
            if (fullname == null || shortname == null || pkgname == null) {
                detach(tag);
                currentMaps = null;
                return false;
            }

            String remover = getInfo(INFO_TYPE_FOR_REMOVER);
            enableTailRemover = remover != null && remover.equalsIgnoreCase("enable");

        } catch (SQLException e) {
            e.printStackTrace();
            // Any SQL failure, including one in the attach itself, detaches and leaves currentMaps
            // null.
            detach(currentMaps);
            currentMaps = null;
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            detach(currentMaps);
            currentMaps = null;
            return false;
        }

        return true;
    }

    /**
     * SQL failures are only printed, so detaching a name that is not attached just logs.
     */
    public void detach(String pkg) {
        String tag = pkg;

        try {
            //detach database <name>;
            String cmd = "detach database " + tag + ";";
            mDb.execSQL(cmd);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
    }
}
