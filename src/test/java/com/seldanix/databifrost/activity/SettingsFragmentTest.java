/*
 * Launches the main activity, switches its bottom navigation to the settings screen, and taps
 * preference rows by their visible titles to check two things: that each switch flips the value
 * PreferenceHelper returns, and that each entry row starts the expected activity. setUp clears the
 * PreferenceHelper singleton before the activity is built, so every test reads fresh defaults. tap
 * looks the settings fragment up by tag on each call and clicks the first attached row whose title
 * matches. It then idles the looper, so the click's effects land before the next assertion.
 */
package com.seldanix.databifrost.activity;

import static com.seldanix.databifrost.PeersApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldanix.databifrost.PeersApp;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The tall screen matters because tap only sees rows the RecyclerView has attached as children; on
 * a shorter screen the lower rows would not be bound, and tap would throw for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp") // every setting row on screen
public class SettingsFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The app's singleton outlives a test in Robolectric's sandbox: each test starts with a new one.
        PeersApp.clearStatic(PreferenceHelper.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the navigation view is touched.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_nav_view)).setSelectedItemId(R.id.navigation_setting);
        // Flushes the main looper so the fragment change caused by the navigation selection has
        // run; otherwise findFragmentByTag in tap could return null.
        idle();
    }

    @Test
    public void switchesChangeWhatPreferenceHelperReads() {
        // The defaults checked next are three switches on and whole-storage sharing off.
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        assertTrue(prefs.getAutoPreview() && prefs.getAutoPlay() && prefs.getWriteClipBoard() && !prefs.getShareWhole());
        tap("自动预览");
        tap("自动播放");
        tap("写入剪贴板");
        tap("共享整个存储");
        // Each tap toggles its switch once, so after four taps every value read here is the
        // inverse of its default.
        assertFalse(prefs.getAutoPreview() || prefs.getAutoPlay() || prefs.getWriteClipBoard() || !prefs.getShareWhole());
    }

    @Test
    public void entriesOpenAboutAndAuthorizationManagementPerService() {
        tap("关于");
        // getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
        // intent started by its own tap.
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (String service : new String[]{"文件同步", "文件共享", "剪贴板同步"}) {
            tap(service);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(AuthManagementActivity.class.getName(), started.getComponent().getClassName());
            // Each service row passes its own row title to the started activity as the "title"
            // extra.
            assertEquals(service, started.getStringExtra("title"));
        }
    }

    /** Taps the settings row showing that title. */
    private void tap(String title) {
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        RecyclerView rows = settings.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Children without an android.R.id.title view are skipped through the null check.
            TextView t = rows.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && t.getText().toString().equals(title)) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Reached only when no attached row shows the title, so the test fails naming the missing
        // row.
        throw new AssertionError("no row " + title);
    }
}
