/*
 * Checks, under Robolectric, how the JSON parsers report a server message, a refused device key
 * and an unreachable server. It also checks how ConfigAdapter stores, overwrites, converts and
 * deletes one settings key. The parser test uses the server from TestSupport and registers a
 * device first, because every later call needs that device's id and key.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.server;
import static com.bravatro.thanks.touch.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.UserParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The replies the sign-in screens branch on, and the settings store they keep the device in. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    @Test
    public void parsersTellServerMessageRefusedKeyAndNetworkErrorApart() throws Exception {
        server();
        AuthParser device = parse(new AuthParser(), AuthParser.URI_DEVICE_CREATE, "deviceid", "rules");
        assertEquals(1, device.getResultCode());
        String id = (String) device.getParsedResult("device_id");
        String key = (String) device.getParsedResult("device_authkey");

        // A name of only a space must come back as the server's own refusal, code 0 with a
        // message, not as a parsed user.
        UserParser blank = parse(new UserParser(), UserParser.URI_UPDATE_INFO, "device_id", id, "device_authkey", key, "name", " ");
        assertEquals(0, blank.getResultCode());
        assertEquals("Please enter your name.", blank.getResultMsg());
        assertNull(blank.getParsedResult("user_info"));

        // Appending a digit makes the key wrong while the id stays valid, so only the key check
        // can fail.
        AuthParser refused = parse(new AuthParser(), AuthParser.URI_CHECK_AUTHKEY, "device_id", id, "device_authkey", key + "0");
        assertEquals(BaseParser.RESULT_CODE_WRONG_DEVICE_AUTH_KEY, refused.getResultCode());
        assertNotNull(refused.getResultMsg());

        // The same valid request as above, but with no server to reach, so the connection failure
        // code must be reported instead of a server reply.
        withServerUnreachable(() -> {
            UserParser offline = parse(new UserParser(), UserParser.URI_UPDATE_INFO, "device_id", id, "device_authkey", key, "name", "Bo");
            assertEquals(BaseParser.RESULT_CODE_CONNECTION_FAILED, offline.getResultCode());
            assertNull(offline.getParsedResult("user_info"));
        });
    }

    @Test
    public void configUpdatesAKeyInPlaceDeletesOnNullAndReadsBadValuesAsZeroOrFalse() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, ConfigAdapter.getInt(context, "key"));
        assertFalse(ConfigAdapter.getBoolean(context, "key"));

        ConfigAdapter.setInt(context, "key", 5);
        ConfigAdapter.setInt(context, "key", 7);
        assertEquals(7, ConfigAdapter.getInt(context, "key"));
        // A count of 1 shows that the second setInt replaced the row instead of adding one.
        assertEquals(1, ConfigAdapter.deleteConfig(context, "key"));

        // A value that is not a whole number reads back as 0 and as false.
        ConfigAdapter.setString(context, "key", "7x");
        assertEquals(0, ConfigAdapter.getInt(context, "key"));
        assertFalse(ConfigAdapter.getBoolean(context, "key"));
        ConfigAdapter.setBoolean(context, "key", true);
        assertTrue(ConfigAdapter.getBoolean(context, "key"));
        ConfigAdapter.setString(context, "key", null);
        assertNull(ConfigAdapter.getString(context, "key"));
    }

    /**
     * pairs alternates names and values; an odd count throws ArrayIndexOutOfBoundsException at the
     * last name. beginBuildingParam must come before addParameter, and parse comes last.
     */
    private static <T extends BaseParser & Parsable> T parse(T parser, String path, String... pairs) {
        parser.beginBuildingParam(path);
        for (int i = 0; i < pairs.length; i += 2) {
            parser.addParameter(pairs[i], pairs[i + 1]);
        }
        parser.parse();
        return parser;
    }
}
