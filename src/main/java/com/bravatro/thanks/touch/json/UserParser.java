/*
 * Sends a user profile update to the API and turns the JSON reply into a result map. The static
 * update_info puts the request path and parameters on a new parser and hands it to a ParseTask.
 * parse() then posts to the configured host and routes the reply by path to parseUpdateInfo. That
 * method copies the return code, message and function name and stores a UserInfo under
 * "user_info". Callers read these back through getParsedResult and getFunctionName.
 */
package com.bravatro.thanks.touch.json;

import android.content.Context;

import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.task.ParseTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends BaseParser implements Parsable {
    /**
     * Also the dispatch key in parse(); a parser whose path is anything else gets nothing filled
     * from the reply.
     */
    public static final String URI_UPDATE_INFO = "/user/update_info";
    
    private int mHeaderCode;
    private String mHeaderMessage;

    // define method
    public static void update_info(Context context, ParseTask.ParseListener listener,
            String loadingMsg, 
            int device_id, String device_authkey, String name, String birthday, int gender) {
        // A fresh parser per call keeps each request's parameters and results apart; the path is
        // set first, then the five fields are added under these exact keys.
        UserParser parser = new UserParser();
        parser.beginBuildingParam(URI_UPDATE_INFO);
        parser.addParameter("device_id", device_id);
        parser.addParameter("device_authkey", device_authkey);
        parser.addParameter("name", name);
        parser.addParameter("birthday", birthday);
        parser.addParameter("gender", gender);
        
        // ParseTask receives this parser together with the listener and loading message and starts
        // the request.
        ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
        task.request();
    }

    // define parser
    private HashMap<String, Object> parseUpdateInfo(JSONObject jsonObj) {
        try {
            // Each top-level key is optional; a missing one leaves its field at its earlier value
            // instead of clearing it.
            if (jsonObj.has("retCode")) {
                mResultCode = jsonObj.getInt("retCode");
            }
            if (jsonObj.has("retMsg")) {
                mResultMsg = jsonObj.getString("retMsg");
            }
            if (jsonObj.has("function_name")) {
                mFunctionName = jsonObj.getString("function_name");
            }
            if (jsonObj.has("result")) {
                // A result that is present but null, as in {"retCode":0,"result":null}, puts no
                // user_info entry into the map.
                if (!jsonObj.isNull("result")) {                
                    JSONObject resultObj = jsonObj.getJSONObject("result");
                    mResultMap.put("user_info", parserUserInfo(resultObj));
                }
            }
        }
        catch (JSONException e) {
            // A type mismatch anywhere, including inside parserUserInfo, ends parsing here. Fields
            // set before the failure keep their values, no user_info entry is stored, and the map
            // is still returned.
            Debug.exception("failed to parse update_info, e:" + e.getMessage());
        }
        return mResultMap;
    }

    // implements Parsable
    @Override
    public void parse() {
        // Host, port and scheme are read from Config on every call, while the request URI is the
        // builder's text filled in by update_info.
        final HttpHost targetHost = new HttpHost(Config.getApiHostName(), 
                Config.getApiPort(), Config.getApiScheme());
        final HttpPost request = new HttpPost(mBuilder.toString());
        try {
            executeRequest(targetHost, request, mParams, new ResponseHandler() {
                
                @Override
                public void handleResponse(InputStream in) throws IOException, JSONException {
                    parseResponse(in, new ResponseParser() {
                        
                        @Override
                        public void parseResponse(JSONObject message) throws JSONException, IOException {
                            if (mPath.equals(URI_UPDATE_INFO)) {
                                parseUpdateInfo(message);
                            }
                        }
                    });
                }
            });
        }
        catch (Exception e) {
            // Any failure during the request or parsing is only logged, so callers get no
            // exception, only whatever fields were set before it.
            Debug.exception("fail to execute request");
        }
    }
    
    /**
     * Copies each recognised key that is present into a new UserInfo, and absent keys keep the
     * UserInfo's own defaults. org.json's getInt also accepts numeric strings such as "2". A
     * non-numeric value like "male" for gender throws JSONException, which is rethrown unchanged
     * to the caller.
     */
    public static UserInfo parserUserInfo(JSONObject json) throws JSONException {
        UserInfo user = new UserInfo();
        try {
            if (json.has("id")) {
                user.setId(json.getInt("id"));
            }
            if (json.has("name")) {
                user.setName(json.getString("name"));
            }
            if (json.has("birthday")) {
                user.setBirthday(json.getString("birthday"));
            }
            if (json.has("gender")) {
                user.setGender(json.getInt("gender"));
            }
            if (json.has("phone_number")) {
                user.setPhoneNumber(json.getString("phone_number"));
            }
            if (json.has("profile_image_url")) {
                user.setProfileImageUrl(json.getString("profile_image_url"));
            }
            if (json.has("cover_image_url")) {
                user.setCoverImageUrl(json.getString("cover_image_url"));
            }
            if (json.has("friend_count")) {
                user.setFriendCount(json.getInt("friend_count"));
            }
            if (json.has("virus_count")) {
                user.setVirusCount(json.getInt("virus_count"));
            }
            if (json.has("card_combo_count")) {
                user.setCardComboCount(json.getInt("card_combo_count"));
            }
            if (json.has("happy_score")) {
                user.setHappyScore(json.getInt("happy_score"));
            }
            if (json.has("is_member")) {
                user.setIsMember(json.getInt("is_member"));
            }
            if (json.has("voicemail_sent_count")) {
                user.setVoicemailSentCount(json.getInt("voicemail_sent_count"));
            }
            if (json.has("voicemail_received_count")) {
                user.setVoicemainReceivedCount(json.getInt("voicemail_received_count"));
            }
            if (json.has("last_logged_at")) {
                user.setLastLoggedAt(json.getString("last_logged_at"));
            }
            if (json.has("created_at")) {
                user.setCreatedAt(json.getString("created_at"));
            }
        }
        catch (JSONException e) {
            throw e;
        }
        return user;
    }

    // implements Parsable
    @Override
    public String getFunctionName() {
        return mFunctionName;
    }

    @Override
    public Object getParsedResult(String key) {
        // Gives null for a key never stored, for example "user_info" after a null or failed
        // result.
        return mResultMap.get(key);
    }
    
    public int getHeaderCode() {
        return mHeaderCode;
    }
    
    public String getHeaderMessage() {
        return mHeaderMessage;
    }

    @Override
    public String getPath() {
        return mPath;
    }
}
