/*
 * Ships a ready-made database from the app's assets and swaps in a newer copy while keeping the
 * user's data. The constructor copies the asset into the databases folder when the file is absent,
 * then opens it; opening a file whose stored version is below DB_VERSION runs onUpgrade, which
 * only sets mNeedUpdate. A later updateDataBase call on the same instance then reads the user's
 * data from the old file into static fields, deletes it, copies the asset again and writes the
 * data back. The static fields hold that data between those two steps and are public.
 */
package test.mythology;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes an older installed file trigger onUpgrade on its next open.
     */
    private static final int DB_VERSION = 1;
    /**
     * Filled by GetUserDataFromOldDB and written back by InsertUserDataToNewDB.
     */
    public static ArrayList<Integer> flagListStories = null;
    public static ArrayList<Integer> idListStories = null;
    public static ArrayList<Integer> idMenu = null;
    public static String lang = null;
    public static String lastShow = null;
    public static ArrayList<Integer> positionMenu = null;
    public static int position = 0;
    /**
     * Set by each constructor call, so the last context used decides the path for every instance.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "anecdotes.db";
    public static int needRate = 0;
    public static int stars;
    private SQLiteDatabase mDataBase = null;
    private final Context mContext;
    /**
     * Set only by onUpgrade and cleared once updateDataBase has copied the new file.
     */
    private boolean mNeedUpdate = false;

    /**
     * Empty because the tables come with the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * API 17 and later take the folder from the app's data directory; older ones build the path
     * from the package name. Opening after the copy is what can run onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        this.mContext = context;
        copyDataBase();
        getReadableDatabase();
    }

    /**
     * Does nothing unless onUpgrade ran. The old data must be read before the delete; with no file
     * to delete, the asset is copied and nothing is restored.
     */
    public void updateDataBase() throws IOException {
        if (this.mNeedUpdate) {
            boolean needGetSettings = false;
            File dbFile = new File(DB_PATH + DB_NAME);
            if (dbFile.exists()) {
                needGetSettings = true;
                GetUserDataFromOldDB();
                dbFile.delete();
            }
            copyDataBase();
            this.mNeedUpdate = false;
            if (needGetSettings) {
                InsertUserDataToNewDB();
            }
        }
    }

    /**
     * Keeps stories whose Flag is not 0 and menu rows with Position above 0, plus the first
     * Settings row read by column index: language, rate flag, stars, last-shown value and, when
     * column 4 can be read, position, else 0.
     */
    private void GetUserDataFromOldDB() {
        idListStories = new ArrayList<>();
        flagListStories = new ArrayList<>();
        idMenu = new ArrayList<>();
        positionMenu = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Only stories with a Flag other than 0 (likes and removals) and menu rows with Position > 0
        // are carried over.
        Cursor cursorStories = db.rawQuery("SELECT _id, Flag FROM ListStories WHERE Flag <> 0;", null);
        if (cursorStories.moveToFirst()) {
            do {
                idListStories.add(cursorStories.getInt(0));
                flagListStories.add(cursorStories.getInt(1));
            } while (cursorStories.moveToNext());
        }
        cursorStories.close();
        Cursor cursorMenu = db.rawQuery("SELECT Id, Position FROM Menu WHERE Position > 0;", null);
        if (cursorMenu.moveToFirst()) {
            do {
                idMenu.add(cursorMenu.getInt(0));
                positionMenu.add(cursorMenu.getInt(1));
            } while (cursorMenu.moveToNext());
        }
        cursorMenu.close();
        Cursor cursorSettings = db.rawQuery("SELECT * FROM Settings;", null);
        if (cursorSettings.moveToFirst()) {
            lang = cursorSettings.getString(0);
            needRate = cursorSettings.getInt(1);
            stars = cursorSettings.getInt(2);
            lastShow = cursorSettings.getString(3);
            try {
                position = cursorSettings.getInt(4);
            } catch (Exception e) {
                position = 0;
            }
        }
        cursorSettings.close();
        db.close();
    }

    /**
     * Each saved menu position and story flag goes back into the row with the same id. The
     * Settings update has no WHERE, so it sets every row; String.valueOf turns a null language or
     * last-shown value into the text "null".
     */
    private void InsertUserDataToNewDB() {
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < idMenu.size(); i++) {
            db.execSQL("UPDATE Menu SET Position = " + positionMenu.get(i) + " WHERE Id = " + idMenu.get(i) + ";");
        }
        for (int i = 0; i < idListStories.size(); i++) {
            db.execSQL("UPDATE ListStories SET Flag = " + flagListStories.get(i) + " WHERE _id = " + idListStories.get(i) + ";");
        }
        db.execSQL("UPDATE Settings Set NeedRate = " + needRate + ", Stars = " + stars + ", Position = " + position + ", Lang = ?, LastShow = ?;", new Object[]{String.valueOf(lang), String.valueOf(lastShow)});
        db.close();
    }

    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    /**
     * Opening and closing through the helper first makes sure the databases folder exists, so the
     * file can be written there; a failed copy becomes an Error.
     */
    private void copyDataBase() {
        if (!checkDataBase()) {
            getReadableDatabase();
            close();
            try {
                copyDBFile();
            } catch (IOException e) {
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    /**
     * Copies the asset in 1024-byte chunks, replacing any file at the path.
     */
    private void copyDBFile() throws IOException {
        try (InputStream mInput = this.mContext.getAssets().open(DB_NAME);
             OutputStream mOutput = new FileOutputStream(DB_PATH + DB_NAME)) {
            byte[] mBuffer = new byte[1024];
            while (true) {
                // read returns -1 at end of stream, so the loop ends on any length of 0 or less. The
                // streams are closed on every path, a failed read or write included.
                int mLength = mInput.read(mBuffer);
                if (mLength > 0) {
                    mOutput.write(mBuffer, 0, mLength);
                } else {
                    mOutput.flush();
                    return;
                }
            }
        }
    }

    /**
     * Opens a separate handle kept in mDataBase, which close releases along with the helper's own.
     */
    public boolean openDataBase() throws SQLException {
        // CREATE_IF_NECESSARY opens read-write and creates the file if absent.
        this.mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return this.mDataBase != null;
    }

    @Override
    public synchronized void close() {
        if (this.mDataBase != null) {
            this.mDataBase.close();
        }
        super.close();
    }

    /**
     * Only records that an update is due; the file swap happens in updateDataBase.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            this.mNeedUpdate = true;
        }
    }
}
