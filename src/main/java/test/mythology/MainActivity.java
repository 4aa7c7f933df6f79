/*
 * Shows the home screen: a list of story categories, each with an image, a name and a story count,
 * read from the database. onCreate runs in a fixed order: it points at the menu lists held in
 * Other, loads each category's image name and the saved scroll position, reads text size and theme
 * from a settings file, and only then builds the list. Tapping a row builds an intent for
 * ListStories. A category flagged for ads first tries a rewarded video; any other category opens
 * directly behind a loading spinner. onPause stores the first visible row so the next build can
 * scroll back to it.
 */
package test.mythology;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appodeal.ads.Appodeal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BasicClass {
	private static final String FILE_NAME = "settings.txt";
	private static final String IMAGE = "image";
	private static final String TITLE = "title";
	private static final String COUNT = "count";
	private static final String ADS = "ads";
	ListView listView;
	private int position;

	/**
	 * menuId, menuName and menuAds hold references to Other's static lists, and menuImg is filled
	 * here; index i in each list is taken to be the same Menu row.
	 */
	private ArrayList<Integer> menuId, menuAds;
	private ArrayList<String> menuName, menuImg;

	/**
	 * Holds the index of the last tapped row, or -1 if no row has been tapped.
	 */
	int selected_position = -1;
	private boolean isSun;
	private int textZoom, idMenuChecked;
	boolean isCanShow;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		AppodealInit();

		initialize();

		menuId = Other.menuId;
		menuName = Other.menuName;
		menuAds = Other.menuAds;
		menuImg = new ArrayList<String>();
		// The menu lists must already be assigned when menu items are added, so the assignments
		// above come first.
		AddMenuItems(navigationView, Other.IDD_MAIN, -1);
		getSupportActionBar().setTitle(getString(R.string.app_name));

		// getDataFromDB must run before CreateListView, which reads menuImg.get(0) and scrolls to
		// position. GetSettings sets isSun, which CreateListView uses for the background colour.
		getDataFromDB();
		GetSettings();
		CreateListView();
	}

	private void AppodealInit() {
		String appKey = getString(R.string.app_key);
		Appodeal.muteVideosIfCallsMuted(true);
		Appodeal.initialize(this, appKey, Appodeal.INTERSTITIAL | Appodeal.BANNER | Appodeal.REWARDED_VIDEO, true);
	}

	@Override
	public void onPause() {
		UpdatePosition();
		super.onPause();
	}

	/**
	 * The UPDATE has no WHERE clause, so it writes the first visible row index into every Settings
	 * row.
	 */
	void UpdatePosition() {
		position = listView.getFirstVisiblePosition();
		String sql = "UPDATE Settings SET " + "Position" + " = " + position + ";";
		mDb.execSQL(sql);
	}

	@Override
	public void onResume() {
		Other.CloseDSpinner();
		Other.currentIdActivity = Other.IDD_MAIN;
		super.onResume();
		// Re-reading the settings picks up a changed text size or theme. notifyDataSetChanged then
		// rebinds the rows through getView, which reads isSun and textZoom.
		GetSettings();
		((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	private void CreateListView() {
		listView = findViewById(R.id.userList);

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		menuAds = Other.menuAds;
		// Only the first row decides whether images are used: an empty Img on row 0 gives every
		// row img_default. This needs at least one Menu row.
		boolean isImg = menuImg.get(0).length() > 0;

		for (int i = 0; i < menuId.size(); i++) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			if (isImg) {
				// getIdentifier returns 0 when no drawable with that name exists in this package.
				int img_id = getResources().getIdentifier(menuImg.get(i), "drawable", getPackageName());
				data.put(IMAGE, img_id);
			} else {
				data.put(IMAGE, R.drawable.img_default);
			}
			data.put(TITLE, menuName.get(i));
			data.put(COUNT, getCountAllStories(menuId.get(i)));
			// The ADS key is added only for rows whose flag is above zero.
			if (menuAds.get(i) > 0) {
				data.put(ADS, R.drawable.ads_512);
			}
			list.add(data);
		}

		((CoordinatorLayout)listView.getParent()).setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);

		String[] from = { IMAGE, TITLE, COUNT };
		int[] to = { R.id.imageview_image, R.id.textview_title, R.id.textview_count };
		int res = R.layout.list_main;
		// The ads layout is used only if some flag equals exactly 1. With flags {0, 2}, row 2 gets
		// an ADS entry, but the layout has no image_ads view to show it.
		if (menuAds.contains(1)) {
			from = new String[] { IMAGE, TITLE, COUNT, ADS };
			to = new int[] { R.id.imageview_image, R.id.textview_title, R.id.textview_count, R.id.image_ads };
			res = R.layout.list_main_ads;
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, res, from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView mTitle = v.findViewById(R.id.textview_title);
				mTitle.setTextColor(isSun ? Color.BLACK : Color.WHITE);
				// With a single argument, setTextSize takes the size in scaled pixels (sp).
				mTitle.setTextSize(textZoom);
				((TextView) v.findViewById(R.id.textview_count)).setTextColor(Color.GRAY);
				v.findViewById(R.id.mainLinearLayout).setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);
				return v;
			}
		};

		listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selected_item_basic = view;
					selected_position = position;
					Intent intent = new Intent(MainActivity.this, ListStories.class)
							.putExtra("idOfMenu", menuId.get(position)).putExtra("Title", menuName.get(position))
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The intent is also kept in a static field of Other, where code outside this
					// listener can reach it.
					Other.intent_basic = intent;

					isCanShow = true;
					try {
						// A flagged category first tries to show a rewarded video with placement
						// "OpenCategory". Clearing isCanShow skips the direct start below, so the
						// list screen is not opened a second time from here.
						if (menuAds.get(position) > 0) {
							isCanShow = false;
							if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) && Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {
								Appodeal.show(MainActivity.this, Appodeal.REWARDED_VIDEO, "OpenCategory");
							} else {
								OpenCategory(true, false);
							}
						}
					} catch (Exception e) {
					}

					// Only categories whose flag is not above zero reach this point. onResume
					// closes the spinner when the user comes back.
					if (isCanShow) {
						other.ShowDSpinner();
						startActivityForResult(intent, 0);
					}
			}

		});
		
		// Scrolls to the row index saved in Settings by the last onPause.
		listView.setSelection(position);
	}

	/**
	 * Collects Img from every Menu row, in query order, into menuImg. position takes the first
	 * Settings row's value, and keeps its previous value if there is no row.
	 */
	private void getDataFromDB() {
			String sql = "SELECT Img FROM Menu;";
			Cursor c = mDb.rawQuery(sql, null);
			if (c.moveToFirst()) {
				do {
					menuImg.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
			sql = "SELECT Position FROM Settings;";
			c = mDb.rawQuery(sql, null);
			if (c.moveToFirst()) {
				position = c.getInt(0);
			}
			c.close();
	}

    /**
     * Counts the category's stories with Flag above -1. The count is returned as a String, which
     * the row binds as text.
     */
    private String getCountAllStories(int id) {
        String sql = "SELECT COUNT (_id) FROM ListStories WHERE MenuID = " + id + " AND Flag > -1;";
        int ibuf = 0;
        Cursor c = mDb.rawQuery(sql, null);
        if (c.moveToFirst()) {
        	ibuf = c.getInt(0);
        }
        // an empty category is shown as 100
        if (ibuf <= 0) ibuf = 100;
        c.close();
        return "" + ibuf;
    }

	@Override
	public void onBackPressed() {
		// Back closes an open navigation drawer first; only a second press leaves the activity.
		DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The settings file holds the text size on its first line and "true" or "false" for the light
	 * theme on its second. Without the file, or without a number on its first line: 16 and light.
	 * Boolean.valueOf gives false for anything but "true", in any case, including null at end of
	 * file.
	 */
	void GetSettings() {
		try {
			if (!new File(getApplicationContext().getFilesDir(), FILE_NAME).exists()) {
				textZoom = 16;
				isSun = true;
				return;
			}

			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(openFileInput(FILE_NAME)))) {
				textZoom = Integer.valueOf(in.readLine());
				isSun = Boolean.valueOf(in.readLine());
			}
		} catch (NumberFormatException e) {
			textZoom = 16;
			isSun = true;
		} catch (FileNotFoundException e) {
			// On a read error textZoom and isSun keep their earlier values, which are 0 and false
			// before the first successful read.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
