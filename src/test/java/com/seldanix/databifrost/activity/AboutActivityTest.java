/*
 * Robolectric tests of AboutActivity, started on its own with the peers listed in about.json. The
 * first test checks the version, SCM, ID and UUID texts. It also checks which intents the terms,
 * privacy, website and feedback links start, and it builds a WebViewActivity from the terms intent
 * to confirm the title and the URL it loads. The second test registers a browser and checks that
 * the website link then goes to it.
 */
package com.seldanix.databifrost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.seldanix.databifrost.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private AboutActivity about;

    @Before
    public void setUp() throws Exception {
        // The property must be set before the activity is built, since its texts are filled in
        // during creation.
        System.setProperty("peers", new File(getClass().getResource("/peers/about.json").toURI()).getPath());
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("peers");
    }

    @Test
    public void showsVersionsAndOwnIdAndOpensTheLinksInTheWebView() {
        assertEquals("版本 1.3.1（1760255609）", text(R.id.version));
        assertEquals("SCM 版本 9.8.7-test，构建时间 2024-12-24 08:00:00", text(R.id.scm_info));
        assertEquals("ID：AB0UTSELF001", text(R.id.id));
        assertEquals("UUID：0c1d2e3f-5a6b-4c7d-8e9f-a0b1c2d3e4f5", text(R.id.uuid));
        assertEquals(View.VISIBLE, about.findViewById(R.id.uuid).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_check_for_update).getVisibility()); // "vivo" channel

        about.findViewById(R.id.terms_of_use).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        // The terms link passes a local extra naming a file that exists on disk.
        assertTrue(new File(terms.getStringExtra("local")).isFile()); // the copy shipped in the assets
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        assertEquals("使用条款", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("file://" + terms.getStringExtra("local"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        about.findViewById(R.id.privacy_policy).performClick();
        // The privacy policy link also passes a local copy, named Privacy.html.
        assertEquals("Privacy.html", new File(shadowOf(about).getNextStartedActivity().getStringExtra("local")).getName());
        about.findViewById(R.id.about_official_website).performClick();
        // With no activity registered for https VIEW intents, the website link passes its address
        // as a url extra; the second test covers the case where a browser exists.
        assertEquals("https://www.databifrost.com", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
        about.findViewById(R.id.about_feedback).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        // Feedback always opens inside the app's WebViewActivity and is never handed to a browser.
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("https://www.databifrost.com/feedback", feedback.getStringExtra("url"));
    }

    @Test
    public void aBrowserOpensTheWebsiteWhenThereIsOne() {
        // Registers an activity with a VIEW filter for https in the DEFAULT category, so the
        // package manager can resolve the website intent to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(browser, filter);
        about.findViewById(R.id.about_official_website).performClick();
        // Once a browser resolves, the link starts ACTION_VIEW with the site as its data instead
        // of passing a url extra.
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.databifrost.com"), started.getData());
    }

    private String text(int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
