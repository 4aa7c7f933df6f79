/*
 * Base screen for activities with a navigation drawer, whose subclasses call AddMenuItems and
 * initialize. AddMenuItems fills the drawer and records which kind of screen this is; initialize
 * wires the toolbar, drawer and listener, opens the database through Other, and uses that record
 * for the title. A drawer tap goes to NavigationItemSelected, which for a category stores the
 * target in the static Other.intent_basic. A locked category, one whose Other.menuAds entry is
 * above 0, first plays a rewarded video. The close callback, registered once per process, then
 * calls OpenCategory on the current screen to clear the lock in the database, in Other's lists and
 * on the drawer icon.
 */
package test.mythology;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.android.material.navigation.NavigationView;

public class BasicClass extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawer;
    /**
     * Screen kind, compared with the Other.IDD_* constants; only AddMenuItems sets it, so it stays
     * 0 until then.
     */
    private int idActivity;
    /**
     * Category id read back from Other.intent_basic by OpenCategory.
     */
    int id_menu;
    /**
     * Lock icon inside the tapped row, faded out before a locked category opens from the main
     * screen.
     */
    View lock_img;
    NavigationView navigationView;
    protected Other other;
    /**
     * Row the user tapped, not assigned here; the close callback looks up the lock icon in it.
     */
    protected View selected_item_basic;
    /**
     * Static, so every screen shares one handle; each initialize call replaces it with the one
     * Other returns.
     */
    protected static SQLiteDatabase mDb = null;
    // The screen last resumed, on which the ad callbacks act.
    private static BasicClass current;
    Toolbar toolbar = null;

    /**
     * Needs the content view set first, since every view here is found by id, and AddMenuItems
     * called first for the title to be set.
     */
    protected void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer button to the drawer, and syncState matches its
        // icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, this.drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawer.addDrawerListener(toggle);
        toggle.syncState();
        this.navigationView = findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        this.other = new Other(this, this);
        mDb = this.other.InitDataBase();
        if (this.idActivity == Other.IDD_MAIN) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        } else if (this.idActivity == Other.IDD_LIKES) {
            getSupportActionBar().setTitle(getString(R.string.favorite));
        }
        // The ad callbacks are registered once per process and act on the screen last resumed, not
        // on the one that registered them.
        if (Other.needInitializeAppodeal) {
            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoLoaded(boolean b) {
                }

                @Override
                public void onRewardedVideoFailedToLoad() {
                }

                @Override
                public void onRewardedVideoShown() {
                }

                @Override
                public void onRewardedVideoShowFailed() {
                }

                @Override
                public void onRewardedVideoFinished(double v, String s) {
                }

                @Override
                public void onRewardedVideoClosed(boolean finished) {
                    // Read when the video closes, so it is the screen in front at that moment.
                    final BasicClass activity = current;
                    // Nothing is opened unless the close callback passes true and a category is
                    // pending; Donate clears it.
                    if (finished && Other.intent_basic != null) {
                        // Off the main screen the category replaces this screen; only the
                        // side-menu path clears the lock.
                        if (Other.currentIdActivity != Other.IDD_MAIN) {
                            if (Other.adsFromSide) {
                                Other.adsFromSide = false;
                                activity.OpenCategory(false, true);
                                return;
                            }
                            // This path opens the category without clearing the lock, since it
                            // skips OpenCategory.
                            activity.other.ShowDSpinner();
                            activity.finish();
                            activity.startActivity(Other.intent_basic);
                        } else if (Other.adsFromSide) {
                            Other.adsFromSide = false;
                            activity.OpenCategory(true, true);
                        } else {
                            // A tap in the main list fades the row's lock icon out first and opens
                            // the category when the fade ends.
                            try {
                                activity.lock_img = activity.selected_item_basic.findViewById(R.id.image_ads);
                                Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.animation_unlock);
                                activity.lock_img.startAnimation(myFadeInAnimation);
                                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // INVISIBLE keeps the icon's layout space while hiding it.
                                        activity.lock_img.setVisibility(View.INVISIBLE);
                                        activity.OpenCategory(true, true);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            } catch (Exception e) {
                                // Any failure here, such as no tapped row, opens the category at
                                // once without the fade.
                                activity.OpenCategory(true, true);
                            }
                        }
                    }
                }

                @Override
                public void onRewardedVideoExpired() {
                }

                @Override
                public void onRewardedVideoClicked() {
                }
            });
            // Cleared so initialize on later screens does not register the callbacks again.
            Other.needInitializeAppodeal = false;
        }
    }

    /**
     * Requires Other.intent_basic with an "idOfMenu" extra; toString then parseInt accepts it
     * whether stored as a number or text. With clearAds and id 7, row 7 gets Ads=0, the matching
     * Other.menuAds entry becomes 0 and the drawer icon turns to the eye. fromMain starts the
     * category for a result with request code 10 and keeps this screen; otherwise this screen
     * finishes first.
     */
    void OpenCategory(boolean fromMain, boolean clearAds) {
        this.id_menu = Integer.parseInt(Other.intent_basic.getExtras().get("idOfMenu").toString());
        this.other.ShowDSpinner();
        if (clearAds) {
            mDb.execSQL("UPDATE Menu SET Ads=0 WHERE Id = " + this.id_menu + ";");
            // indexOf returns -1 for an id missing from Other.menuId, and then set throws.
            Other.menuAds.set(Other.menuId.indexOf(this.id_menu), 0);
            this.navigationView.getMenu().findItem(this.id_menu).setIcon(R.drawable.ic_menu_eye);
        }
        if (fromMain) {
            startActivityForResult(Other.intent_basic, 10);
            return;
        }
        finish();
        startActivity(Other.intent_basic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the once-registered ad callbacks reach whichever screen is now in front.
        current = this;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before leaving the screen.
        if (this.drawer.isDrawerOpen(GravityCompat.START)) {
            this.drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Delegates so subclasses can call the same routing directly.
        return NavigationItemSelected(menuItem);
    }

    /**
     * Appends to the drawer menu without clearing it, so each call adds every item again. Group
     * numbers 0 to 4 split the items into drawer sections. Categories come from Other.menuId,
     * menuName and menuAds, read at the same index: with menuAds [0, 1], the first category gets
     * the eye icon and the second the ad icon.
     */
    protected void AddMenuItems(NavigationView navigationView, int activity, int id_chosen_menu_item) {
        this.idActivity = activity;
        Menu navigationViewMenu = navigationView.getMenu();
        navigationViewMenu.add(0, Other.ID_HOME, 0, getString(R.string.main)).setIcon(R.drawable.ic_menu_home);
        navigationViewMenu.add(0, Other.ID_LIKE, 0, getString(R.string.favorites)).setIcon(R.drawable.star);
        navigationViewMenu.add(1, Other.ID_SEARCH, 0, getString(R.string.search)).setIcon(R.drawable.ic_menu_search);
        for (int i = 0; i < Other.menuId.size(); i++) {
            navigationViewMenu.add(2, Other.menuId.get(i), 0, Other.menuName.get(i)).setIcon(Other.menuAds.get(i) == 0 ? R.drawable.ic_menu_eye : R.drawable.ads_512);
        }
        navigationViewMenu.add(3, Other.ID_SHARE, 0, getString(R.string.share_app)).setIcon(R.drawable.ic_menu_share);
        navigationViewMenu.add(4, Other.ID_RATE, 0, getString(R.string.rate_app)).setIcon(R.drawable.ic_menu_rate);
        navigationViewMenu.add(4, Other.ID_ADS, 0, getString(R.string.donate)).setIcon(R.drawable.ads_512);
        // This overload takes a string resource id as the title rather than text.
        navigationViewMenu.add(4, Other.ID_EMAIL, 0, R.string.support).setIcon(R.drawable.ic_menu_mail);
        // For a category screen, id_chosen_menu_item must be one of the ids added above, since
        // findItem returns null otherwise.
        if (activity == Other.IDD_MAIN) {
            navigationViewMenu.findItem(Other.ID_HOME).setChecked(true);
        } else if (activity == Other.IDD_LISTSTORIES) {
            navigationViewMenu.findItem(id_chosen_menu_item).setChecked(true);
        } else if (activity == Other.IDD_LIKES) {
            navigationViewMenu.findItem(Other.ID_LIKE).setChecked(true);
        }
    }

    /**
     * Closes the drawer before acting and returns true in every case so the tapped item is shown
     * selected.
     */
    public boolean NavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        switch (id) {
            case Other.ID_HOME:
                // Home does nothing on the main screen itself.
                if (this.idActivity != Other.IDD_MAIN) {
                    this.other.ShowDSpinner();
                    // finishAffinity exists from API 16 and then clears the rest of the task.
                    startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }
                }
                break;
            case Other.ID_LIKE:
                this.other.ShowDSpinner();
                // Other.ShowDSpinner runs for all three screen kinds; only the favorites screen
                // closes it again at once, since it starts nothing.
                if (this.idActivity == Other.IDD_MAIN) {
                    // On the favorites screen itself, only the spinner is closed.
                    startActivity(new Intent(this, Likes.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                if (this.idActivity == Other.IDD_LISTSTORIES) {
                    startActivityForResult(new Intent(this, Likes.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 10);
                }
                if (this.idActivity == Other.IDD_LIKES) {
                    Other.CloseDSpinner();
                }
                break;
            case Other.ID_SHARE:
                this.other.ShowDSpinner();
                // The shared text is the store link string followed by this app's id.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.google_play) + BuildConfig.APPLICATION_ID);
                try {
                    // A missing chooser target is ignored, so the stars below are still added.
                    startActivity(Intent.createChooser(shareIntent, ""));
                } catch (ActivityNotFoundException e) {
                }
                // Sharing the app rewards the user with extra stars
                if (Other.need_rate == 1) {
                    // With need_rate at 1, an empty date_rate adds 10 stars, as does a later date
                    // when dateDiff returns true: stars 5 become 15.
                    if (Other.date_rate.length() == 0) {
                        Other.stars += 10;
                    } else if (Other.date_rate.length() > 0 && Other.dateDiff()) {
                        Other.stars += 10;
                    }
                }
                break;
            case Other.ID_SEARCH:
                this.other.ShowDSpinner();
                // Off the main screen search replaces this screen; on the main screen it is
                // started for a result and the main screen stays.
                if (this.idActivity != Other.IDD_MAIN) {
                    finish();
                    startActivity(new Intent(this, SearchActivity.class));
                } else {
                    startActivityForResult(new Intent(this, SearchActivity.class), 10);
                }
                break;
            case Other.ID_RATE:
                this.other.rateApp();
                break;
            case Other.ID_EMAIL:
                sendEmail();
                break;
            case Other.ID_ADS:
                // intent_basic is cleared so the video's close callback opens no category. The
                // thanks dialog is shown right after the show call, not when the video ends.
                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    Other.intent_basic = null;
                    Appodeal.show(this, Appodeal.REWARDED_VIDEO, "HelpProject");
                    ShowDialogWithText(getResources().getString(R.string.thanks), R.layout.rewarded_text_success);
                } else {
                    ShowDialogWithText(getResources().getString(R.string.thanks_for_trying), R.layout.rewarded_text_loose);
                }
                break;
            default:
                // Any id not matched above is a category id from Other.menuId.
                Other.intent_basic = new Intent(this, ListStories.class);
                Other.intent_basic.putExtra("idOfMenu", id).putExtra("Title", menuItem.getTitle()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                boolean hasAds = false;
                try {
                    // An id not in Other.menuId makes indexOf return -1, get throws and the catch
                    // leaves the category unlocked.
                    if (Other.menuAds.get(Other.menuId.indexOf(id)) > 0) {
                        Other.adsFromSide = true;
                        hasAds = true;
                    }
                } catch (Exception e) {
                }
                if (hasAds) {
                    // A locked category opens after the rewarded video is watched
                    try {
                        // When a video can play, the close callback opens the category; otherwise
                        // it opens at once with its lock kept (clearAds false).
                        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) && Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {
                            Appodeal.show(this, Appodeal.REWARDED_VIDEO, "OpenCategory");
                        } else {
                            Other.CloseDSpinner();
                            Other.adsFromSide = false;
                            OpenCategory(this.idActivity == Other.IDD_MAIN, false);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    this.other.ShowDSpinner();
                    // From the main screen the category is started for a result and the main
                    // screen stays; elsewhere it replaces this screen.
                    if (this.idActivity == Other.IDD_MAIN) {
                        startActivityForResult(Other.intent_basic, 0);
                    } else {
                        finish();
                        startActivity(Other.intent_basic);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Builds a dialog from the given layout and title with one OK button that only dismisses it.
     */
    void ShowDialogWithText(String title, int id_layot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated without a parent, since the builder places the view itself.
        View v = getLayoutInflater().inflate(id_layot, null);
        builder.setView(v);
        builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void sendEmail() {
        // ACTION_SENDTO with a bare "mailto:" limits the choice to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " (" + BuildConfig.APPLICATION_ID + ")");
        // The body ends with app version, Android release and device name for support replies.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n----- Please don't delete -----\nApp version: " + BuildConfig.VERSION_NAME + "\nAndroid version: " + Build.VERSION.RELEASE + "\nModel: " + getDeviceName());
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // Without an email app, a short toast is shown instead.
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A model that already starts with the maker, ignoring case, is used alone: maker "abc" and
     * model "abc 5" give "Abc 5", while model "Z9" gives "Abc Z9".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Null or empty gives ""; a string starting in upper case comes back unchanged; otherwise only
     * the first character is upper-cased, as "abc" to "Abc".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }
}
