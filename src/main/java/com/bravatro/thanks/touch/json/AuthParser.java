/*
 * Sends five device and phone authentication calls to the API and parses their JSON replies. Each
 * static method makes a fresh AuthParser, starts the parameters with one path constant, adds named
 * fields, wraps the parser in a ParseTask and calls request. parse then posts to the host from
 * Config and passes the reply to one per-path method chosen by mPath. That method fills the
 * inherited header fields and mResultMap. Afterwards getHeaderCode, getHeaderMessage,
 * getFunctionName and getParsedResult read what parse left behind.
 */
package com.bravatro.thanks.touch.json;

import android.content.Context;

import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.task.ParseTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthParser extends BaseParser implements Parsable {
    /**
     * Each path is passed to beginBuildingParam and compared with mPath in parse to pick the reply
     * parser.
     */
    public static final String	URI_DEVICE_CREATE			    = "/device/create";
    public static final String	URI_REQUEST_VERIFY_CODE			= "/phone/request_verify_code";
    public static final String  URI_CHECK_VERIFY_CODE           = "/phone/check_verify_code";
    public static final String	URI_CHECK_AUTHKEY			    = "/device/check_authkey";
    public static final String	URI_UPDATE_PUSH_INFO		    = "/device/update_push_info";


    /**
     * Copies of mResultCode and mResultMsg, taken at the end of parse even when the request threw.
     */
    private int mHeaderCode;
	private String	mHeaderMessage;

	/**
	 * Returns before any reply arrives; the request and its outcome go through the ParseTask built
	 * with the given listener.
	 */
	public static void create(Context context, ParseTask.ParseListener listener, String loadingMsg, 
			String deviceid, String model_name, int platform, int appid, String ver, String phone_number, String os_ver) {
		AuthParser parser = new AuthParser();

		parser.beginBuildingParam(URI_DEVICE_CREATE);
		parser.addParameter		("deviceid"			, deviceid);
		parser.addParameter		("model_name"		, model_name);
		parser.addParameter		("platform"			, platform);
		parser.addParameter		("appid"			, appid);
		parser.addParameter		("ver"				, ver);
		parser.addParameter		("phone_number"		, phone_number);
		parser.addParameter		("os_ver"			, os_ver);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * parseDeviceCreate stores device_id as a String, so a caller has to turn it into an int
	 * before passing it here.
	 */
	public static void request_verify_code(Context context, ParseTask.ParseListener listener, String loadingMsg,
                                           int device_id, String device_authkey, String phone_number) {
        AuthParser parser = new AuthParser();

        parser.beginBuildingParam(URI_REQUEST_VERIFY_CODE);
        parser.addParameter		("device_id"		    , device_id);
        parser.addParameter		("device_authkey"	    , device_authkey);
        parser.addParameter		("phone_number"		    , phone_number);

        ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
        task.request();
	}

    /**
     * phone_verify_key_id and public_key are the two values parseRequestVerifyCode puts in the
     * result map.
     */
    public static void check_verify_code(Context context, ParseTask.ParseListener listener, String loadingMsg,
                                         int device_id, String device_authkey, String phone_number, String phone_verify_key_id, String public_key, String private_key) {
        AuthParser parser = new AuthParser();

        parser.beginBuildingParam(URI_CHECK_VERIFY_CODE);
        parser.addParameter		("device_id"		        , device_id);
        parser.addParameter		("device_authkey"	        , device_authkey);
        parser.addParameter		("phone_number"		        , phone_number);
        parser.addParameter		("phone_verify_key_id"		, phone_verify_key_id);
        parser.addParameter		("public_key"		        , public_key);
        parser.addParameter		("private_key"		        , private_key);

        ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
        task.request();
    }

    public static void check_authkey(Context context, ParseTask.ParseListener listener, String loadingMsg,
                                     int device_id, String device_authkey, String ver, String os_ver) {
        AuthParser parser = new AuthParser();

        parser.beginBuildingParam(URI_CHECK_AUTHKEY);
        parser.addParameter		("device_id"		        , device_id);
        parser.addParameter		("device_authkey"	        , device_authkey);
        parser.addParameter		("ver"		                , ver);
        parser.addParameter		("os_ver"		            , os_ver);

        ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
        task.request();
    }

    public static void update_push_info(Context context, ParseTask.ParseListener listener, String loadingMsg,
                                        int device_id, String device_authkey, int use_push, String push_token) {
        AuthParser parser = new AuthParser();

        parser.beginBuildingParam(URI_UPDATE_PUSH_INFO);
        parser.addParameter		("device_id"		    , device_id);
        parser.addParameter		("device_authkey"	    , device_authkey);
        parser.addParameter		("use_push"		        , use_push);
        parser.addParameter		("push_token"		    , push_token);

        ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
        task.request();
    }

    /**
     * Each header key is read only if present, so an absent key leaves whatever value the field
     * already held. getString also accepts a numeric device_id and returns its text form, so 123
     * is stored as "123". parse ignores the returned map; callers read it through getParsedResult.
     */
    private HashMap<String, Object> parseDeviceCreate(JSONObject jsonObj) {
        try {
            // parse the header
            if (jsonObj.has("retCode")) {
                mResultCode = jsonObj.getInt("retCode");
            }
            if (jsonObj.has("retMsg")) {
                mResultMsg = jsonObj.getString("retMsg");
            }
            if (jsonObj.has("function_name")) {
                mFunctionName = jsonObj.getString("function_name");
            }

            // parse the body if available
            if (jsonObj.has("result")) {
                JSONObject resultObj = jsonObj.getJSONObject("result");

                if (resultObj.has("device_id")) {
                    mResultMap.put("device_id", resultObj.getString("device_id"));
                }
                if (resultObj.has("device_authkey")) {
                    mResultMap.put("device_authkey", resultObj.getString("device_authkey"));
                }
            }
        }
        catch (JSONException e) {
            Debug.exception("failed to parse create, e:" + e.getMessage());
        }
        return mResultMap;
    }

    /**
     * Fills the two keys that check_verify_code later needs as arguments.
     */
    private HashMap<String, Object> parseRequestVerifyCode(JSONObject jsonObj) {
        try {
            // parse the header
            if (jsonObj.has("retCode")) {
                mResultCode = jsonObj.getInt("retCode");
            }
            if (jsonObj.has("retMsg")) {
                mResultMsg = jsonObj.getString("retMsg");
            }
            if (jsonObj.has("function_name")) {
                mFunctionName = jsonObj.getString("function_name");
            }

            // parse the body if available
            if (jsonObj.has("result")) {
                JSONObject resultObj = jsonObj.getJSONObject("result");

                if (resultObj.has("phone_verify_key_id")) {
                    mResultMap.put("phone_verify_key_id", resultObj.getString("phone_verify_key_id"));
                }
                if (resultObj.has("public_key")) {
                    mResultMap.put("public_key", resultObj.getString("public_key"));
                }
            }
        }
        catch (JSONException e) {
            Debug.exception("failed to parse request_verify_code, e:" + e.getMessage());
        }
        return mResultMap;
    }

    private HashMap<String, Object> parseCheckVerifyCode(JSONObject jsonObj) {
        try {
            // parse the header
            if (jsonObj.has("retCode")) {
                mResultCode = jsonObj.getInt("retCode");
            }
            if (jsonObj.has("retMsg")) {
                mResultMsg = jsonObj.getString("retMsg");
            }
            if (jsonObj.has("function_name")) {
                mFunctionName = jsonObj.getString("function_name");
            }

            // parse the body if available
            if (jsonObj.has("result")) {
                JSONObject resultObj = jsonObj.getJSONObject("result");

                // isNull is true both for an absent key and for an explicit JSON null, so
                // getJSONObject runs only on a real value.
                if (!resultObj.isNull("user_info") && resultObj.has("user_info")) {
                    // The stored value is whatever UserParser.parserUserInfo returns for the
                    // nested object.
                    mResultMap.put("user_info", UserParser.parserUserInfo(resultObj.getJSONObject("user_info")));
                }
            }
        }
        catch (JSONException e) {
            Debug.exception("failed to parse check_verify_code, e:" + e.getMessage());
        }
        return mResultMap;
    }

    /**
     * Reads the same header and user_info layout as parseCheckVerifyCode, for the check_authkey
     * reply.
     */
    private HashMap<String, Object> parseCheckAuthkey(JSONObject jsonObj) {
        try {
            // parse the header
            if (jsonObj.has("retCode")) {
                mResultCode = jsonObj.getInt("retCode");
            }
            if (jsonObj.has("retMsg")) {
                mResultMsg = jsonObj.getString("retMsg");
            }
            if (jsonObj.has("function_name")) {
                mFunctionName = jsonObj.getString("function_name");
            }

            // parse the body if available
            if (jsonObj.has("result")) {
                JSONObject resultObj = jsonObj.getJSONObject("result");

                if (!resultObj.isNull("user_info") && resultObj.has("user_info")) {
                    mResultMap.put("user_info", UserParser.parserUserInfo(resultObj.getJSONObject("user_info")));
                }
            }
        }
        catch (JSONException e) {
            Debug.exception("failed to parse check_verify_code, e:" + e.getMessage());
        }
        return mResultMap;
    }

    /**
     * Reads the header only; this reply adds nothing to the result map.
     */
    private HashMap<String, Object> parseUpdatePushInfo(JSONObject jsonObj) {
        try {
            // parse the header
            if (jsonObj.has("retCode")) {
                mResultCode = jsonObj.getInt("retCode");
            }
            if (jsonObj.has("retMsg")) {
                mResultMsg = jsonObj.getString("retMsg");
            }
            if (jsonObj.has("function_name")) {
                mFunctionName = jsonObj.getString("function_name");
            }

        }
        catch (JSONException e) {
            Debug.exception("failed to parse check_verify_code, e:" + e.getMessage());
        }
        return mResultMap;
    }

	@Override
	public void parse() {
		// The host, port and scheme come from Config on every call. The URI is the text
		// accumulated in mBuilder, and mParams is passed to executeRequest separately.
		HttpHost host = new HttpHost(Config.getApiHostName(), Config.getApiPort(), Config.getApiScheme());
		HttpPost post = new HttpPost(mBuilder.toString());

		try {
			// The response stream goes to parseResponse, which hands a JSONObject to the
			// dispatcher below.
			executeRequest(host, post, mParams, new ResponseHandler() {
				@Override
				public void handleResponse(InputStream is) throws IOException, JSONException {
					parseResponse(is, new ResponseParser() {
						@Override
						public void parseResponse(JSONObject message) throws JSONException, IOException {
							// The match is exact on mPath. A path equal to none of the five
							// constants runs no reply parser, so the header fields keep their
							// earlier values.
							if (mPath.equals(URI_DEVICE_CREATE)) {
								parseDeviceCreate(message);
							}
                            else if (mPath.equals(URI_REQUEST_VERIFY_CODE)) {
                                parseRequestVerifyCode(message);
                            }
                            else if (mPath.equals(URI_CHECK_VERIFY_CODE)) {
                                parseCheckVerifyCode(message);
                            }
                            else if (mPath.equals(URI_CHECK_AUTHKEY)) {
                                parseCheckAuthkey(message);
                            }
                            else if (mPath.equals(URI_UPDATE_PUSH_INFO)) {
                                parseUpdatePushInfo(message);
                            }
						}
					});
				}
			});
		}
		catch (Exception e) {
			Debug.exception("fail to execute request");
		}
		mHeaderCode = mResultCode;
		mHeaderMessage = mResultMsg;
	}

    /**
     * This is the reply's "function_name" value, and it stays unset if the reply had none.
     */
    @Override
	public String getFunctionName() {
		return mFunctionName;
	}

	/**
	 * The keys are device_id, device_authkey, phone_verify_key_id, public_key and user_info,
	 * depending on the path. A key the reply lacked returns null.
	 */
	@Override
	public Object getParsedResult(String key) {
		return mResultMap.get(key);
	}

	/**
	 * Meaningful only after parse has finished.
	 */
	public int getHeaderCode() {
		return this.mHeaderCode;
	}

	public String getHeaderMessage() {
		return this.mHeaderMessage;
	}

	@Override
	public String getPath() {
		return mPath;
	}
}
