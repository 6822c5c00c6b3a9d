/*
 * Follows a device from first launch to the camera. ThanksMsgActivity registers the device or
 * checks its stored key, InputPhoneNumberActivity requests a code for the prefixed number,
 * InputCertificateNumberActivity verifies the code, and InputAccountInfoActivity creates the
 * account. Each screen is built from the intent the previous one started, because Robolectric only
 * records started activities, and results are passed back by hand with receiveResult. The device
 * id and auth key are kept through ConfigAdapter and the signed-in user in the Touch singleton,
 * which tests clear with Touch.setTouch(null) between launches. Server calls finish
 * asynchronously, so awaitStarted, awaitAlert and waitFor poll for their outcome.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitAlert;
import static com.bravatro.thanks.touch.TestSupport.awaitStarted;
import static com.bravatro.thanks.touch.TestSupport.call;
import static com.bravatro.thanks.touch.TestSupport.click;
import static com.bravatro.thanks.touch.TestSupport.confirm;
import static com.bravatro.thanks.touch.TestSupport.digits;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.message;
import static com.bravatro.thanks.touch.TestSupport.newLocalNumber;
import static com.bravatro.thanks.touch.TestSupport.newNumber;
import static com.bravatro.thanks.touch.TestSupport.newPhone;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.pickCountry;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.server;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.type;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static com.bravatro.thanks.touch.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.InputAccountInfoActivity;
import com.bravatro.thanks.touch.activity.InputCertificateNumberActivity;
import com.bravatro.thanks.touch.activity.InputPhoneNumberActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.ThanksMsgActivity;
import com.bravatro.thanks.touch.activity.WebViewActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2-4: device sign-in, phone verification and account creation, and a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Context mContext;

    @Before
    public void setUp() {
        reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshInstallSignsUpAndReachesCameraWithPushRegistered() {
        // The landing screen shows its message and background at once, and it moves on only after
        // its 2 s of idle time.
        ThanksMsgActivity msg = Robolectric.buildActivity(ThanksMsgActivity.class).setup().get();
        assertTrue(((TextView) msg.findViewById(R.id.text_view_landing_msg_prefix)).getText().length() > 0);
        assertNotNull(((ImageView) msg.findViewById(R.id.image_view_bg)).getDrawable());
        idleFor(2000);
        Intent next = awaitStarted(InputPhoneNumberActivity.class);
        // By then the device has registered and its id and key are stored.
        assertTrue(ConfigAdapter.getInt(mContext, "device_id") > 0);
        assertNotNull(ConfigAdapter.getString(mContext, "device_authkey"));
        assertTrue(msg.isFinishing());

        String local = newLocalNumber();
        InputPhoneNumberActivity phone = Robolectric.buildActivity(InputPhoneNumberActivity.class, next).setup().get();
        type((EditText) phone.findViewById(R.id.edit_text_phone_number), local);
        assertTrue(phone.findViewById(R.id.layout_next).performClick());
        next = awaitStarted(InputCertificateNumberActivity.class);
        // Without a picked country the prefix is 82 and the local number loses its leading 0, so
        // 01012345678 would be sent as 821012345678.
        String number = "82" + local.substring(1);
        assertEquals(number, next.getStringExtra("phone_number"));

        InputCertificateNumberActivity cert = Robolectric.buildActivity(InputCertificateNumberActivity.class, next).setup().get();
        // The code is read back from the test server for the number it was sent to.
        type((EditText) cert.findViewById(R.id.edit_text_certificate_number), server().getVerifyCode(number));
        assertTrue(cert.findViewById(R.id.layout_next).performClick());
        Intent certIntent = next;
        next = awaitStarted(InputAccountInfoActivity.class);
        // The certificate screen's result is delivered to the phone screen by hand, and receiving
        // it finishes the phone screen.
        shadowOf(phone).receiveResult(certIntent, shadowOf(cert).getResultCode(), null);
        assertTrue(phone.isFinishing());

        InputAccountInfoActivity account = Robolectric.buildActivity(InputAccountInfoActivity.class, next).setup().get();
        ((EditText) account.findViewById(R.id.edit_text_name)).setText("Mina " + digits(3));
        account.findViewById(R.id.text_view_gender).performClick();
        // Gender item 1 is stored as gender 1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        account.findViewById(R.id.text_view_agreement).performClick();
        assertTrue(account.findViewById(R.id.button_complete).performClick());
        // Creating the account shows a welcome alert, and confirming it opens the camera.
        confirm(awaitAlert("the welcome"));
        next = nextStarted();
        assertStarted(CameraActivity.class, next);
        assertEquals(1, Touch.getInstance().getUserInfo().getGender());

        Robolectric.buildActivity(CameraActivity.class, next).setup();
        // Opening the camera registers for push, and the registration id is stored asynchronously.
        waitFor("reg_id stored", () -> ConfigAdapter.getString(mContext, "reg_id") != null);
    }

    // ---------------------------------------------------------------- job 2

    @Test
    public void storedKeyOpensCameraMailboxOrAccountInfo() throws Exception {
        Account member = signUp("Jun", true);
        storeDevice(member);
        // A stored key of a member who has an account opens the camera and loads that member.
        startMessageScreen(null);
        assertStarted(CameraActivity.class, awaitStarted(CameraActivity.class));
        assertEquals("Jun", Touch.getInstance().getUserInfo().getName());

        // Clearing the singleton makes the next launch sign in again instead of reusing the loaded
        // user.
        Touch.setTouch(null);
        // A landing message id sends a member to the mailbox, with the id passed on.
        startMessageScreen("42");
        Intent mailbox = awaitStarted(MailBoxActivity.class);
        assertEquals("42", mailbox.getStringExtra("landing_message_id"));

        Touch.setTouch(null);
        // A device without an account goes to account info, even when a landing id is given.
        storeDevice(signUp(null, false));
        startMessageScreen("42");
        awaitStarted(InputAccountInfoActivity.class);
    }

    @Test
    public void refusedKeyRegistersTheDeviceAgain() throws Exception {
        Account device = signUp(null, false);
        // A key that the server refuses.
        device.key = "0000";
        storeDevice(device);
        startMessageScreen(null);
        awaitStarted(InputPhoneNumberActivity.class);
        // The device registers afresh: both the id and the key change before phone entry opens.
        assertNotEquals(device.id, ConfigAdapter.getInt(mContext, "device_id"));
        assertNotEquals("0000", ConfigAdapter.getString(mContext, "device_authkey"));
    }

    @Test
    public void unreachableServerShowsNetworkAlert() throws Exception {
        withServerUnreachable(() -> {
            ThanksMsgActivity msg = startMessageScreen(null);
            AlertDialog alert = awaitAlert("the network error");
            assertEquals(mContext.getString(R.string.txt_network_error), message(alert));
            // Nothing is stored for the device, and confirming the alert closes the landing
            // screen.
            assertEquals(0, ConfigAdapter.getInt(mContext, "device_id"));
            confirm(alert);
            assertTrue(msg.isFinishing());
        });
    }

    @Test
    public void aRefusedRegistrationShowsItsMessageAndIsNotSentAgain() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port; every request is answered under HTTP 200 with a
        // JSON body carrying retCode 401.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"retCode\":401,\"retMsg\":\"Refused.\",\"function_name\":\"device/create\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // The API port property is pointed at the refusing server and restored in finally,
        // together with stopping the server.
        String port = System.getProperty("touch.api.port");
        System.setProperty("touch.api.port", String.valueOf(refusing.getAddress().getPort()));
        try {
            startMessageScreen(null);
            assertEquals("Refused.", message(awaitAlert("the refusal")));
            // Exactly one call was made, so the refused registration is not retried.
            assertEquals(1, calls.get());
        } finally {
            System.setProperty("touch.api.port", port);
            refusing.stop(0);
        }
    }

    // ---------------------------------------------------------------- job 3

    @Test
    public void phoneTakesDigitsOnlyAndThePickedCountryCode() throws Exception {
        storeDevice(signUp(null, false));
        InputPhoneNumberActivity phone = Robolectric.setupActivity(InputPhoneNumberActivity.class);
        EditText field = (EditText) phone.findViewById(R.id.edit_text_phone_number);
        View next = phone.findViewById(R.id.layout_next);
        String local = newNumber("090", 7);
        // Letters and dashes are dropped as they are typed, leaving 090.
        type(field, "0a9-0");
        assertEquals("090", field.getText().toString());
        // Adding characters 3 to 8 of the number still falls short of the whole number and keeps
        // Next disabled; typing the rest enables it.
        type(field, local.substring(3, 9));
        assertFalse(next.isEnabled());
        type(field, local.substring(9));
        assertTrue(next.isEnabled());

        // Picking item 1 switches the prefix to +81.
        assertTrue(pickCountry(phone, 1).contains("+81"));

        next.performClick();
        Intent cert = awaitStarted(InputCertificateNumberActivity.class);
        // With +81, the leading 0 goes and 81 is put in front.
        String number = "81" + local.substring(1);
        assertEquals(number, cert.getStringExtra("phone_number"));
        assertNotNull(server().getVerifyCode(number));
        // The code request also yields a key id and a public key, which are passed on to the
        // certificate screen.
        assertNotNull(cert.getStringExtra("phone_verify_key_id"));
        assertNotNull(cert.getStringExtra("public_key"));
    }

    @Test
    public void wrongCodeShowsServerMessageAndClearsTheField() throws Exception {
        Account device = signUp(null, false);
        storeDevice(device);
        InputCertificateNumberActivity cert = certificateScreen(device, newPhone());
        EditText field = (EditText) cert.findViewById(R.id.edit_text_certificate_number);
        View next = cert.findViewById(R.id.layout_next);
        // The real code plus one, wrapped at 10000 and padded to four digits, always differs from
        // it: 0412 gives 0413, and 9999 wraps to 0000.
        String wrong = String.format("%04d", (Integer.parseInt(server().getVerifyCode(cert.getIntent().getStringExtra("phone_number"))) + 1) % 10000);
        // Three digits leave Next disabled, and the fourth enables it.
        type(field, wrong.substring(0, 3));
        assertFalse(next.isEnabled());
        type(field, wrong.substring(3));
        assertTrue(next.isEnabled());
        next.performClick();
        AlertDialog alert = awaitAlert("the refusal");
        assertTrue(message(alert).startsWith("The verification code is not correct"));
        confirm(alert);
        // Once the refusal is confirmed, the field is cleared, Next is disabled again and the
        // screen stays open for another try.
        assertEquals("", field.getText().toString());
        assertFalse(next.isEnabled());
        assertFalse(cert.isFinishing());
    }

    @Test
    public void resentCodeSignsAKnownUserInToTheCamera() throws Exception {
        Account member = signUp("Hana", true);
        Account device = signUp(null, false);
        storeDevice(device);
        String number = member.phone;
        InputCertificateNumberActivity cert = certificateScreen(device, number);
        EditText field = (EditText) cert.findViewById(R.id.edit_text_certificate_number);
        // Resending clears whatever was typed and confirms the send with an alert.
        field.setText("1234");
        click(cert, R.string.txt_lbl_resend);
        assertEquals("", field.getText().toString());
        AlertDialog sent = awaitAlert("the code sent");
        assertEquals(mContext.getString(R.string.txt_success_to_send_certificate_number), message(sent));
        sent.dismiss();

        // The code issued by the resend signs in the existing member found by phone number, so
        // account info is skipped and the camera opens.
        type(field, server().getVerifyCode(number));
        cert.findViewById(R.id.layout_next).performClick();
        awaitStarted(CameraActivity.class);
        assertEquals("Hana", Touch.getInstance().getUserInfo().getName());
        // The certificate screen reports RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(cert).getResultCode());
    }

    // ---------------------------------------------------------------- job 4

    @Test
    public void accountInfoCompletesOnlyWhenValidAndSendsBirthdayAndGender() throws Exception {
        storeDevice(signUp(null, false));
        InputAccountInfoActivity account = Robolectric.setupActivity(InputAccountInfoActivity.class);
        View complete = account.findViewById(R.id.button_complete);
        ((EditText) account.findViewById(R.id.edit_text_name)).setText("Duri");
        account.findViewById(R.id.text_view_agreement).performClick();
        // A name and the agreement alone are not enough; the button stays invisible until the
        // birthday and gender are also set.
        assertEquals(View.INVISIBLE, complete.getVisibility());

        account.findViewById(R.id.text_view_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May: the date is shown as 1990.5.7 and sent as
        // 1990-05-07.
        picker.updateDate(1990, 4, 7);
        confirm(picker);
        assertEquals("1990.5.7", ((TextView) account.findViewById(R.id.text_view_birthday)).getText().toString());

        account.findViewById(R.id.text_view_gender).performClick();
        // Item 0 is shown as male and stored as gender 2, unlike item 1 in the first test, which
        // is stored as 1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(mContext.getString(R.string.txt_male), ((TextView) account.findViewById(R.id.text_view_gender)).getText().toString());
        assertEquals(View.VISIBLE, complete.getVisibility());
        // Unticking the agreement hides the button again, and ticking it restores the button.
        account.findViewById(R.id.text_view_agreement).performClick();
        assertEquals(View.INVISIBLE, complete.getVisibility());
        account.findViewById(R.id.text_view_agreement).performClick();
        assertEquals(View.VISIBLE, complete.getVisibility());

        // Viewing the agreement opens a web page while the form stays in place.
        click(account, R.string.txt_lbl_view_agreement);
        assertStarted(WebViewActivity.class, nextStarted());

        complete.performClick();
        confirm(awaitAlert("the welcome"));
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
        // After setup, 2 s of idle time lets the landing screen's delay run out so that it moves
        // on.
        ThanksMsgActivity msg = Robolectric.buildActivity(ThanksMsgActivity.class, intent).setup().get();
        idleFor(2000);
        return msg;
    }

    private InputCertificateNumberActivity certificateScreen(Account device, String number) {
        // Requests a code from the server for the given number with the device's id and key.
        Parsable key = call(l -> AuthParser.request_verify_code(mContext, l, null, device.id, device.key, number));
        // The intent carries the same extras that the phone screen passes on: the number, the key
        // id and the public key.
        Intent intent = new Intent(mContext, InputCertificateNumberActivity.class)
                .putExtra("phone_number", number)
                .putExtra("phone_verify_key_id", (String) key.getParsedResult("phone_verify_key_id"))
                .putExtra("public_key", (String) key.getParsedResult("public_key"));
        return Robolectric.buildActivity(InputCertificateNumberActivity.class, intent).setup().get();
    }
}
