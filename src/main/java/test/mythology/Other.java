/*
 * Shared static state for the app's screens: one database handle, the Menu lists, the
 * rating-prompt counters and the current loading dialog. InitDataBase opens the database once and
 * loads the Menu and Settings rows into static fields that every instance sees. The rating logic
 * compares a star count and a last-shown timestamp, stored as a millisecond string, against
 * thresholds and writes both back to Settings. Instance methods use the Context passed to the
 * constructor to build dialogs and start activities.
 */
package test.mythology;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.ArrayList;

public class Other {
    private static SQLiteDatabase mDb;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the shortest gap allowed between prompts after the
     * first one.
     */
    private static int next_millis = 1000 * 60 * 60 * 24;//1 day millis
    private static AlertDialog dlg;

    static final int ID_HOME = 10001;
    static final int ID_LIKE = 10002;
    static final int ID_SHARE = 10003;
    static final int ID_ABOUT = 10004;
    static final int ID_SEARCH = 10005;
    static final int ID_EMAIL = 10008;
    static final int ID_RATE = 10007;
    static final int ID_ADS = 10010;

    public static ArrayList<Integer> menuId, menuAds;
    public static ArrayList<String> menuName;

    /**
     * Holds the last prompt time as System.currentTimeMillis() in decimal, or "" if no prompt has
     * been shown yet.
     */
    static String date_rate = "";
    /**
     * The first prompt needs 100 stars, and each later prompt needs 50.
     */
    private int need_stars = 100, need_stars_again = 50;
    static int stars;
    static int need_rate = 1;//1 - показывать диалог оценки, 0 - никогда не показывать

	public static final int IDD_MAIN = 1;
	public static final int IDD_LISTSTORIES = 2;
	public static final int IDD_LIKES = 3;
    public static int currentIdActivity;
    public static Intent intent_basic;
    public static boolean needInitializeAppodeal = true;
    public static boolean adsFromSide = false;

	private Activity activity;
	private Context context;

	Other(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Loads only when the handle or a list is missing. Later calls return the cached static
     * handle, so every screen shares one connection.
     */
    public SQLiteDatabase InitDataBase() {
        if (mDb == null || menuId == null || menuName == null) {
            DatabaseHelper myDbHelper = new DatabaseHelper(context);
            try {
                myDbHelper.updateDataBase();
                mDb = myDbHelper.getWritableDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
            GetDataFromDBMenu();
        }
        return mDb;
    }

    private void GetDataFromDBMenu() {
        menuId = new ArrayList<Integer>();
        menuName = new ArrayList<String>();
        menuAds = new ArrayList<Integer>();

        String sql = "SELECT * FROM Menu;";
        Cursor c = mDb.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                // Columns are read by position: 0 is the id, 1 the name and 4 the ads flag. If
                // reading column 4 throws, the row's flag becomes 0.
                menuId.add(c.getInt(0));
                menuName.add(c.getString(1));
                try{
                    menuAds.add(c.getInt(4));
                }catch (Exception e) {
                    menuAds.add(0);
                }
            } while (c.moveToNext());
        }
        c.close();

        sql = "SELECT * FROM Settings;";
        c = mDb.rawQuery(sql, null);
        if (c.moveToFirst()) {
            // Settings columns by position: 1 is NeedRate, 2 Stars and 3 LastShow. Stars and
            // LastShow are read only while NeedRate is 1.
            need_rate = c.getInt(1);
            if (need_rate == 1) {
                stars = c.getInt(2);
                String buf = c.getString(3);
                date_rate = buf == null || date_rate.contains("null") ? "" : buf;
            }
        }
        c.close();
    }

    /**
     * Calls InitDataBase first, so it works before any screen has opened the database. The UPDATE
     * has no WHERE clause, so it updates every Settings row.
     */
    private void UpdateRateDb() {
        mDb = InitDataBase();
        String sql = "UPDATE Settings SET " + "NeedRate" + " = " + need_rate + ", " +
                "Stars" + " = " + stars + "," + " LastShow" + " = " +
                "'" + date_rate + "'" + ";";
        mDb.execSQL(sql);
    }

    /**
     * The first prompt comes when no date is saved and stars >= 100. Later prompts need at least a
     * day since the last one and stars >= 50. For example, last shown at T, now T + 90,000,000 and
     * stars 60: the prompt shows. Each prompt resets stars to 0 and stamps the current time. If
     * the date does not parse, the exception is swallowed and no prompt shows.
     */
    void tryRateApp() {
        UpdateRateDb();
        if (date_rate.contains("null") || date_rate == null) date_rate = "";
        if (date_rate.length() == 0 &&  stars >= need_stars) {
            showDialogRate();
            stars = 0;
            date_rate = System.currentTimeMillis() + "";
            UpdateRateDb();
        } else
        if (date_rate.length() > 0) {
            try {
                if (System.currentTimeMillis() - (Long.parseLong(date_rate) + next_millis) >= 0) {
                    if (stars >= need_stars_again) {
                        showDialogRate();
                        stars = 0;
                        date_rate = System.currentTimeMillis() + "";
                        UpdateRateDb();
                    }
                }
            } catch (Exception e) {}

        }
    }

    /**
     * Returns true once a day has passed since the last prompt. There is no catch here, so a
     * non-numeric date_rate throws NumberFormatException.
     */
    static boolean dateDiff() {
        if (date_rate.contains("null") || date_rate == null) date_rate = "";
        if (date_rate.length() > 0) {
                if (System.currentTimeMillis() - (Long.parseLong(date_rate) + next_millis) >= 0) {
                    return true;
                }
        }
        return false;
    }

    /**
     * "Yes" opens the store listing: the market URI first, then the web page if no app handles
     * that URI. "Yes" and "Never" both set need_rate to 0, so no more prompts appear. "Later" only
     * saves the current counters.
     */
    public void showDialogRate() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.want_rate);
        adb.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.storyapp")));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.storyapp")));
                }
                need_rate = 0;
                UpdateRateDb();
            }
        });
        adb.setNeutralButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                UpdateRateDb();
            }
        });
        adb.setNegativeButton(context.getString(R.string.never), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                need_rate = 0;
                UpdateRateDb();
            }
        });
        adb.create().show();
    }

    public void rateApp() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.storyapp")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.storyapp")));
        }
        need_rate = 0;
        UpdateRateDb();
    }

    /**
     * indexOf returns -1 for an unknown id, and get(-1) then throws IndexOutOfBoundsException.
     */
    String getMenuNameById(int id) {
        return menuName.get(menuId.indexOf(id));
    }
 
    /**
     * Shows a dialog holding only a spinner, with a transparent window. The dialog goes into the
     * static dlg so that the static CloseDSpinner can close it from any screen. A newer spinner
     * replaces the reference to an older one, and errors from show are ignored.
     */
    public void ShowDSpinner() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminateDrawable(context.getResources()
				.getDrawable(R.drawable.spinner));
		builder.setView(progressBar);
		dlg = builder.create();
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		try {
			dlg.show();
		} catch (Exception e) {}
	}  
	
	/**
	 * Acts only on a dialog that is showing, and ignores any exception while closing it.
	 */
	public static void CloseDSpinner() {
		try {
			if (dlg != null && dlg.isShowing()) {
				dlg.hide();
				dlg.dismiss();
			}
		} catch (Exception e) {}
	}


}
