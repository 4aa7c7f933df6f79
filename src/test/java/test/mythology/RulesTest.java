/*
 * Covers the rules behind user actions: when the rating prompt may show and how each answer sets
 * NeedRate. It also covers locked categories with no video or opened from a category drawer, an
 * empty category's list, saved scroll positions, missing store or mail apps, and a database kept
 * when no newer one is bundled. Calling Appodeal.initialize with types 0 leaves isLoaded false for
 * every type. prompted calls tryRateApp and reports whether a new dialog is showing.
 */
package test.mythology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.appodeal.ads.Appodeal;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths behind what the app lets a user do. */
public class RulesTest extends AppTestCase {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void ratingPromptNeedsTallyAndADaySinceTheLast() {
        MainActivity main = start();
        Other other = new Other(main, main);
        // With no earlier prompt, 99 is too few, while 100 prompts in the next test. Once the last
        // prompt is more than a day old, 50 is enough and 49 is not.
        Other.stars = 99;
        assertFalse(prompted(other));

        Other.stars = 50;
        // A last prompt one minute less than a day ago blocks the prompt even at 50.
        Other.date_rate = String.valueOf(System.currentTimeMillis() - DAY + 60_000);
        assertFalse(prompted(other));
        // Within a day of the last prompt, story actions add nothing to the tally.
        ListStories greek = openCategory(main, 0);
        row(greek.listView, 0).findViewById(R.id.imageView_copy).performClick();
        assertEquals(50, Other.stars);

        Other.date_rate = String.valueOf(System.currentTimeMillis() - DAY - 60_000);
        Other.stars = 49;
        assertFalse(prompted(other));
        Other.stars = 50;
        assertTrue(prompted(other));
    }

    @Test
    public void ratingPromptLaterKeepsCountingAndNeverStops() {
        MainActivity main = start();
        Other other = new Other(main, main);
        Other.stars = 100;
        assertTrue(prompted(other));
        // Later keeps NeedRate at 1, so with the date cleared and the tally back at 100 the prompt
        // shows again. No sets NeedRate to 0 in Settings and in memory.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, queryInt("SELECT NeedRate FROM Settings"));
        Other.stars = 100;
        Other.date_rate = "";
        assertTrue(prompted(other));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, queryInt("SELECT NeedRate FROM Settings"));
        assertEquals(0, Other.need_rate);
    }

    @Test
    public void lockedCategoryWithoutVideoOpensAndStaysLocked() {
        MainActivity main = start();
        // With no type loaded, tapping the locked row still opens the category, but Menu.Ads stays
        // 1 and so does menuAds at index 2.
        Appodeal.initialize(main, main.getString(R.string.app_key), 0, true);
        ListView list = main.findViewById(R.id.userList);
        list.performItemClick(row(list, 2), 2, 2);
        idle();
        assertEquals("Egyptian myths", follow(ListStories.class).getSupportActionBar().getTitle().toString());
        assertEquals(1, queryInt("SELECT Ads FROM Menu WHERE Id = 3"));
        assertEquals(1, (int) Other.menuAds.get(2));
    }

    @Test
    public void lockedCategoryFromACategoryDrawerOpensUnlocked() {
        MainActivity main = start();
        ListStories greek = openCategory(main, 0);
        // Drawer id 3 on the Greek screen plays the video. Greek finishes, the main screen does
        // not, and the Egyptian category opens unlocked with the eye icon.
        tapDrawer(greek, 3);
        // The screen in front acts on the closed video, not the first one that registered for it.
        assertTrue(greek.isFinishing());
        assertFalse(main.isFinishing());
        assertEquals(0, queryInt("SELECT Ads FROM Menu WHERE Id = 3"));
        ListStories egyptian = follow(ListStories.class);
        assertEquals("Egyptian myths", egyptian.getSupportActionBar().getTitle().toString());
        assertEquals(R.drawable.ic_menu_eye, resId(egyptian.navigationView.getMenu().findItem(3).getIcon()));
    }

    @Test
    public void emptyCategoryShowsStoriesOfUnlockedCategories() {
        ListStories sea = openCategory(start(), 3);
        // The category in row 3 lists as many rows as categories 1 and 2 have stories.
        assertEquals(queryInt("SELECT count(*) FROM ListStories WHERE MenuId IN (1, 2)"), sea.listView.getCount());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void firstVisibleRowsAreKeptForMainAndEachCategory() {
        // A phone's lists are in touch mode, where setSelection puts the row at the top.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = start();
        ListView list = main.findViewById(R.id.userList);
        // At a height of 240dp only a few rows fit, so the selection scrolls. onPause writes the
        // first visible position, 1, to Settings.Position, and a new main screen starts there.
        list.setSelection(1);
        idle();
        main.onPause();
        assertEquals(1, queryInt("SELECT Position FROM Settings"));
        ListView restored = start().findViewById(R.id.userList);
        assertEquals(1, restored.getFirstVisiblePosition());

        ListStories greek = openCategory(main, 0);
        // Each category's position is saved in its own Menu row: Id 1 gets 2 and Id 2 stays 0.
        // Reopening Greek starts at row 2.
        greek.listView.setSelection(2);
        idle();
        greek.onPause();
        assertEquals(2, queryInt("SELECT Position FROM Menu WHERE Id = 1"));
        assertEquals(0, queryInt("SELECT Position FROM Menu WHERE Id = 2"));
        assertEquals(2, openCategory(main, 0).listView.getFirstVisiblePosition());
    }

    @Test
    public void donateWithoutVideoThanksForTrying() {
        MainActivity main = start();
        Appodeal.initialize(main, main.getString(R.string.app_key), 0, true);
        tapDrawer(main, Other.ID_ADS);
        // With no video loaded, Donate shows a different title.
        assertEquals("Thanks for trying", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void withoutStoreOrEmailAppRateOpensTheWebPageAndSupportSaysSo() {
        MainActivity main = start();
        String web = "https://play.google.com/store/apps/details?id=com.example.storyapp";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Only a browser resolves the web link, and checkActivities makes starting any intent that
        // no app handles throw. So rating falls back to the web page, and support shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapDrawer(main, Other.ID_RATE);
        assertEquals(web, started().getDataString());
        tapDrawer(main, Other.ID_EMAIL);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesWithNoLikesCloseWithAToast() {
        tapDrawer(start(), Other.ID_LIKE);
        Likes likes = follow(Likes.class);
        assertEquals(likes.getString(R.string.no_likes), ShadowToast.getTextOfLatestToast());
        assertTrue(likes.isFinishing());
    }

    @Test
    public void mainAndFavoritesFromACategoryScreen() {
        ListStories greek = openCategory(start(), 0);
        tapDrawer(greek, Other.ID_LIKE);
        assertEquals(Likes.class.getName(), started().getComponent().getClassName());
        tapDrawer(greek, Other.ID_HOME);
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing main screen forward instead of a new one, and the
        // category screen finishes.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
        assertTrue(greek.isFinishing());
    }

    @Test
    public void databaseStaysWhenNoNewerVersionIsBundled() throws Exception {
        start();
        BasicClass.mDb.execSQL("UPDATE ListStories SET Story = 'kept' WHERE _id = 1");
        // Called without onUpgrade, updateDataBase leaves the edited text in place.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).updateDataBase();
        assertEquals(1, queryInt("SELECT count(*) FROM ListStories WHERE Story = 'kept'"));
    }

    private static boolean prompted(Other other) {
        // Comparing dialog identity before and after means an older dialog still showing doesn't
        // count as a prompt.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        other.tryRateApp();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after != null && after != before && after.isShowing();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
