/*
 * Shows the liked stories (rows of ListStories with Flag = 1) as a list in which each row can be
 * unliked, removed, copied or shared. onCreate sets the order: getDataFromDB fills four parallel
 * lists, GetSettings loads text size and theme from settings.txt, and CreateListView builds an
 * adapter that reads both. A row click writes the new flag with UpdateFlag, then drops that story
 * from the lists and from the adapter data together. When no story is left, the screen closes. The
 * options menu toggles the theme or opens a text-size dialog, and both are saved back through
 * SetSettings.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class Likes extends BasicClass {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ListStories uses the same layout, which holds userList and the drawer.
        setContentView(R.layout.activity_list_stories);

        initialize();

        // -1 goes where ListStories passes its category id.
        AddMenuItems(navigationView, Other.IDD_LIKES, -1);

        // The data must be loaded before CreateListView, which reads the lists. The settings must
        // be loaded before it too, because every row takes its size and colours from textZoom and
        // isSun.
        getDataFromDB();

        GetSettings();

        CreateListView();
    }

    @Override
    public void onResume() {
        Other.CloseDSpinner();
        // Other.currentIdActivity is shared across screens, and this screen records 2 there.
        Other.currentIdActivity = 2;
        super.onResume();
    }

    /**
     * Returns true, finishes the activity and shows a toast when no liked story remains. Callers
     * return at once, so no row is built and no adapter is refreshed for an empty list.
     */
    private boolean IsLikesEmpty() {
        if (storiesId.size() == 0){
            finish();

            Toast.makeText(getApplicationContext(), getString(R.string.no_likes), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    private void CreateListView() {
        // The guard comes first because storiesImg.get(0) below needs at least one story.
        if (IsLikesEmpty()) return;

        listView = findViewById(R.id.userList);
        // The list's parent is kept so that the theme toggle can recolour the background behind
        // the rows.
        coordinatorLayout = (CoordinatorLayout) listView.getParent();

        List<Map<String, Object>> data = new ArrayList<>();

        // Only the first story decides whether images are resolved: if its image name is empty, no
        // story gets an IMAGE entry.
        boolean img = false;
        if (storiesImg.get(0).length() > 0)
            img = true;

        Map<String, Object> m = null;
        for (int i = 0; i < storiesId.size(); i++) {
            m = new HashMap<>();

            // getIdentifier turns an image name into a drawable id, and returns 0 when no drawable
            // has that name.
            if (img)
                m.put(IMAGE, getResources().getIdentifier(storiesImg.get(i), "drawable", getPackageName()));

            m.put(TITLE, storiesName.get(i));

            // Every row on this screen is liked, so each one gets the star icon.
            m.put(ICON, R.drawable.star);
            data.add(m);
        }

        coordinatorLayout.setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);

        // For a checkable TextView, SimpleAdapter passes a non-Boolean value as text through
        // setViewText. That is why the override below can parse the drawable id back from its
        // string form; for example, R.drawable.star arrives as its number written out.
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
                // The base call binds the title and the icon. The rest restyles the row and
                // attaches the handlers on every bind, so a changed isSun or textZoom shows up
                // after notifyDataSetChanged.
                View view = super.getView(position, convertView, parent);

                Map<String,Object> map = (Map<String,Object>)listView.getAdapter().getItem(position);

                final String txt = map.get(TITLE).toString();

                TextView view_title = view.findViewById(R.id.textview_title);
                view_title.setTextColor(isSun ? Color.BLACK : Color.WHITE);
                view_title.setTextSize(textZoom);

                LinearLayout linearLayout = view.findViewById(R.id.mainLinearLayout);
                linearLayout.setBackgroundColor(isSun ? Color.WHITE : Color.BLACK);

                // Rows are matched to the parallel lists by title, so if two stories share a
                // title, the first one's index is used. The index is captured when the row binds,
                // and every refresh rebinds with fresh indexes.
                final int index = storiesName.indexOf(txt);

                ImageView imageRemove = view.findViewById(R.id.imageView_remove);
                imageRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The database is written first. Then the same index is removed from all
                        // four lists and from data, so positions in data keep matching positions
                        // in the lists.
                        UpdateFlag(-1, storiesId.get(index));
                        storiesFlag.set(index, -1);

                        storiesFlag.remove(index);
                        storiesId.remove(index);
                        storiesName.remove(index);
                        storiesImg.remove(index);

                        data.remove(index);

                        // Removing the last story closes the screen instead of refreshing an empty
                        // list.
                        if (IsLikesEmpty()) return;

                        SimpleAdapter simpleAdapter = (SimpleAdapter) listView.getAdapter();
                        simpleAdapter.notifyDataSetChanged();
                    }
                });

                CheckBox checkBox = view.findViewById(R.id.checkBox_favorite);
                // The box is checked exactly when the stored flag is 1.
                checkBox.setChecked(storiesFlag.get(index) == 1);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;

                        // The click has already toggled the box, so flag is the new state;
                        // unchecking a liked story writes 0.
                        int flag = 0;
                        if (checkBox.isChecked())
                            flag = 1;

                        UpdateFlag(flag, storiesId.get(index));
                        storiesFlag.set(index, flag);

                        // Any click on the checkbox drops the row from this screen, because the
                        // screen lists only stories that were loaded with Flag 1.
                        storiesFlag.remove(index);
                        storiesId.remove(index);
                        storiesName.remove(index);
                        storiesImg.remove(index);

                        data.remove(index);

                        if (IsLikesEmpty()) return;

                        SimpleAdapter simpleAdapter = (SimpleAdapter) listView.getAdapter();
                        simpleAdapter.notifyDataSetChanged();
                    }
                });

                ImageView imgView_copy = view.findViewById(R.id.imageView_copy);
                imgView_copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied text is the row's storiesName entry.
                        ClipData clip = ClipData.newPlainText("copy story", txt);
                        cm.setPrimaryClip(clip);
                        Toast.makeText(Likes.this, "Скопировано", Toast.LENGTH_SHORT).show();
                    }
                });

                ImageView imgView_share = view.findViewById(R.id.imageView_share);
                imgView_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Sends the same text as plain text through the system chooser; the toast
                        // covers the case where no activity can take it.
                        sendIntent.setType("text/plain");

                        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);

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
    }

    /**
     * Rebuilds the four lists from the liked rows. Column 0 is the id, 1 the name, 3 the flag and
     * 4 the image name, and each row adds one entry to every list so that their indexes line up.
     */
    void getDataFromDB()
    {
        storiesId = new ArrayList<>();
        storiesName = new ArrayList<>();
        storiesFlag = new ArrayList<>();
        storiesImg = new ArrayList<>();

        String query = "SELECT * FROM ListStories WHERE Flag = 1;";
        Cursor cursor = mDb.rawQuery(query, null);
        // An empty result leaves the lists empty, which CreateListView turns into closing the
        // screen.
        if (cursor.moveToFirst())
        {
            do
            {
                storiesId.add(cursor.getInt(0));
                storiesName.add(cursor.getString(1));
                storiesFlag.add(cursor.getInt(3));
                storiesImg.add(cursor.getString(4));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    void UpdateFlag(int flag, int id)
    {
        // The statement is built from two ints; for example, flag -1 and id 7 give UPDATE
        // ListStories SET Flag = -1 WHERE _id = 7;
        String query = "UPDATE ListStories SET Flag = " + flag + " WHERE " + "_id = " + id + ";";
        mDb.execSQL(query);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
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
                // Toggling flips isSun and shows the icon for the other theme (the moon while
                // light). It also recolours the background, rebinds the rows so getView repaints
                // them, and saves the settings.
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
        // The bar runs from 0 to 72, but onProgressChanged raises anything below 6 to 6; for
        // example, progress 3 gives text size 6.
        seekbar.setMax(72);
        seekbar.setProgress(textZoom);
        seekbar.setKeyProgressIncrement(1);

        alertDialogBuilder.setTitle(getString(R.string.text_size));

        alertDialogBuilder.setView(seekbar);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Each move refreshes the list at once, while the file is written only when a drag
                // stops.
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
     * Reads settings.txt from app storage: the first line is the text size and the second the
     * theme. Any second line other than true (ignoring case), or none at all, gives the dark
     * theme. A missing file gives 16 and light.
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
                    // A null or non-numeric first line makes Integer.valueOf throw
                    // NumberFormatException, which the handler below catches.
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
     * Overwrites settings.txt in private mode with the size and the theme on two lines, the format
     * GetSettings reads; for example, 16 on the first line and true on the second.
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

        // The first menu item gets the same icon rule as the theme toggle in
        // onOptionsItemSelected: the sun while dark, the moon while light.
        if (!isSun)
            menu.getItem(0).setIcon(R.drawable.sun);
        else
            menu.getItem(0).setIcon(R.drawable.moon);

        this.menu = menu;

        return true;
    }

    CoordinatorLayout coordinatorLayout;

    ListView listView;

    private Menu menu;

    /**
     * Parallel lists: entry i of each list, and entry i of the adapter data, describe the same
     * story.
     */
    private ArrayList<Integer> storiesId;
    private ArrayList<String> storiesName;
    private ArrayList<Integer> storiesFlag;
    private ArrayList<String> storiesImg;

    /**
     * Text size in sp for each row title; the dialog keeps it between 6 and 72.
     */
    private int textZoom;

    /**
     * True for the light theme, which means a white background and black text.
     */
    private boolean isSun;

    /**
     * ListStories uses the same file name, so both screens share one size and one theme.
     */
    private final static String FILE_NAME = "settings.txt";

    /**
     * Keys for the adapter's row maps; only TITLE and ICON are bound to views.
     */
    private static final String IMAGE = "catname";
    private static final String TITLE = "description";
    private static final String ICON = "icon";
}
