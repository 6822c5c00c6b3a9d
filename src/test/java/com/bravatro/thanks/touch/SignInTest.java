package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.server;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.InputAccountInfoActivity;
import com.bravatro.thanks.touch.activity.InputCertificateNumberActivity;
import com.bravatro.thanks.touch.activity.InputPhoneNumberActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.SelectCountryActivity;
import com.bravatro.thanks.touch.activity.ThanksMsgActivity;
import com.bravatro.thanks.touch.activity.WebViewActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2-4: device sign-in, phone verification and account creation, and a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final Random RANDOM = new Random();

    private Context mContext;

    @Before
    public void setUp() {
        server();
        Touch.setTouch(null);
        mContext = RuntimeEnvironment.getApplication();
        while (nextStarted() != null) {
            // drop what earlier tests started
        }
    }

    @Test
    public void freshInstallSignsUpAndReachesCameraWithPushRegistered() {
        ThanksMsgActivity msg = Robolectric.buildActivity(ThanksMsgActivity.class).setup().get();
        assertTrue(((TextView) msg.findViewById(R.id.text_view_landing_msg_prefix)).getText().length() > 0);
        assertNotNull(((ImageView) msg.findViewById(R.id.image_view_bg)).getDrawable());
        idleFor(2000);
        Intent next = awaitStarted(InputPhoneNumberActivity.class);
        assertTrue(ConfigAdapter.getInt(mContext, "device_id") > 0);
        assertNotNull(ConfigAdapter.getString(mContext, "device_authkey"));
        assertTrue(msg.isFinishing());

        String local = "010" + digits(8);
        InputPhoneNumberActivity phone = Robolectric.buildActivity(InputPhoneNumberActivity.class, next).setup().get();
        type((EditText) phone.findViewById(R.id.edit_text_phone_number), local);
        assertTrue(phone.findViewById(R.id.layout_next).performClick());
        next = awaitStarted(InputCertificateNumberActivity.class);
        String number = "82" + local.substring(1);
        assertEquals(number, next.getStringExtra("phone_number"));

        InputCertificateNumberActivity cert = Robolectric.buildActivity(InputCertificateNumberActivity.class, next).setup().get();
        type((EditText) cert.findViewById(R.id.edit_text_certificate_number), server().getVerifyCode(number));
        assertTrue(cert.findViewById(R.id.layout_next).performClick());
        Intent certIntent = next;
        next = awaitStarted(InputAccountInfoActivity.class);
        shadowOf(phone).receiveResult(certIntent, shadowOf(cert).getResultCode(), null);
        assertTrue(phone.isFinishing());

        InputAccountInfoActivity account = Robolectric.buildActivity(InputAccountInfoActivity.class, next).setup().get();
        ((EditText) account.findViewById(R.id.edit_text_name)).setText("Mina " + digits(3));
        account.findViewById(R.id.text_view_gender).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        account.findViewById(R.id.text_view_agreement).performClick();
        assertTrue(account.findViewById(R.id.button_complete).performClick());
        confirm(awaitAlert());
        next = nextStarted();
        assertStarted(CameraActivity.class, next);
        assertEquals(1, Touch.getInstance().getUserInfo().getGender());

        Robolectric.buildActivity(CameraActivity.class, next).setup();
        waitFor("reg_id stored", () -> ConfigAdapter.getString(mContext, "reg_id") != null);
    }

    // ---------------------------------------------------------------- job 2

    @Test
    public void storedKeyOpensCameraMailboxOrAccountInfo() throws Exception {
        JSONObject member = signedUpDevice("Jun");
        storeDevice(member);
        startMessageScreen(null);
        assertStarted(CameraActivity.class, awaitStarted(CameraActivity.class));
        assertEquals("Jun", Touch.getInstance().getUserInfo().getName());

        Touch.setTouch(null);
        startMessageScreen("42");
        Intent mailbox = awaitStarted(MailBoxActivity.class);
        assertEquals("42", mailbox.getStringExtra("landing_message_id"));

        Touch.setTouch(null);
        storeDevice(post("/device/create"));
        startMessageScreen("42");
        awaitStarted(InputAccountInfoActivity.class);
    }

    @Test
    public void refusedKeyRegistersTheDeviceAgain() throws Exception {
        JSONObject device = post("/device/create");
        device.put("device_authkey", "0000");
        storeDevice(device);
        startMessageScreen(null);
        awaitStarted(InputPhoneNumberActivity.class);
        assertNotEquals(device.getInt("device_id"), ConfigAdapter.getInt(mContext, "device_id"));
        assertNotEquals("0000", ConfigAdapter.getString(mContext, "device_authkey"));
    }

    @Test
    public void unreachableServerShowsNetworkAlert() throws Exception {
        String port = System.getProperty("touch.api.port");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("touch.api.port", String.valueOf(socket.getLocalPort()));
        }
        try {
            ThanksMsgActivity msg = startMessageScreen(null);
            AlertDialog alert = awaitAlert();
            assertEquals(mContext.getString(R.string.txt_network_error), shadowOf(alert).getMessage().toString());
            assertEquals(0, ConfigAdapter.getInt(mContext, "device_id"));
            confirm(alert);
            assertTrue(msg.isFinishing());
        } finally {
            System.setProperty("touch.api.port", port);
        }
    }

    // ---------------------------------------------------------------- job 3

    @Test
    public void phoneTakesDigitsOnlyAndThePickedCountryCode() throws Exception {
        storeDevice(post("/device/create"));
        InputPhoneNumberActivity phone = Robolectric.setupActivity(InputPhoneNumberActivity.class);
        EditText field = (EditText) phone.findViewById(R.id.edit_text_phone_number);
        View next = phone.findViewById(R.id.layout_next);
        String local = "090" + digits(7);
        type(field, "0a9-0");
        assertEquals("090", field.getText().toString());
        type(field, local.substring(3, 9));
        assertFalse(next.isEnabled());
        type(field, local.substring(9));
        assertTrue(next.isEnabled());

        assertTrue(phone.findViewById(R.id.text_view_country).performClick());
        Intent pick = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertStarted(SelectCountryActivity.class, pick);
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        ListView list = countries.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(countries.isFinishing());
        shadowOf(phone).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertTrue(((TextView) phone.findViewById(R.id.text_view_country)).getText().toString().contains("+81"));

        next.performClick();
        Intent cert = awaitStarted(InputCertificateNumberActivity.class);
        String number = "81" + local.substring(1);
        assertEquals(number, cert.getStringExtra("phone_number"));
        assertNotNull(server().getVerifyCode(number));
        assertNotNull(cert.getStringExtra("phone_verify_key_id"));
        assertNotNull(cert.getStringExtra("public_key"));
    }

    @Test
    public void wrongCodeShowsServerMessageAndClearsTheField() throws Exception {
        JSONObject device = post("/device/create");
        storeDevice(device);
        InputCertificateNumberActivity cert = certificateScreen(device, "8210" + digits(8));
        EditText field = (EditText) cert.findViewById(R.id.edit_text_certificate_number);
        View next = cert.findViewById(R.id.layout_next);
        String wrong = String.format("%04d", (Integer.parseInt(server().getVerifyCode(cert.getIntent().getStringExtra("phone_number"))) + 1) % 10000);
        type(field, wrong.substring(0, 3));
        assertFalse(next.isEnabled());
        type(field, wrong.substring(3));
        assertTrue(next.isEnabled());
        next.performClick();
        AlertDialog alert = awaitAlert();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("The verification code is not correct"));
        confirm(alert);
        assertEquals("", field.getText().toString());
        assertFalse(next.isEnabled());
        assertFalse(cert.isFinishing());
    }

    @Test
    public void resentCodeSignsAKnownUserInToTheCamera() throws Exception {
        JSONObject member = signedUpDevice("Hana");
        JSONObject device = post("/device/create");
        storeDevice(device);
        String number = member.getString("phone_number");
        InputCertificateNumberActivity cert = certificateScreen(device, number);
        EditText field = (EditText) cert.findViewById(R.id.edit_text_certificate_number);
        field.setText("1234");
        assertTrue(viewWithText(cert, R.string.txt_lbl_resend).performClick());
        assertEquals("", field.getText().toString());
        AlertDialog sent = awaitAlert();
        assertEquals(mContext.getString(R.string.txt_success_to_send_certificate_number), shadowOf(sent).getMessage().toString());
        sent.dismiss();

        type(field, server().getVerifyCode(number));
        cert.findViewById(R.id.layout_next).performClick();
        awaitStarted(CameraActivity.class);
        assertEquals("Hana", Touch.getInstance().getUserInfo().getName());
        assertEquals(Activity.RESULT_OK, shadowOf(cert).getResultCode());
    }

    // ---------------------------------------------------------------- job 4

    @Test
    public void accountInfoCompletesOnlyWhenValidAndSendsBirthdayAndGender() throws Exception {
        storeDevice(post("/device/create"));
        InputAccountInfoActivity account = Robolectric.setupActivity(InputAccountInfoActivity.class);
        View complete = account.findViewById(R.id.button_complete);
        ((EditText) account.findViewById(R.id.edit_text_name)).setText("Duri");
        account.findViewById(R.id.text_view_agreement).performClick();
        assertEquals(View.INVISIBLE, complete.getVisibility());

        account.findViewById(R.id.text_view_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 7);
        confirm(picker);
        assertEquals("1990.5.7", ((TextView) account.findViewById(R.id.text_view_birthday)).getText().toString());

        account.findViewById(R.id.text_view_gender).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(mContext.getString(R.string.txt_male), ((TextView) account.findViewById(R.id.text_view_gender)).getText().toString());
        assertEquals(View.VISIBLE, complete.getVisibility());
        account.findViewById(R.id.text_view_agreement).performClick();
        assertEquals(View.INVISIBLE, complete.getVisibility());
        account.findViewById(R.id.text_view_agreement).performClick();
        assertEquals(View.VISIBLE, complete.getVisibility());

        assertTrue(viewWithText(account, R.string.txt_lbl_view_agreement).performClick());
        assertStarted(WebViewActivity.class, nextStarted());

        complete.performClick();
        confirm(awaitAlert());
        assertStarted(CameraActivity.class, nextStarted());
        UserInfo user = Touch.getInstance().getUserInfo();
        assertEquals("Duri", user.getName());
        assertEquals("1990-05-07", user.getBirthday());
        assertEquals(2, user.getGender());
    }

    // ---------------------------------------------------------------- helpers

    private ThanksMsgActivity startMessageScreen(String landingId) {
        Intent intent = new Intent(mContext, ThanksMsgActivity.class);
        if (landingId != null) {
            intent.putExtra("landing_message_id", landingId);
        }
        ThanksMsgActivity msg = Robolectric.buildActivity(ThanksMsgActivity.class, intent).setup().get();
        idleFor(2000);
        return msg;
    }

    private InputCertificateNumberActivity certificateScreen(JSONObject device, String number) throws Exception {
        JSONObject key = post("/phone/request_verify_code", "device_id", device.getString("device_id"),
                "device_authkey", device.getString("device_authkey"), "phone_number", number);
        Intent intent = new Intent(mContext, InputCertificateNumberActivity.class)
                .putExtra("phone_number", number)
                .putExtra("phone_verify_key_id", key.getString("phone_verify_key_id"))
                .putExtra("public_key", key.getString("public_key"));
        return Robolectric.buildActivity(InputCertificateNumberActivity.class, intent).setup().get();
    }

    private void storeDevice(JSONObject device) throws Exception {
        ConfigAdapter.setInt(mContext, "device_id", device.getInt("device_id"));
        ConfigAdapter.setString(mContext, "device_authkey", device.getString("device_authkey"));
    }

    /** A device whose user signed up through the stand-in's API; adds that user's phone_number. */
    private JSONObject signedUpDevice(String name) throws Exception {
        JSONObject device = post("/device/create");
        String id = device.getString("device_id");
        String key = device.getString("device_authkey");
        String number = "8210" + digits(8);
        JSONObject verify = post("/phone/request_verify_code", "device_id", id, "device_authkey", key, "phone_number", number);
        post("/phone/check_verify_code", "device_id", id, "device_authkey", key, "phone_number", number,
                "phone_verify_key_id", verify.getString("phone_verify_key_id"), "public_key", verify.getString("public_key"),
                "private_key", server().getVerifyCode(number));
        post("/user/update_info", "device_id", id, "device_authkey", key, "name", name, "gender", "1");
        return device.put("phone_number", number);
    }

    private static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server().getPort() + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(reply.toString(), 1, reply.getInt("retCode"));
        return reply.optJSONObject("result");
    }

    private static Intent awaitStarted(Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (started[0] = nextStarted()) != null);
        assertStarted(expected, started[0]);
        return started[0];
    }

    /** The alert the screen shows once its request has finished (its progress dialog is gone). */
    private static AlertDialog awaitAlert() {
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View viewWithText(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types one character at a time, as a keyboard does. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
