/*
 * Requests the app's version information and turns the reply into a list of Version objects.
 * version_check builds a POST to /version/check with the market as a form value and hands the
 * parser to a ParseTask. parse then sends the request to the host taken from Config and, on a 200
 * reply, routes the JSON by mPath to parseVersionCheck. The list is stored in the shared result
 * map under the "version" key and read back through getParsedResult.
 */
package com.bravatro.thanks.touch.json;

import android.content.Context;

import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.model.Version;
import com.bravatro.thanks.touch.task.ParseTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 버전 확인 등 기타 기능을 제공합니다.
 *
 */
public class EtcParser extends BaseParser implements Parsable {

	/**
	 * Also the value parse compares mPath against to choose how the reply is handled.
	 */
	public static final String URI_VERSION_CHECK = "/version/check";				// 버전 체크

	private int mHeaderCode;														// 서버에서 전달된 헤더 Code
	private String mHeaderMessage;													// 서버에서 전달된 헤더 Message

	/**
	 * 서버에서 버전 정보 조회
	 */
	public static void version_check(Context context, ParseTask.ParseListener listener, String loadingMessage, String market) {
		EtcParser parser = new EtcParser();
		parser.beginBuildingParam(URI_VERSION_CHECK);

		parser.addParameter(Element.MARKET, market);

		ParseTask task = new ParseTask(context, listener, loadingMessage, parser);
		task.request();
	}

	/**
	 * Copies retCode, retMsg and function_name into the base fields, then builds one Version per
	 * entry of the result array, setting only the fields present. Example: result
	 * [{"id":3,"version":"1.2","is_force":1}] stores a list holding one Version with id 3, version
	 * "1.2" and isForce 1. If a JSONException stops the loop, it is logged and no list is stored,
	 * while fields read earlier keep their values.
	 */
	private HashMap<String, Object> parseVersionCheck(JSONObject message) {
		try {
			if (message.has(Element.RETCODE))
				mResultCode = message.getInt(Element.RETCODE);

			if (message.has(Element.RETMESSAGE))
				mResultMsg = message.getString(Element.RETMESSAGE);

			if (message.has(Element.FUNCTION_NAME))
				mFunctionName = message.getString(Element.FUNCTION_NAME);

			if (message.has(Element.RESULT) && !message.isNull(Element.RESULT)) {
				JSONArray jsonContentsList = message.getJSONArray(Element.RESULT);
				ArrayList<Version> contentsList = new ArrayList<Version>();

				for (int i = 0; i < jsonContentsList.length(); i++) {
					JSONObject jsonVersion = jsonContentsList.getJSONObject(i);
					Version version = new Version();

					if (jsonVersion.has(Element.ID))
						version.setId(jsonVersion.getInt(Element.ID));

					if (jsonVersion.has(Element.MARKET))
						version.setMarket(jsonVersion.getString(Element.MARKET));

					if (jsonVersion.has(Element.VERSION))
						version.setVersion(jsonVersion.getString(Element.VERSION));

					if (jsonVersion.has(Element.IS_FORCE))
						version.setIsForce(jsonVersion.getInt(Element.IS_FORCE));

					if (jsonVersion.has(Element.CONTENTS))
						version.setContents(jsonVersion.getString(Element.CONTENTS));

					if (jsonVersion.has(Element.URL))
						version.setUrl(jsonVersion.getString(Element.URL));

					contentsList.add(version);
				}

				mResultMap.put(Element.VERSION, contentsList);
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse create, e:" + e.getMessage());
		}

		return mResultMap;
	}

	@Override
	public void parse() {
		HttpHost host = new HttpHost(Config.getApiHostName(), Config.getApiPort(), Config.getApiScheme());
        // mBuilder and mPath must already be set by beginBuildingParam, as version_check does; the
        // URI holds only the path and query, and HttpHost supplies scheme, host and port.
        HttpPost post = new HttpPost(mBuilder.toString());

		try {
			executeRequest(host, post, mParams, new ResponseHandler() {
				@Override
				public void handleResponse(InputStream in) throws IOException, JSONException {

					parseResponse(in, new ResponseParser() {
						@Override
						public void parseResponse(JSONObject message) throws JSONException, IOException {
							// Replies for any other path are read from the stream but produce no
							// result.
							if(mPath.equals(URI_VERSION_CHECK)){
								parseVersionCheck(message);
							}
						}
					});
				}
			});

		} catch (Exception e) {
			// Failures are only logged, so callers see them as mResultCode left at -1 when nothing
			// was parsed, and through getStatus.
			Debug.exception("fail to execute request");
		}
	}

	@Override
	public String getFunctionName() {
		return mFunctionName;
	}

	@Override
	public Object getParsedResult(String key) {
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
