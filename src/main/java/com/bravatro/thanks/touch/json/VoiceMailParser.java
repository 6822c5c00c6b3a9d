/*
 * Sends voicemail API requests and turns their JSON replies into results for the caller. Each
 * public static method makes a fresh VoiceMailParser, fills in form parameters (multipart for
 * compose) under one of the URI paths, and hands it to a ParseTask whose request() starts the
 * work. When parse() runs, it posts to the host taken from Config and routes the reply stream back
 * through this same object as its ResponseParser. parseResponse then picks a parse routine by the
 * request path. Each routine copies retCode, retMsg and function_name into the base fields and
 * puts typed values into mResultMap, which callers read through getParsedResult.
 */
package com.bravatro.thanks.touch.json;

import android.content.Context;

import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.model.MailedHistory;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.task.ParseTask;

import java.io.File;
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
 * Every static method below creates its own instance, so the built parameters and mResultMap of
 * one instance belong to a single request.
 */
public class VoiceMailParser extends BaseParser implements Parsable, BaseParser.ResponseParser {
	/**
	 * These paths are compared against mPath in parse and parseResponse. A new endpoint needs a
	 * branch in parseResponse or its reply is never read; parse only needs a change if the
	 * endpoint is multipart like compose.
	 */
	public static final String URI_INBOX = "/voicemail/inbox"; 				// 내 음성함
	public static final String URI_RECEIVED_HISTORY = "/voicemail/received_history";
	public static final String URI_GET_INFO = "/voicemail/get_info"; 		// 음성카드 정보 가져오기
	public static final String URI_COMPOSE = "/voicemail/compose"; 			// 음성카드 새로 만들기
	public static final String URI_FORWARD = "/voicemail/forward";
	public static final String URI_REPORT = "/voicemail/report";
	public static final String URI_SENT_HISTORY = "/voicemail/sent_history";
	public static final String URI_SENTBOX = "/voicemail/sentbox"; 			// 내가 보낸 음성함
	public static final String URI_REMOVE = "/voicemail/remove"; 			// 음성카드 지우기
	public static final String URI_MARK_AS_READ = "/voicemail/mark_as_read";
	public static final String URI_CHECK_NEW = "/voicemail/check_new";
	public static final String URI_CHECK_UNREAD_COUNT = "/voicemail/check_unread_count";
	/**
	 * The parser acts as its own response callback, so parse() passes this object to the base
	 * class's response handling.
	 */
	private ResponseParser mResponseParser = this;
	private int mHeaderCode;
	private String mHeaderMessage;

	/**
	 * On reply, parseGetInfo stores one Voicemail under "voicemail". The id is sent as a String
	 * here, while remove and mark_as_read take an int.
	 */
	public static void get_info(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, String voicemail_id) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_GET_INFO);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);
		parser.addParameter("voicemail_id", voicemail_id);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * This is the only endpoint built as a multipart body, which is why parse() sends
	 * mMultipartEntity for this path. The reply goes to parseCompose.
	 */
	public static void compose(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, String phone_numbers, 
			String names, String touched_locations, File imgFile, String audioFileName, byte[] audioBytes, String api_ver) {
		VoiceMailParser parser = new VoiceMailParser();

		parser.beginBuildingMultipartParam(URI_COMPOSE);
		parser.addMultipartParameter("device_id", device_id);
		parser.addMultipartParameter("device_authkey", device_authkey);
		parser.addMultipartParameter("phone_numbers", phone_numbers);
		parser.addMultipartParameter("names", names);
		parser.addMultipartParameter("touched_locations", touched_locations);
		// A null api_ver leaves the field out of the form rather than sending an empty value.
		if (api_ver != null) {
			parser.addMultipartParameter("api_ver", api_ver);
		}
		// imgFile must not be null because exists() is called on it. A path that does not exist
		// simply drops the background_image part.
		if (imgFile.exists()) {
			parser.addDataToMultipartParameter("background_image", imgFile, "image/jpeg");
		}
		// A null audioBytes sends the request without an audio part. audioFileName is only used
		// when bytes are present.
		if (audioBytes != null) {
			parser.addDataToMultipartParameter("audio", audioBytes, "audio/x-m4a", audioFileName);
		}

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * Posts target_voicemail_id with the recipient phone_numbers and names. The reply is read by
	 * parseDefault, so only the status fields come back.
	 */
	public static void forward(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, String phone_numbers,
			String names, int target_voicemail_id) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_FORWARD);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);
		parser.addParameter("phone_numbers", phone_numbers);
		parser.addParameter("names", names);
		parser.addParameter("target_voicemail_id", target_voicemail_id);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * The reason id and target id are sent as ints. The reply is read by parseDefault.
	 */
	public static void report(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, int voicemail_report_reason_id,
			int target_voicemail_id) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_REPORT);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);
		parser.addParameter("voicemail_report_reason_id", voicemail_report_reason_id);
		parser.addParameter("target_voicemail_id", target_voicemail_id);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	public static void sentbox(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, int target_user_id, int page, int page_count) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_SENTBOX);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);

		// A target_user_id of 0 or less omits the field, so for example 0 sends only the device
		// fields, page and page_count.
		if (target_user_id > 0)
			parser.addParameter("target_user_id", target_user_id);
		parser.addParameter("page", page);
		parser.addParameter("page_count", page_count);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * Same parameter shape as sentbox, and the reply shares parseMailbox with it.
	 */
	public static void inbox(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, int target_user_id, int page, int page_count) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_INBOX);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);

		// As in sentbox, the filter is sent only for a positive id.
		if (target_user_id > 0)
			parser.addParameter("target_user_id", target_user_id);

		parser.addParameter("page", page);
		parser.addParameter("page_count", page_count);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * box_type is posted as given. The reply yields only status fields through parseDefault.
	 */
	public static void remove(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, int voicemail_id, int box_type) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_REMOVE);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);
		parser.addParameter("voicemail_id", voicemail_id);
		parser.addParameter("box_type", box_type);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * The reply yields only status fields through parseDefault.
	 */
	public static void mark_as_read(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey, int voicemail_id) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_MARK_AS_READ);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);
		parser.addParameter("voicemail_id", voicemail_id);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * The reply is read by parseCheckNew into "has_new" and "new_voicemail_count".
	 */
	public static void check_new(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_CHECK_NEW);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * The reply is read by parseCheckUnreadCount into "unread_voicemail_count".
	 */
	public static void check_unread_count(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_CHECK_UNREAD_COUNT);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	/**
	 * Shares parseHistory with received_history, so both fill "total" and "items" of
	 * MailedHistory.
	 */
	public static void sent_history(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_SENT_HISTORY);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}
	
	/**
	 * Only the device fields are sent. There is no paging, unlike inbox and sentbox.
	 */
	public static void received_history(Context context, ParseTask.ParseListener listener, String loadingMsg, int device_id, String device_authkey) {
		VoiceMailParser parser = new VoiceMailParser();
		parser.beginBuildingParam(URI_RECEIVED_HISTORY);
		parser.addParameter("device_id", device_id);
		parser.addParameter("device_authkey", device_authkey);

		ParseTask task = new ParseTask(context, listener, loadingMsg, parser);
		task.request();
	}

	@Override
	public void parse() {
		// Host, port and scheme come from Config, while the request URI string comes from mBuilder
		// as built by the begin/add calls.
		HttpHost target = new HttpHost(Config.getApiHostName(), Config.getApiPort(), Config.getApiScheme());
		HttpPost post = new HttpPost(mBuilder.toString());

		// The handler passes the reply stream to the base parseResponse together with
		// mResponseParser, which is this object.
		ResponseHandler responseHandler = new ResponseHandler() {
			@Override
			public void handleResponse(InputStream is) throws IOException, JSONException {
				VoiceMailParser.this.parseResponse(is, VoiceMailParser.this.mResponseParser);
			}
		};

		// compose uploads files, so it is sent as a multipart entity
		if (mPath.equals(URI_COMPOSE)) {
			// Any exception from executeRequest is caught and only logged, so parse returns
			// normally. mResultMap then holds whatever was stored before the failure, possibly
			// nothing.
			try {
				this.executeRequest(target, post, mMultipartEntity, responseHandler);
			} catch (Exception e) {
				Debug.exception("failed to execute request");
			}
		} else {

			// Non-compose requests send the plain mParams built by beginBuildingParam and
			// addParameter.
			try {
				this.executeRequest(target, post, mParams, responseHandler);
			} catch (Exception e) {
				Debug.exception("failed to execute request");
			}
		}
	}

	/**
	 * Chooses a routine by mPath. The routines' return values are ignored because each writes into
	 * the shared mResultMap and base fields. All twelve URI constants have a branch, and a path
	 * matching none leaves the results untouched.
	 */
	@Override
	public void parseResponse(JSONObject json) throws JSONException, IOException {
		// These four endpoints return only the status fields.
		if (mPath.equals(URI_MARK_AS_READ) || mPath.equals(URI_REMOVE) || mPath.equals(URI_FORWARD) || mPath.equals(URI_REPORT)) {
			parseDefault(json);
		} else if (mPath.equals(URI_COMPOSE)) {
			parseCompose(json);
		} else if (mPath.equals(URI_SENTBOX) || mPath.equals(URI_INBOX)) {
			parseMailbox(json);
		} else if (mPath.equals(URI_CHECK_NEW)) {
			parseCheckNew(json);
		} else if (mPath.equals(URI_CHECK_UNREAD_COUNT)) {
			parseCheckUnreadCount(json);
		} else if (mPath.equals(URI_SENT_HISTORY) || mPath.equals(URI_RECEIVED_HISTORY)) {
			parseHistory(json);
		} else if (mPath.equals(URI_GET_INFO)) {
			parseGetInfo(json);
		}
	}

	/**
	 * Each Voicemail field is set only if its key exists, so absent keys keep the Voicemail's
	 * defaults. A JSONException stops parsing before "voicemail" is stored, but the status fields
	 * already read stay set.
	 */
	private HashMap<String, Object> parseGetInfo(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

			// result is skipped when missing or JSON null, so an error reply still delivers
			// retCode and retMsg without a payload.
			if (!jsonObj.isNull("result") && jsonObj.has("result")) {
				JSONObject resultJson = jsonObj.getJSONObject("result");
				Voicemail item = new Voicemail();

				if (resultJson.has("id"))
					item.setId(resultJson.getInt("id"));

				if (resultJson.has("user_id"))
					item.setUserId(resultJson.getInt("user_id"));

				if (resultJson.has("is_read"))
					item.setIsRead(resultJson.getInt("is_read"));

				if (resultJson.has("is_public"))
					item.setIsPublic(resultJson.getInt("is_public"));

				if (resultJson.has("background_image_url"))
					item.setBackgroundImageUrl(resultJson.getString("background_image_url"));

				if (resultJson.has("background_thumb_image_url"))
					item.setBackgroundThumbImageUrl(resultJson.getString("background_thumb_image_url"));

				if (resultJson.has("audio_url"))
					item.setAudioUrl(resultJson.getString("audio_url"));

				if (resultJson.has("touched_locations"))
					item.setTouchedLocations(resultJson.getString("touched_locations"));

				if (resultJson.has("contents"))
					item.setContents(resultJson.getString("contents"));

				if (resultJson.has("created_at"))
					item.setCreatedAt(resultJson.getString("created_at"));

				// The nested user objects are parsed only when present and non-null, since
				// getJSONObject on a JSON null would throw and abort the whole item.
				if (resultJson.has("user_info") && !resultJson.isNull("user_info"))
					item.setUserInfo(UserParser.parserUserInfo(resultJson.getJSONObject("user_info")));

				if (resultJson.has("target_user_info") && !resultJson.isNull("target_user_info"))
					item.setTargetUserInfo(UserParser.parserUserInfo(resultJson.getJSONObject("target_user_info")));

				// Stored only after every field read succeeded.
				mResultMap.put("voicemail", item);
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse create, e:" + e.getMessage());
		}

		return mResultMap;
	}

	/**
	 * Reads only the status fields and adds nothing to mResultMap.
	 */
	private HashMap<String, Object> parseDefault(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

		} catch (JSONException e) {
			Debug.exception("failed to parse default, e:" + e.getMessage());
		}

		return mResultMap;
	}

	/**
	 * Fills "not_member_phone_numbers" and "short_url" when the result carries them. Keys absent
	 * from the reply stay absent from mResultMap.
	 */
	private HashMap<String, Object> parseCompose(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

			if (!jsonObj.isNull("result") && jsonObj.has("result")) {
				JSONObject resultJson = jsonObj.getJSONObject("result");

				// Each array element is read with getString, so ["a","b"] becomes a two-element
				// ArrayList<String>, and an empty array stores an empty list.
				if (resultJson.has("not_member_phone_numbers") && !resultJson.isNull("not_member_phone_numbers")) {
					JSONArray jsonArr = resultJson.getJSONArray("not_member_phone_numbers");
					ArrayList<String> numbers = new ArrayList<String>();
					for (int i = 0; i < jsonArr.length(); i++) {
						numbers.add(jsonArr.getString(i));
					}
					mResultMap.put("not_member_phone_numbers", numbers);
				}

				// A JSON null short_url is skipped rather than stored.
				if (resultJson.has("short_url") && !resultJson.isNull("short_url"))
					mResultMap.put("short_url", resultJson.getString("short_url"));
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse default, e:" + e.getMessage());
		}

		return mResultMap;
	}

	/**
	 * Builds MailedHistory entries from result.items. The list is stored under "items", and
	 * "total" is stored as a String.
	 */
	private HashMap<String, Object> parseHistory(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

			if (!jsonObj.isNull("result") && jsonObj.has("result")) {
				JSONObject resultJson = jsonObj.getJSONObject("result");

				// total is stored as a String, not an int, so readers must convert it themselves.
				if (resultJson.has("total")) {
					mResultMap.put("total", resultJson.getString("total"));
				}

				if (resultJson.has("items")) {
					JSONArray jsonArr = resultJson.getJSONArray("items");
					ArrayList<MailedHistory> list = new ArrayList<MailedHistory>();

					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						MailedHistory sentHistory = new MailedHistory();

						// Entries without a usable target_user_info are dropped along with their
						// target_user_id and count. For example, three items where one has a null
						// target_user_info yield a list of two.
						if (json.has("target_user_info") && !json.isNull("target_user_info")) {
							sentHistory.setTargerUserInfo(UserParser.parserUserInfo(json.getJSONObject("target_user_info")));

							if (json.has("target_user_id"))
								sentHistory.setTargetUserId(json.getInt("target_user_id"));

							if (json.has("count"))
								sentHistory.setCount(json.getInt("count"));

							list.add(sentHistory);
						}
					}

					// Put only after the whole loop, so a JSONException in any entry leaves
					// "items" unset while "total" may already be stored.
					mResultMap.put("items", list);
				}
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse default, e:" + e.getMessage());
		}

		return mResultMap;
	}

	/**
	 * Both values are stored as Strings, even when the reply holds numbers.
	 */
	private HashMap<String, Object> parseCheckNew(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

			if (!jsonObj.isNull("result") && jsonObj.has("result")) {
				JSONObject resultJson = jsonObj.getJSONObject("result");

				// has_new and new_voicemail_count are read independently, so either one may be
				// absent from mResultMap.
				if (resultJson.has("has_new"))
					mResultMap.put("has_new", resultJson.getString("has_new"));

				if (resultJson.has("new_voicemail_count"))
					mResultMap.put("new_voicemail_count", resultJson.getString("new_voicemail_count"));
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse check_new, e:" + e.getMessage());
		}

		return mResultMap;
	}

	/**
	 * Stores only "unread_voicemail_count", as a String.
	 */
	private HashMap<String, Object> parseCheckUnreadCount(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

			if (!jsonObj.isNull("result") && jsonObj.has("result")) {
				JSONObject resultJson = jsonObj.getJSONObject("result");

				if (resultJson.has("unread_voicemail_count")) {
					mResultMap.put("unread_voicemail_count", resultJson.getString("unread_voicemail_count"));
				}
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse check unread count, e:" + e.getMessage());
		}
		return mResultMap;
	}

	/**
	 * Fills "total", "page", "page_count" as Strings and "items" as an ArrayList of Voicemail,
	 * with the same per-field presence checks as parseGetInfo.
	 */
	private HashMap<String, Object> parseMailbox(JSONObject jsonObj) {
		try {
			if (jsonObj.has("retCode"))
				mResultCode = jsonObj.getInt("retCode");

			if (jsonObj.has("retMsg"))
				mResultMsg = jsonObj.getString("retMsg");

			if (jsonObj.has("function_name"))
				mFunctionName = jsonObj.getString("function_name");

			if (!jsonObj.isNull("result") && jsonObj.has("result")) {
				JSONObject resultJson = jsonObj.getJSONObject("result");
				if (resultJson.has("total"))
					mResultMap.put("total", resultJson.getString("total"));

				if (resultJson.has("page"))
					mResultMap.put("page", resultJson.getString("page"));

				if (resultJson.has("page_count"))
					mResultMap.put("page_count", resultJson.getString("page_count"));

				// items is read only when present and non-null. Without it, "items" is not stored,
				// and getParsedResult returns null for that key.
				if (!resultJson.isNull("items") && resultJson.has("items")) {
					ArrayList<Voicemail> list = new ArrayList<Voicemail>();

					JSONArray itemJsonArray = resultJson.getJSONArray("items");

					for (int i = 0; i < itemJsonArray.length(); i++) {
						JSONObject itemJson = itemJsonArray.getJSONObject(i);
						Voicemail item = new Voicemail();
						if (itemJson.has("id"))
							item.setId(itemJson.getInt("id"));

						if (itemJson.has("user_id"))
							item.setUserId(itemJson.getInt("user_id"));

						if (itemJson.has("is_read"))
							item.setIsRead(itemJson.getInt("is_read"));

						if (itemJson.has("is_public"))
							item.setIsPublic(itemJson.getInt("is_public"));

						if (itemJson.has("background_image_url"))
							item.setBackgroundImageUrl(itemJson.getString("background_image_url"));

						if (itemJson.has("background_thumb_image_url"))
							item.setBackgroundThumbImageUrl(itemJson.getString("background_thumb_image_url"));

						if (itemJson.has("audio_url"))
							item.setAudioUrl(itemJson.getString("audio_url"));

						if (itemJson.has("touched_locations"))
							item.setTouchedLocations(itemJson.getString("touched_locations"));

						if (itemJson.has("contents"))
							item.setContents(itemJson.getString("contents"));

						if (itemJson.has("created_at"))
							item.setCreatedAt(itemJson.getString("created_at"));

						// An item is kept only when both user_info and target_user_info are
						// present and non-null. For example, five items with one lacking
						// target_user_info give a list of four, while "total" still holds the
						// value from the reply.
						if (itemJson.has("user_info") && !itemJson.isNull("user_info")) {
							item.setUserInfo(UserParser.parserUserInfo(itemJson.getJSONObject("user_info")));
							if (itemJson.has("target_user_info") && !itemJson.isNull("target_user_info")) {
								item.setTargetUserInfo(UserParser.parserUserInfo(itemJson.getJSONObject("target_user_info")));
								list.add(item);
							}
						}

					}
					// Stored after the loop, so a JSONException on any item loses the whole list
					// but keeps total, page and page_count.
					mResultMap.put("items", list);
				}
			}

		} catch (JSONException e) {
			Debug.exception("failed to parse create, e:" + e.getMessage());
		}

		return mResultMap;
	}


	/**
	 * Returns the function_name copied from the reply. It stays unchanged if the reply lacked that
	 * key.
	 */
	@Override
	public String getFunctionName() {
		return this.mFunctionName;
	}

	/**
	 * Returns what the routine for this path stored under key, or null if it was never filled.
	 * Callers cast to the stored type, for example ArrayList<Voicemail> for "items" after inbox.
	 */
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

	/**
	 * Exposes the request path that decides how parse and parseResponse handle this instance.
	 */
	@Override
	public String getPath() {
		return mPath;
	}
}
