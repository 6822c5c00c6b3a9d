/*
 * Exercises the settings area and the screens it opens: the push switch and its stored flag, the
 * version screen's comparison with the server's latest version, the web pages opened from titled
 * menu items, and the country picker on the phone entry screen. Each test resets, signs in or
 * stores a device, builds a screen with Robolectric and acts on its views. It then reads either
 * the next started intent or what the app stored through ConfigAdapter. Server calls finish
 * asynchronously, so outcomes are polled with waitFor rather than checked right after a click.
 * assertPage is the shared step that clicks a menu item and checks the WebViewActivity intent it
 * starts.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.click;
import static com.bravatro.thanks.touch.TestSupport.confirm;
import static com.bravatro.thanks.touch.TestSupport.message;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.pickCountry;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.server;
import static com.bravatro.thanks.touch.TestSupport.signIn;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.text;
import static com.bravatro.thanks.touch.TestSupport.type;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.activity.InputCertificateNumberActivity;
import com.bravatro.thanks.touch.activity.InputPhoneNumberActivity;
import com.bravatro.thanks.touch.activity.LeaveTouchActivity;
import com.bravatro.thanks.touch.activity.SettingActivity;
import com.bravatro.thanks.touch.activity.VersionActivity;
import com.bravatro.thanks.touch.activity.WebViewActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.model.Touch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void settingsShowUserVersionAndPushSwitchAndAnOlderAppGetsTheUpdateLink() {
        Context app = RuntimeEnvironment.getApplication();
        // The installed version is forced to 0.9.8, below the server's 1.0.0, so the version
        // screen should offer an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.8";
        signIn(signUp("Mina", false));

        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("Mina", text(setting, R.id.text_view_current_user));
        assertEquals("0.9.8", text(setting, R.id.text_view_version));
        Switch push = (Switch) setting.findViewById(R.id.switch_alert);
        // Push shows as on before any change is stored.
        assertTrue(push.isChecked());
        push.performClick();
        // The change is stored as "0" only after the server call completes, so it is polled.
        waitFor("use_push stored", () -> "0".equals(ConfigAdapter.getString(app, "use_push")));
        // A newly built settings screen reads the stored flag and shows the switch off.
        assertFalse(((Switch) Robolectric.setupActivity(SettingActivity.class).findViewById(R.id.switch_alert)).isChecked());

        // The version row is the parent of the version text, and clicking it opens the version
        // screen.
        assertTrue(((View) setting.findViewById(R.id.text_view_version).getParent()).performClick());
        Intent next = nextStarted();
        assertStarted(VersionActivity.class, next);
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, next).setup().get();
        TextView update = (TextView) version.findViewById(R.id.button_update);
        // The update button stays disabled until the version check returns.
        waitFor("the version check", update::isEnabled);
        assertEquals("0.9.8", text(version, R.id.text_view_current_version));
        assertEquals("1.0.0", text(version, R.id.text_view_update_version));
        assertEquals(version.getString(R.string.txt_do_update), update.getText().toString());
        assertTrue(update.performClick());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the store page for this package and closes the version screen.
        assertEquals("market://details?id=com.bravatro.thanks.touch", store.getDataString());
        assertTrue(version.isFinishing());
    }

    @Test
    public void theNewestVersionOffersNoUpdate() {
        Context app = RuntimeEnvironment.getApplication();
        // Compared with the server's 1.0.0, version 1.0 counts as current: the button stays
        // disabled and says that the version is the newest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        VersionActivity version = Robolectric.setupActivity(VersionActivity.class);
        // The wait is on the update version text rather than on the button, because the button
        // stays disabled in either case.
        waitFor("the version check", () -> "1.0.0".equals(text(version, R.id.text_view_update_version)));
        TextView update = (TextView) version.findViewById(R.id.button_update);
        assertFalse(update.isEnabled());
        assertEquals(version.getString(R.string.txt_current_version_is_newest), update.getText().toString());
    }

    @Test
    public void aRefusedPushChangeShowsTheServerMessageAndKeepsTheSetting() {
        signIn(signUp("Mina", false));
        // A wrong auth key makes the server refuse the push change.
        Touch.getInstance().setDeviceAuthkey("wrong");
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.switch_alert).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server's own message is shown, and use_push is never written.
        assertEquals("The device is not registered or its auth key is wrong.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(ConfigAdapter.getString(setting, "use_push"));
    }

    @Test
    public void everyPageOpensInTheWebViewUnderItsTitle() {
        Account mina = signUp("Mina", false);
        signIn(mina);
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        // Each menu item opens WebViewActivity under its own title; only the start of each URL is
        // fixed.
        assertPage(setting, R.string.txt_notice_02, "http://notice.app.example/");
        assertPage(setting, R.string.txt_help, "http://tips.app.example/");
        assertPage(setting, R.string.txt_event, "http://event.app.example/");
        // The inquiry pages carry the device's id and auth key in their URL, both from settings
        // and from the leave screen.
        String credentials = "device_id=" + mina.id + "&device_authkey=" + mina.key;
        assertTrue(assertPage(setting, R.string.txt_inquiry, "https://help.app.example/").contains(credentials));

        // The terms, privacy and license links sit on the version screen, not on the settings
        // screen.
        VersionActivity version = Robolectric.setupActivity(VersionActivity.class);
        assertPage(version, R.string.txt_title_temrs, "http://terms.gratitude.example");
        assertPage(version, R.string.txt_title_privacy, "http://privacy.gratitude.example");
        assertPage(version, R.string.txt_open_source_license, "http://gratitude.example/license_android");

        // Leaving opens LeaveTouchActivity, whose own inquiry link also carries the credentials
        // and whose back item closes it.
        click(setting, R.string.txt_lbl_leave);
        Intent next = nextStarted();
        assertStarted(LeaveTouchActivity.class, next);
        LeaveTouchActivity leave = Robolectric.buildActivity(LeaveTouchActivity.class, next).setup().get();
        assertTrue(assertPage(leave, R.string.txt_inquiry, "https://help.service.example/").contains(credentials));
        click(leave, R.string.txt_lbl_back);
        assertTrue(leave.isFinishing());
    }

    @Test
    public void aWebPageShowsItsTitleProgressAndAlerts() {
        signIn(signUp("Mina", false));
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        click(setting, R.string.txt_help);
        Intent next = nextStarted();
        String url = next.getStringExtra(WebViewActivity.KEY_URL);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals(page.getString(R.string.txt_help), text(page, R.id.text_view_navigation_title));
        WebView web = (WebView) page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // The page loads the URL passed in the intent.
        assertEquals(url, shadow.getLastLoadedUrl());

        // Starting a page load shows a progress dialog.
        shadow.getWebViewClient().onPageStarted(web, url, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        boolean[] confirmed = {false};
        // JsResult reports confirm or cancel through this receiver, and the one-element array lets
        // the lambda record the answer.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Handling a JavaScript alert returns true, closes the progress dialog and shows the
        // message in a native alert; confirming that alert confirms the script's result.
        assertTrue(shadow.getWebChromeClient().onJsAlert(web, url, "Saved.", result));
        assertFalse(progress.isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved.", message(alert));
        confirm(alert);
        assertTrue(confirmed[0]);

        // A finished page load closes the progress dialog that was opened for it.
        shadow.getWebViewClient().onPageStarted(web, url, null);
        progress = ShadowDialog.getLatestDialog();
        shadow.getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());
        // Links are taken over: the client returns true and loads the URL in the same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://tips.app.example/faq"));
        assertEquals("http://tips.app.example/faq", shadow.getLastLoadedUrl());
    }

    @Test
    public void aPickedCountryComesBackAndPrefixesTheNumber() {
        storeDevice(signUp(null, false));
        InputPhoneNumberActivity phone = Robolectric.setupActivity(InputPhoneNumberActivity.class);
        // Item 1 of the country list is Japan, shown with its +81 code.
        String japan = pickCountry(phone, 1);
        assertTrue(japan, japan.endsWith("(+81)"));

        // The leading 0 of the local number is dropped and 81 is put in front, giving
        // 819012345678.
        type((EditText) phone.findViewById(R.id.edit_text_phone_number), "09012345678");
        assertTrue(phone.findViewById(R.id.layout_next).performClick());
        ShadowActivity.IntentForResult[] cert = new ShadowActivity.IntentForResult[1];
        // The certificate screen is started for a result only once the server answers, so the poll
        // stores the started intent into the array for the assertions below.
        waitFor("the code request", () -> (cert[0] = shadowOf(phone).getNextStartedActivityForResult()) != null);
        assertStarted(InputCertificateNumberActivity.class, cert[0].intent);
        assertEquals("819012345678", cert[0].intent.getStringExtra("phone_number"));
        // The server holds a code for the prefixed number, which shows that the request went out
        // in that form.
        assertNotNull(server().getVerifyCode("819012345678"));
    }

    /**
     * Clicks the item labelled with titleId and checks that WebViewActivity starts with the same
     * title and a URL beginning with urlStart; the full URL is returned for further checks.
     */
    private static String assertPage(Activity from, int titleId, String urlStart) {
        click(from, titleId);
        Intent next = nextStarted();
        assertStarted(WebViewActivity.class, next);
        assertEquals(from.getString(titleId), next.getStringExtra(WebViewActivity.KEY_NAVIGATION_TITLE));
        String url = next.getStringExtra(WebViewActivity.KEY_URL);
        assertTrue(url, url.startsWith(urlStart));
        return url;
    }
}
