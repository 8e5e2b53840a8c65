package com.valnonix.slim.im.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.valnonix.slim.R;
import com.valnonix.slim.UiTestHost;
import com.valnonix.slim.im.ui.activities.BrowserActivity;
import com.valnonix.slim.im.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The about, privacy and feedback rows of the settings each open the web page screen
 * under the row's name, asking its web view for the vendor's page (which the sandbox's web view
 * does not fetch).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {
    private SignedInApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        app = new SignedInApp();
        SettingsActivity settings = app.openSettings();
        page(settings, R.id.app_settings_about, R.string.app_settings_about, "http://vendor.example/app/about.html");
        page(settings, R.id.app_settings_privacy, R.string.app_settings_privacy, "http://vendor.example/app/privacy.html");
        page(settings, R.id.app_settings_feedback, R.string.app_settings_feedback, "http://vendor.example/app/feedback.html");
    }

    private void page(SettingsActivity settings, int row, int title, String url) throws Exception {
        UiTestHost.find(settings, row).performClick();
        BrowserActivity browser = app.ui.open(UiTestHost.launched(settings));
        assertEquals(settings.getString(title), browser.getTitle());
        WebView page = (WebView) ((ViewGroup) UiTestHost.find(browser, R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
