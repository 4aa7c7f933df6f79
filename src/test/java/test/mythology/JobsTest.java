/*
 * Drives each user-facing feature end to end on the bundled database. It covers the launch screen
 * and drawer, opening and unlocking categories, story actions and the tally they add to
 * Other.stars, and the rating prompt. It also covers reading settings, favorites, search, the
 * drawer extras, back handling with paced interstitials, and the database copy and upgrade. Tests
 * begin with start(), reach other screens through follow, and check rows with queryInt after each
 * action.
 */
package test.mythology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;

/** One test for each thing the app lets a user do, driven as a user drives it. */
public class JobsTest extends AppTestCase {
    @Test
    public void startShowsCategoriesAndDrawer() {
        MainActivity main = start();
        assertEquals("Myths and Legends", main.getSupportActionBar().getTitle().toString());
        ListView list = main.findViewById(R.id.userList);
        // Four categories are listed. Row 2 is the locked one: it has the default image, the ads
        // badge and a count of 3, while row 0 has no badge.
        assertEquals(4, list.getCount());
        View locked = row(list, 2);
        assertEquals("Egyptian myths", text(locked, R.id.textview_title));
        assertEquals("3", text(locked, R.id.textview_count));
        assertEquals(R.drawable.img_default, resId(((ImageView) locked.findViewById(R.id.imageview_image)).getDrawable()));
        assertEquals(R.drawable.ads_512, resId(((ImageView) locked.findViewById(R.id.image_ads)).getDrawable()));
        assertNull(((ImageView) row(list, 0).findViewById(R.id.image_ads)).getDrawable());
        assertEquals("100", text(row(list, 3), R.id.textview_count));

        Menu drawer = main.navigationView.getMenu();
        String[] titles = {"Main", "Favorites", "Search", "Greek myths", "Norse myths", "Egyptian myths",
                "Sea legends", "Share app", "Rate app", "Donate", "Support"};
        // The drawer has the three fixed entries, one item for each category in list order, then
        // the four extras. Item 1 shows the eye icon, and item 3, which opens the Egyptian
        // category, shows the ads icon.
        assertEquals(titles.length, drawer.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], drawer.getItem(i).getTitle().toString());
        }
        assertEquals(R.drawable.ic_menu_eye, resId(drawer.findItem(1).getIcon()));
        assertEquals(R.drawable.ads_512, resId(drawer.findItem(3).getIcon()));
    }

    @Test
    public void categoryListsItsStoriesWithFlagIcons() {
        MainActivity main = start();
        // Before the screen opens, Flag 1 marks story 3 as liked and -1 hides story 4. The Greek
        // list then has three rows, and the third is starred.
        BasicClass.mDb.execSQL("UPDATE ListStories SET Flag = 1 WHERE _id = 3");
        BasicClass.mDb.execSQL("UPDATE ListStories SET Flag = -1 WHERE _id = 4");
        ListStories greek = openCategory(main, 0);
        assertEquals("Greek myths", greek.getSupportActionBar().getTitle().toString());
        assertEquals(3, greek.listView.getCount());
        CheckBox unread = row(greek.listView, 0).findViewById(R.id.checkBox_favorite);
        CheckBox liked = row(greek.listView, 2).findViewById(R.id.checkBox_favorite);
        assertFalse(unread.isChecked());
        assertTrue(liked.isChecked());
        // The checkbox has no text; its state shows only through its button drawable, and the
        // row's map keeps the same drawable under "icon".
        assertEquals("", unread.getText().toString());
        assertEquals(R.drawable.noread, resId(unread.getButtonDrawable()));
        assertEquals(R.drawable.star, resId(liked.getButtonDrawable()));
        assertEquals(R.drawable.noread, ((Map<?, ?>) greek.listView.getItemAtPosition(0)).get("icon"));
        assertEquals(R.drawable.star, ((Map<?, ?>) greek.listView.getItemAtPosition(2)).get("icon"));

        // Drawer id 2 opens the Norse category and finishes the current category screen instead of
        // stacking a second one.
        tapDrawer(greek, 2);
        assertTrue(greek.isFinishing());
        assertEquals("Norse myths", follow(ListStories.class).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void lockedCategoryUnlocksAfterRewardedVideo() {
        MainActivity main = start();
        ListView list = main.findViewById(R.id.userList);
        View locked = row(list, 2);
        // Tapping the locked row shows a rewarded video. Appodeal reports it as finished and posts
        // its close to the main looper, and idle runs that close. After it, the badge is hidden,
        // Menu.Ads for Id 3 is 0, the drawer icon is the eye and the category opens.
        list.performItemClick(locked, 2, 2);
        idle();
        assertEquals(View.INVISIBLE, locked.findViewById(R.id.image_ads).getVisibility());
        assertEquals(0, queryInt("SELECT Ads FROM Menu WHERE Id = 3"));
        assertEquals(R.drawable.ic_menu_eye, resId(main.navigationView.getMenu().findItem(3).getIcon()));
        assertEquals("Egyptian myths", follow(ListStories.class).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void storyActionsUpdateFlagsAndTally() {
        ListStories greek = openCategory(start(), 0);
        View first = row(greek.listView, 0);
        CheckBox like = first.findViewById(R.id.checkBox_favorite);
        // Tally trace from 0: the like and unlike together add 10, copy adds 5 (15), share adds 10
        // (25) and remove adds 1 (26).
        like.performClick();
        assertEquals(1, queryInt("SELECT Flag FROM ListStories WHERE _id = 1"));
        assertEquals(R.drawable.star, resId(like.getButtonDrawable()));
        like.performClick();
        assertEquals(0, queryInt("SELECT Flag FROM ListStories WHERE _id = 1"));
        assertEquals(10, Other.stars);

        first.findViewById(R.id.imageView_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) greek.getSystemService(Context.CLIPBOARD_SERVICE);
        String story = text(first, R.id.textview_title);
        assertEquals(story, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());
        assertEquals(15, Other.stars);

        first.findViewById(R.id.imageView_share).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser, and the wrapped intent carries the story text as
        // EXTRA_TEXT.
        assertEquals(story, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(25, Other.stars);

        first.findViewById(R.id.imageView_remove).performClick();
        assertEquals(-1, queryInt("SELECT Flag FROM ListStories WHERE _id = 1"));
        // Remove writes Flag -1, yet the open list still has three rows afterwards.
        assertEquals(3, greek.listView.getCount());
        assertEquals(26, Other.stars);
    }

    @Test
    public void ratingPromptYesOpensStoreAndStopsPrompts() {
        MainActivity main = start();
        // A tally of 100 lets the prompt show when a category opens, and showing it sets the tally
        // back to 0. Yes opens the store link, writes NeedRate 0 and stores the time of the answer
        // in milliseconds in date_rate.
        Other.stars = 100;
        openCategory(main, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(0, Other.stars);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.storyapp", started().getDataString());
        assertEquals(0, queryInt("SELECT NeedRate FROM Settings"));
        assertTrue(Long.parseLong(Other.date_rate) > 0);
    }

    @Test
    public void readingSettingsAreSavedAndUsedByEveryList() throws Exception {
        // An empty settings file reads as none: size 16, light.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt").createNewFile();
        // With no saved size, rows use 16.
        ListStories greek = openCategory(start(), 0);
        assertEquals(16f, ((TextView) row(greek.listView, 0).findViewById(R.id.textview_title)).getTextSize(), 0.01f);
        // Favorites opens and, with nothing liked, finishes at once.
        tapDrawer(greek, Other.ID_LIKE);
        assertTrue(follow(Likes.class).isFinishing());
        Toolbar toolbar = greek.findViewById(R.id.toolbar);
        // Switching the theme gives the sun icon and a black background.
        toolbar.getMenu().performIdentifierAction(R.id.menu_theme, 0);
        assertEquals(R.drawable.sun, resId(toolbar.getMenu().findItem(R.id.menu_theme).getIcon()));
        assertEquals(Color.BLACK, ((ColorDrawable) greek.coordinatorLayout.getBackground()).getColor());

        toolbar.getMenu().performIdentifierAction(R.id.menu_text, 0);
        SeekBar size = (SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Progress 2 is saved as "6" on the first line of settings.txt, with "false" on the
        // second.
        size.setProgress(2);
        // The file is written on stop-tracking, which setProgress alone does not fire, so the test
        // fires it.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        try (BufferedReader in = new BufferedReader(new FileReader(new File(greek.getFilesDir(), "settings.txt")))) {
            assertEquals("6", in.readLine());
            assertEquals("false", in.readLine());
        }

        // A new main screen reads the saved file and shows white text at size 6.
        TextView title = row(start().findViewById(R.id.userList), 0).findViewById(R.id.textview_title);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(6f, title.getTextSize(), 0.01f);
    }

    @Test
    public void favoritesShowLikedStoriesUntilNoneLeft() {
        MainActivity main = start();
        // Stories 2 and 5 are liked, so favorites shows two rows.
        BasicClass.mDb.execSQL("UPDATE ListStories SET Flag = 1 WHERE _id IN (2, 5)");
        tapDrawer(main, Other.ID_LIKE);
        Likes likes = follow(Likes.class);
        assertEquals(2, likes.listView.getCount());
        View first = row(likes.listView, 0);
        first.findViewById(R.id.imageView_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) likes.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(first, R.id.textview_title), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        first.findViewById(R.id.imageView_share).performClick();
        assertEquals(text(first, R.id.textview_title),
                started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Unliking story 2 drops it from favorites at once, leaving one row. Removing the last one
        // writes Flag -1, and with no likes left the screen shows the toast and finishes.
        first.findViewById(R.id.checkBox_favorite).performClick();
        assertEquals(0, queryInt("SELECT Flag FROM ListStories WHERE _id = 2"));
        assertEquals(1, likes.listView.getCount());
        row(likes.listView, 0).findViewById(R.id.imageView_remove).performClick();
        assertEquals(-1, queryInt("SELECT Flag FROM ListStories WHERE _id = 5"));
        assertEquals(likes.getString(R.string.no_likes), ShadowToast.getTextOfLatestToast());
        assertTrue(likes.isFinishing());
    }

    @Test
    public void searchFiltersAllStoriesIgnoringCase() throws Exception {
        MainActivity main = start();
        tapDrawer(main, Other.ID_SEARCH);
        SearchActivity search = follow(SearchActivity.class);
        ListView results = search.findViewById(R.id.search_list);
        // Ten stories are visible in the bundled data. "SUN" matches three of them, so the match
        // ignores case, and the second result is in Norse myths.
        assertEquals(10, results.getCount());
        EditText query = search.findViewById(R.id.search_text);
        query.setText("SUN");
        awaitCount(results, 3);
        assertEquals("Norse myths", text(row(results, 1), R.id.tvCategory));
        assertTrue(text(row(results, 1), R.id.tvName).contains("Sun"));
        query.setText("");
        awaitCount(results, 10);
    }

    @Test
    public void drawerExtrasShareRateDonateAndSupport() {
        MainActivity main = start();
        tapDrawer(main, Other.ID_SHARE);
        // Share app sends the store link as text through a chooser and adds 10 to the tally.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.anecdotescollection",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(10, Other.stars);

        // With a video loaded, Donate shows a thank-you dialog and starts no screen.
        tapDrawer(main, Other.ID_ADS);
        assertEquals("Thank you!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(started());

        tapDrawer(main, Other.ID_EMAIL);
        Intent email = started();
        // Support starts a SENDTO mail whose subject begins with the app name and whose body
        // includes the app version.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Myths and Legends"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.4"));

        // Rate app opens the store link directly and turns off later prompts both in memory and in
        // Settings.
        tapDrawer(main, Other.ID_RATE);
        assertEquals("market://details?id=com.example.storyapp", started().getDataString());
        assertEquals(0, Other.need_rate);
        assertEquals(0, queryInt("SELECT NeedRate FROM Settings"));

        // A donation from a category screen neither leaves it nor opens a category.
        ListStories greek = openCategory(main, 0);
        tapDrawer(greek, Other.ID_ADS);
        assertFalse(greek.isFinishing());
        assertNull(started());
    }

    @Test
    public void backClosesDrawerThenLeavesWithPacedInterstitial() {
        ListStories greek = openCategory(start(), 0);
        // The loop calls startAd until it returns true, which leaves the exit count at a multiple
        // of 3. The Greek exit is then 1, the second category's exit is 2, and the final call is
        // 3, which returns true.
        while (!Singleton.getInstance().startAd()) {
            // brings the pacing to the start of a round
        }
        DrawerLayout drawer = greek.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back closes the open drawer without finishing. computeScroll and idle let the
        // close finish before the check.
        greek.onBackPressed();
        idle();
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(greek.isFinishing());
        greek.onBackPressed();
        assertTrue(greek.isFinishing());
        // Drops the next queued intent, if there is one, so that follow below reads the intent the
        // category click starts.
        started();
        openCategory(start(), 1).onBackPressed();
        // Two exits asked Singleton, so the third ask is the one that shows the interstitial.
        assertTrue(Singleton.getInstance().startAd());
    }

    @Test
    public void bundledDatabaseIsCopiedAndUpdatedKeepingUserData() throws Exception {
        MainActivity main = start();
        // The bundled database is copied to the app's databases folder as anecdotes.db.
        File installed = main.getDatabasePath("anecdotes.db");
        assertTrue(installed.exists());
        SQLiteDatabase db = BasicClass.mDb;
        // Sets user data (a like, a hidden story, a menu position and the settings row) and
        // changes one story's text, to see which parts the upgrade replaces.
        db.execSQL("UPDATE ListStories SET Flag = 1 WHERE _id = 2");
        db.execSQL("UPDATE ListStories SET Flag = -1 WHERE _id = 6");
        db.execSQL("UPDATE ListStories SET Story = 'old text' WHERE _id = 1");
        db.execSQL("UPDATE Menu SET Position = 2 WHERE Id = 1");
        db.execSQL("UPDATE Settings SET Stars = 40, Position = 3, LastShow = '123'");

        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // After an upgrade from version 1 to 2, updateDataBase replaces the story text from the
        // bundle but keeps flags, menu positions and settings.
        helper.onUpgrade(helper.getReadableDatabase(), 1, 2);
        helper.updateDataBase();

        SQLiteDatabase updated = SQLiteDatabase.openDatabase(installed.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // queryInt reads BasicClass.mDb, so it is pointed at a read-only handle on the updated
        // file.
        BasicClass.mDb = updated;
        assertEquals(0, queryInt("SELECT count(*) FROM ListStories WHERE Story = 'old text'"));
        assertEquals(1, queryInt("SELECT Flag FROM ListStories WHERE _id = 2"));
        assertEquals(-1, queryInt("SELECT Flag FROM ListStories WHERE _id = 6"));
        assertEquals(2, queryInt("SELECT Position FROM Menu WHERE Id = 1"));
        assertEquals(40, queryInt("SELECT Stars FROM Settings"));
        assertEquals(3, queryInt("SELECT Position FROM Settings"));
        assertEquals(123, queryInt("SELECT LastShow FROM Settings"));
        updated.close();
    }

    static void awaitCount(ListView list, int count) throws InterruptedException {
        // Up to 100 rounds of a 20 ms sleep plus idle, since the filter finishes off the main
        // thread. The count is then asserted whether or not it arrived.
        for (int i = 0; i < 100 && list.getCount() != count; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, list.getCount());
    }
}
