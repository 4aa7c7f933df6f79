/*
 * Lists the stories of one menu category, whose id and title arrive as intent extras, and lets
 * each row be hidden, marked, copied or shared. getDataFromDB loads the category's visible stories
 * (Flag > -1) into four parallel lists along with the saved scroll position. GetSettings then
 * loads text size and theme, and CreateListView builds the adapter and scrolls back. Row actions
 * write flags through UpdateFlag and add points through setRate, and onPause stores the first
 * visible row for the next visit. onResume makes room for a loaded bottom banner, and leaving may
 * show an interstitial ad.
 */
package test.mythology;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appodeal.ads.Appodeal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListStories extends BasicClass {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_stories);

        initialize();

        // getExtras must not be null. idOfMenu selects the category and is also the Menu row that
        // holds the saved scroll position; -1 turns off that saving.
        idMenu = getIntent().getExtras().getInt("idOfMenu");
        titleCategory = getIntent().getExtras().getString("Title");

        AddMenuItems(navigationView, Other.IDD_LISTSTORIES, idMenu);

        getSupportActionBar().setTitle(titleCategory);

        // The order matters: the lists and position come first, the settings next, then the list
        // view, which uses both.
        getDataFromDB();

        GetSettings();

        CreateListView();
    }

    private void CreateListView() {
        listView = findViewById(R.id.userList);
        coordinatorLayout = (CoordinatorLayout) listView.getParent();

        List<Map<String, Object>> data = new ArrayList<>();

        boolean img = false;
        // Only the first story's image name decides whether any row resolves an image.
        if (storiesImg.get(0).length() > 0)
            img = true;

        Map<String, Object> m = null;
        for (int i = 0; i < storiesId.size(); i++) {
            m = new HashMap<>();

            if (img)
                m.put(IMAGE, getResources().getIdentifier(storiesImg.get(i), "drawable", getPackageName()));

            m.put(TITLE, storiesName.get(i));

            // Flag 0 shows the noread icon, and any other loaded value shows the star.
            if (storiesFlag.get(i) == 0) m.put(ICON, R.drawable.noread);
            else m.put(ICON, R.drawable.star);

            data.add(m);
        }

        coordinatorLayout.setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.list_item_no_img,
                new String[]{TITLE, ICON}, new int[]{R.id.textview_title, R.id.checkBox_favorite}){
            @Override
            public void setViewText(TextView v, String text) {
                // The CheckBox is bound to ICON, a drawable id, which it shows as its button.
                if (v instanceof CheckBox) ((CheckBox) v).setButtonDrawable(Integer.parseInt(text));
                else super.setViewText(v, text);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                Map<String,Object> map = (Map<String,Object>)listView.getAdapter().getItem(position);

                final String txt = map.get(TITLE).toString();

                TextView view_title = view.findViewById(R.id.textview_title);
                view_title.setTextColor(isSun ? Color.BLACK : Color.WHITE);
                view_title.setTextSize(textZoom);

                LinearLayout linearLayout = view.findViewById(R.id.mainLinearLayout);
                linearLayout.setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);

                // The lists are matched by title, so with duplicate titles the first story's index
                // is used. The index is captured when the row binds and renewed on each refresh.
                final int index = storiesName.indexOf(txt);

                ImageView imageRemove = view.findViewById(R.id.imageView_remove);
                imageRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hiding adds 1 point, then stores Flag -1, which keeps the story out of
                        // later loads because getDataFromDB asks only for Flag > -1.
                        setRate(1);

                        UpdateFlag(-1, storiesId.get(index));
                        storiesFlag.set(index, -1);

                        // All four lists and data lose the same index, so they stay aligned. Here
                        // the screen stays open even when this empties the list.
                        storiesFlag.remove(index);
                        storiesId.remove(index);
                        storiesName.remove(index);
                        storiesImg.remove(index);

                        data.remove(index);

                        SimpleAdapter simpleAdapter = (SimpleAdapter) listView.getAdapter();
                        simpleAdapter.notifyDataSetChanged();
                    }
                });

                CheckBox checkBox = view.findViewById(R.id.checkBox_favorite);
                checkBox.setChecked(storiesFlag.get(index) == 1);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plays the click animation on the tapped view before acting.
                        v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                        CheckBox checkBox = (CheckBox) v;

                        int flag = 0;
                        if (checkBox.isChecked())
                            flag = 1;

                        // The row stays on this screen. Its flag, its map icon and its button
                        // drawable change in place, so a later rebind through setViewText shows
                        // the same icon.
                        UpdateFlag(flag, storiesId.get(index));
                        storiesFlag.set(index, flag);
                        // The icon follows the new flag, as CreateListView chose it.
                        map.put(ICON, flag == 0 ? R.drawable.noread : R.drawable.star);
                        checkBox.setButtonDrawable((Integer) map.get(ICON));

                        // Marking adds 10 points, while unmarking adds 0.
                        setRate(10 * flag);
                    }
                });

                ImageView imgView_copy = view.findViewById(R.id.imageView_copy);
                imgView_copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                        // Copying adds 5 points before the title goes to the clipboard.
                        setRate(5);

                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("copy story", txt);
                        cm.setPrimaryClip(clip);
                        Toast.makeText(ListStories.this, "Скопировано", Toast.LENGTH_SHORT).show();
                    }
                });

                ImageView imgView_share = view.findViewById(R.id.imageView_share);
                imgView_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");

                        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);


                        // Sharing adds 10 points before the chooser opens, whether or not an
                        // activity then handles it.
                        setRate(10);

                        try {
                            startActivity(Intent.createChooser(sendIntent, ""));

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), "Some error", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                return view;
            }
        };


        listView.setAdapter(simpleAdapter);
        // Scrolls to the row saved for this category, or to row 0 when no position was read.
        listView.setSelection(position);
    }

    /**
     * Adds sum_stars to the shared Other.stars only when Other.need_rate is 1 and either no
     * date_rate is stored yet or Other.dateDiff() returns true. In every other case the points are
     * not counted.
     */
    private void setRate(int sum_stars) {
        if (Other.need_rate == 1) {
            if (Other.date_rate.length() == 0)
                Other.stars += sum_stars;
            else if (Other.date_rate.length() > 0 && Other.dateDiff())
                Other.stars += sum_stars;
        }
    }

    @Override
    public void onPause() {
        // The position is saved before pausing, so reopening the category returns to the same row.
        UpdatePosition();
        super.onPause();
    }

    void UpdatePosition() {
        // With idMenu -1 there is no Menu row to hold a position.
        if (idMenu == -1)
            return;

        position = listView.getFirstVisiblePosition();

        // The database handle is fetched again through other.InitDataBase before this write.
        mDb = other.InitDataBase();

        // For example, first visible row 12 in category 3 runs UPDATE Menu SET Position = 12 WHERE
        // Id = 3;
        String query = "UPDATE Menu SET Position = " + position + " WHERE Id = " + idMenu + ";";
        mDb.execSQL(query);
    }

    @Override
    public void onResume() {
        // Resolves the theme's action bar height in pixels, or 0 if the attribute is absent. When
        // a bottom banner is loaded, that height becomes bottom padding so the last rows can
        // scroll above the banner.
        TypedValue tv = new TypedValue();
        int actionBarHeight;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        else
            actionBarHeight = 0;

        if (Appodeal.isLoaded(Appodeal.BANNER_BOTTOM)) {
            listView.setPadding(0, 0, 0, actionBarHeight);
            Appodeal.show(this, Appodeal.BANNER_BOTTOM);
        }

        Other.currentIdActivity = Other.IDD_LISTSTORIES;
        Other.CloseDSpinner();
        super.onResume();

        // The rate check runs only after super.onResume, once the screen is resumed.
        other.tryRateApp();
    }

    void getDataFromDB()
    {
        storiesId = new ArrayList<>();
        storiesName = new ArrayList<>();
        storiesFlag = new ArrayList<>();
        storiesImg = new ArrayList<>();

        // Stories with Flag -1 are hidden and left out.
        String query = "SELECT * FROM ListStories WHERE MenuId = " + idMenu + " AND Flag > -1;";
        Cursor cursor = mDb.rawQuery(query, null);
        // If the category has no visible stories, this falls back to up to 100 random visible
        // stories from menus whose Ads is 0. The first cursor is closed before it is replaced, and
        // the fallback too may return nothing.
        if (!cursor.moveToFirst()) {
            query = "SELECT * FROM ListStories list INNER JOIN Menu menu " +
                    "WHERE list.MenuId=menu.Id AND menu.Ads=0 AND Flag > -1 ORDER BY random() LIMIT 100;";
            cursor.close();
            cursor = mDb.rawQuery(query, null);
        }

        if (cursor.moveToFirst())
        {
            do
            {
                // Columns 0 (id), 1 (name), 3 (flag) and 4 (image name) come from ListStories. In
                // the join, the Menu columns follow after these, so the same indexes work for both
                // queries.
                storiesId.add(cursor.getInt(0));
                storiesName.add(cursor.getString(1));
                storiesFlag.add(cursor.getInt(3));
                storiesImg.add(cursor.getString(4));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // The saved position is read only for a real category; otherwise position keeps its
        // current value.
        if (idMenu == -1)
            return;

        query = "SELECT Position FROM Menu WHERE Id = " + idMenu + ";";
        cursor = mDb.rawQuery(query, null);

        // If there is no Menu row for this id, position is left unchanged.
        if (cursor.moveToFirst())
            position = cursor.getInt(0);
        cursor.close();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            // On leaving, an interstitial is shown only when Singleton.getInstance().startAd() is
            // true and an interstitial is loaded. Closing the drawer never shows one.
            if (Singleton.getInstance().startAd() && Appodeal.isLoaded(Appodeal.INTERSTITIAL))
                Appodeal.show(this, Appodeal.INTERSTITIAL);

            super.onBackPressed();
        }
    }

    void UpdateFlag(int flag, int id)
    {
        // The database handle is fetched again before each flag write.
        mDb = other.InitDataBase();
        String query = "UPDATE ListStories SET Flag = " + flag + " WHERE " + "_id = " + id + ";";
        mDb.execSQL(query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_text:
                ShowDialogTextSize();
                break;
            case R.id.menu_theme:
                // Toggling flips isSun and shows the icon for the other theme. It also recolours
                // the background, rebinds the rows so getView repaints them, and saves the
                // settings.
                isSun = !isSun;
                if (isSun)
                    item.setIcon(R.drawable.moon);
                else
                    item.setIcon(R.drawable.sun);

                coordinatorLayout.setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);

                SimpleAdapter simpleAdapter = (SimpleAdapter) listView.getAdapter();
                simpleAdapter.notifyDataSetChanged();

                SetSettings();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    void ShowDialogTextSize(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        SeekBar seekbar = new SeekBar(this);
        // The bar runs from 0 to 72, and onProgressChanged lifts values below 6 to 6; for example,
        // 2 becomes 6.
        seekbar.setMax(72);
        seekbar.setProgress(textZoom);
        seekbar.setKeyProgressIncrement(1);

        alertDialogBuilder.setTitle(getString(R.string.text_size));

        alertDialogBuilder.setView(seekbar);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Each move refreshes the rows at once.
                textZoom = i;
                if (textZoom < 6) textZoom = 6;

                SimpleAdapter simpleAdapter = (SimpleAdapter) listView.getAdapter();
                simpleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The file is written when a drag ends, not on every step.
                SetSettings();
            }
        });

        // задаем кнопку "OK" и обработчик нажатия на кнопку
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            // обработчик нажатия

            public void onClick(DialogInterface dialog, int which) {

                // OK only closes the dialog, because the size was already applied while moving the
                // bar.
                dialog.dismiss();
            }
        });
        // запускаем диалог с заданными параметрами
        alertDialogBuilder.show();
    }

    /**
     * Reads text size and theme from the first two lines of settings.txt. A missing file gives 16
     * and light, and a non-numeric first line falls to the same defaults through
     * NumberFormatException.
     */
    void GetSettings() {
        try {
            File dir = getApplicationContext().getFilesDir();
            File file = new File(dir, FILE_NAME);

            if (!(file.exists())) {
                textZoom = 16;
                isSun = true;
            } else {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(FILE_NAME)))) {
                    textZoom = Integer.valueOf(reader.readLine());
                    isSun = Boolean.valueOf(reader.readLine());
                }
            }

        } catch (NumberFormatException e) {
            // An empty or broken file reads as none.
            textZoom = 16;
            isSun = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the size and the theme on two lines, replacing the file; this is the format
     * GetSettings expects.
     */
    void SetSettings(){
        try {
            BufferedWriter writter = new BufferedWriter(new OutputStreamWriter(
                    openFileOutput(FILE_NAME, MODE_PRIVATE)));

            writter.write(textZoom + "\n" + isSun);

            writter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_under_story, menu);

        // The first menu item shows the sun while dark and the moon while light, the same rule the
        // theme toggle uses.
        if (!isSun)
            menu.getItem(0).setIcon(R.drawable.sun);
        else
            menu.getItem(0).setIcon(R.drawable.moon);

        this.menu = menu;

        return true;
    }

    CoordinatorLayout coordinatorLayout;

    ListView listView;

    /**
     * The category id from the intent, with -1 meaning none. It also keys the Menu row where the
     * scroll position is stored.
     */
    private int idMenu;
    /**
     * The first visible row: loaded from Menu.Position, restored by setSelection and updated in
     * onPause.
     */
    private int position;

    private Menu menu;

    /**
     * Parallel lists: entry i of each list, and entry i of the adapter data, describe the same
     * story.
     */
    private ArrayList<Integer> storiesId;
    private ArrayList<String> storiesName;
    private ArrayList<Integer> storiesFlag;
    private ArrayList<String> storiesImg;

    private int textZoom;
    private boolean isSun;

    private String titleCategory;

    /**
     * Likes uses the same file name, so both screens share one size and one theme.
     */
    private final static String FILE_NAME = "settings.txt";

    private static final String IMAGE = "catname";
    private static final String TITLE = "description";
    private static final String ICON = "icon";
}
