/*
 * Base for the Robolectric tests. freshProcess resets Other's static fields before each test.
 * start builds MainActivity from the package's launch intent. follow takes the intent the app
 * started last and builds the screen it names, so tests move between screens as the app asks. idle
 * advances the main looper by two seconds so posted work, such as ad callbacks, runs before
 * assertions. The static helpers read one int from the app's open database and fetch rows and
 * texts from lists.
 */
package test.mythology;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher does and follows it from screen to screen. Other keeps its state
 * in static fields that outlive a test, so each test begins as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void freshProcess() {
        Other.menuId = null;
        Other.needInitializeAppodeal = true;
        Other.adsFromSide = false;
        Other.intent_basic = null;
        Other.need_rate = 1;
        Other.stars = 0;
        Other.date_rate = "";
    }

    MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("test.mythology");
        // Fails at once if the manifest's launcher is not MainActivity, so no test runs against a
        // first screen the user would not see.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /** Opens the screen that the app started last, as Android would. */
    <T extends Activity> T follow(Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started intent can be
        // followed or checked only once.
        Intent next = started();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    ListStories openCategory(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.userList);
        // The view passed is the child at that index. It matches the adapter position only while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, row);
        return follow(ListStories.class);
    }

    void tapDrawer(BasicClass screen, int id) {
        screen.navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static int queryInt(String sql) {
        // Reads column 0 of the first row. With no rows, moveToFirst is false and getInt throws,
        // failing the test.
        try (Cursor c = BasicClass.mDb.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    static View row(ListView list, int position) {
        idle();
        // getChildAt counts only the children on screen, so the position is shifted by the first
        // visible one. For example, position 3 with first visible 1 is child 2. idle runs first so
        // layout has finished.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
