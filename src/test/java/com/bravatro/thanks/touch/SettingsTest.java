package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.InputCertificateNumberActivity;
import com.bravatro.thanks.touch.activity.InputPhoneNumberActivity;
import com.bravatro.thanks.touch.activity.LeaveTouchActivity;
import com.bravatro.thanks.touch.activity.SelectCountryActivity;
import com.bravatro.thanks.touch.activity.SettingActivity;
import com.bravatro.thanks.touch.activity.VersionActivity;
import com.bravatro.thanks.touch.activity.WebViewActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.UserParser;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.task.ParseTask;

import java.lang.ref.Reference;
import java.util.function.Consumer;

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

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Touch.setTouch(null);
    }

    @Test
    public void settingsShowUserVersionAndPushSwitchAndAnOlderAppGetsTheUpdateLink() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.8";
        signUp("Mina");

        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("Mina", text(setting, R.id.text_view_current_user));
        assertEquals("0.9.8", text(setting, R.id.text_view_version));
        Switch push = (Switch) setting.findViewById(R.id.switch_alert);
        assertTrue(push.isChecked());
        push.performClick();
        waitFor("use_push stored", () -> "0".equals(ConfigAdapter.getString(app, "use_push")));
        assertFalse(((Switch) Robolectric.setupActivity(SettingActivity.class).findViewById(R.id.switch_alert)).isChecked());

        assertTrue(((View) setting.findViewById(R.id.text_view_version).getParent()).performClick());
        Intent next = nextStarted();
        assertStarted(VersionActivity.class, next);
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, next).setup().get();
        TextView update = (TextView) version.findViewById(R.id.button_update);
        waitFor("the version check", update::isEnabled);
        assertEquals("0.9.8", text(version, R.id.text_view_current_version));
        assertEquals("1.0.0", text(version, R.id.text_view_update_version));
        assertEquals(version.getString(R.string.txt_do_update), update.getText().toString());
        assertTrue(update.performClick());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bravatro.thanks.touch", store.getDataString());
        assertTrue(version.isFinishing());
    }

    @Test
    public void theNewestVersionOffersNoUpdate() {
        server();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        VersionActivity version = Robolectric.setupActivity(VersionActivity.class);
        waitFor("the version check", () -> "1.0.0".equals(text(version, R.id.text_view_update_version)));
        TextView update = (TextView) version.findViewById(R.id.button_update);
        assertFalse(update.isEnabled());
        assertEquals(version.getString(R.string.txt_current_version_is_newest), update.getText().toString());
    }

    @Test
    public void aRefusedPushChangeShowsTheServerMessageAndKeepsTheSetting() {
        signUp("Mina");
        Touch.getInstance().setDeviceAuthkey("wrong");
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.switch_alert).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The device is not registered or its auth key is wrong.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ConfigAdapter.getString(setting, "use_push"));
    }

    @Test
    public void everyPageOpensInTheWebViewUnderItsTitle() {
        Touch touch = signUp("Mina");
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        assertPage(setting, R.string.txt_notice_02, "http://notice.app.example/");
        assertPage(setting, R.string.txt_help, "http://tips.app.example/");
        assertPage(setting, R.string.txt_event, "http://event.app.example/");
        String credentials = "device_id=" + touch.getDeviceId(setting) + "&device_authkey=" + touch.getDeviceAuthkey(setting);
        assertTrue(assertPage(setting, R.string.txt_inquiry, "http://help.app.example/").contains(credentials));

        VersionActivity version = Robolectric.setupActivity(VersionActivity.class);
        assertPage(version, R.string.txt_title_temrs, "http://terms.gratitude.example");
        assertPage(version, R.string.txt_title_privacy, "http://privacy.gratitude.example");
        assertPage(version, R.string.txt_open_source_license, "http://gratitude.example/license_android");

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
        signUp("Mina");
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        click(setting, R.string.txt_help);
        Intent next = nextStarted();
        String url = next.getStringExtra(WebViewActivity.KEY_URL);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals(page.getString(R.string.txt_help), text(page, R.id.text_view_navigation_title));
        WebView web = (WebView) page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageStarted(web, url, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadow.getWebChromeClient().onJsAlert(web, url, "Saved.", result));
        assertFalse(progress.isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);

        shadow.getWebViewClient().onPageStarted(web, url, null);
        progress = ShadowDialog.getLatestDialog();
        shadow.getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://tips.app.example/faq"));
        assertEquals("http://tips.app.example/faq", shadow.getLastLoadedUrl());
    }

    @Test
    public void aPickedCountryComesBackAndPrefixesTheNumber() {
        ApiServer server = server();
        signUp(null);
        InputPhoneNumberActivity phone = Robolectric.setupActivity(InputPhoneNumberActivity.class);
        TextView country = (TextView) phone.findViewById(R.id.text_view_country);
        assertTrue(country.performClick());
        ShadowActivity.IntentForResult forResult = shadowOf(phone).getNextStartedActivityForResult();
        assertStarted(SelectCountryActivity.class, forResult.intent);

        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class, forResult.intent).setup().get();
        ListView list = select.getListView();
        View row = list.getAdapter().getView(1, null, list);
        String japan = ((TextView) row.findViewById(R.id.text_view_country_name)).getText().toString();
        assertTrue(japan, japan.endsWith("(+81)"));
        assertTrue(list.performItemClick(row, 1, list.getAdapter().getItemId(1)));
        assertTrue(select.isFinishing());
        shadowOf(phone).receiveResult(forResult.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(japan, country.getText().toString());

        EditText number = (EditText) phone.findViewById(R.id.edit_text_phone_number);
        for (char digit : "09012345678".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        assertTrue(phone.findViewById(R.id.layout_next).performClick());
        ShadowActivity.IntentForResult[] cert = new ShadowActivity.IntentForResult[1];
        waitFor("the code request", () -> (cert[0] = shadowOf(phone).getNextStartedActivityForResult()) != null);
        assertStarted(InputCertificateNumberActivity.class, cert[0].intent);
        assertEquals("819012345678", cert[0].intent.getStringExtra("phone_number"));
        assertNotNull(server.getVerifyCode("819012345678"));
    }

    /** Signs a device up through the app's parsers, naming its user unless name is null, and keeps it in Touch. */
    static Touch signUp(String name) {
        server();
        Context app = RuntimeEnvironment.getApplication();
        Parsable created = reply(l -> AuthParser.create(app, l, null, "test", "model", 2, 1, "1.0.0", "", "15"));
        Touch touch = Touch.getInstance();
        touch.setDeviceId(app, Integer.parseInt((String) created.getParsedResult("device_id")));
        touch.setDeviceAuthKey(app, (String) created.getParsedResult("device_authkey"));
        if (name != null) {
            Parsable info = reply(l -> UserParser.update_info(app, l, null, touch.getDeviceId(app),
                    touch.getDeviceAuthkey(app), name, "1990-01-01", 1));
            touch.setUserInfo((UserInfo) info.getParsedResult("user_info"));
        }
        return touch;
    }

    static ApiServer server() {
        return TestSupport.server();
    }

    private static Parsable reply(Consumer<ParseTask.ParseListener> request) {
        Parsable[] result = new Parsable[1];
        ParseTask.ParseListener listener = new ParseTask.ParseListener() {
            @Override
            public void onDidFinish(Parsable p) {
                result[0] = p;
            }

            @Override
            public void onUpdated(Object o) {
            }

            @Override
            public void onDidCanceled() {
            }
        };
        request.accept(listener);
        waitFor("the server's reply", () -> result[0] != null);
        Reference.reachabilityFence(listener);
        assertEquals(result[0].getResultMsg(), 1, result[0].getResultCode());
        return result[0];
    }

    /** Clicks the view wired with android:onClick that shows this text. */
    static void click(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(activity.getString(textId), view);
        assertTrue(view.performClick());
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.hasOnClickListeners() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String assertPage(Activity from, int titleId, String urlStart) {
        click(from, titleId);
        Intent next = nextStarted();
        assertStarted(WebViewActivity.class, next);
        assertEquals(from.getString(titleId), next.getStringExtra(WebViewActivity.KEY_NAVIGATION_TITLE));
        String url = next.getStringExtra(WebViewActivity.KEY_URL);
        assertTrue(url, url.startsWith(urlStart));
        return url;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
