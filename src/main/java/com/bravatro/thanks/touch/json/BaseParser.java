/*
 * Builds an HTTP request for a service API call, sends it and turns the JSON reply into result
 * fields that subclasses fill. A caller first calls a beginBuilding method to reset the path
 * builder and form list, then adds query, form or multipart values, then passes the request to one
 * of the executeRequest overloads. Each overload records the HTTP status in mStatus. Only on a 200
 * reply does it hand the body stream to a ResponseHandler, which usually calls parseResponse. That
 * reads the whole body as one JSONObject and passes it to a ResponseParser that writes
 * mResultCode, mResultMsg and mResultMap.
 */
package com.bravatro.thanks.touch.json;

import android.net.Uri;

import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.net.HttpManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touch 서비스 API 별 Parser 가 공통적으로 사용할 수 있는 기능 제공
 *
 */
public class BaseParser {

	public static final int RESULT_CODE_FAILED = 0;									// 결과값 실패
	public static final int RESULT_CODE_SUCCESS = 1;								// 결과값 성공
	/**
	 * Also the starting value of mResultCode, so it stays -1 when no response was parsed, for
	 * example after a non-200 status or an exception.
	 */
	public static final int RESULT_CODE_CONNECTION_FAILED = -1;						// 네트워크 실패 (그 외 0, 1 이 아닌 값, 서버에서 정의한 결과값임)
	public static final int RESULT_CODE_WRONG_DEVICE_AUTH_KEY = 401;				// 인증키 오류 (서버에서 정의한 HTTP RESPONSE CODE 임)

	/**
	 * Set by every executeRequest overload from the status line, including non-200 codes whose
	 * body is never read; it is 0 until a request gets a response.
	 */
	protected int mStatus = 0;														// HTTP Response Code

	protected String mPath = null;
	protected Uri.Builder mBuilder;
	protected List<NameValuePair> mParams;

	protected MultipartEntity mMultipartEntity;

	protected String mFunctionName;
	protected String mResultMsg = null;
	protected String mResultDetail = null;
	protected int mResultCode = RESULT_CODE_CONNECTION_FAILED;
	// 인증 및 비밀번호 변경에 사용할 해싱 아이디, 패스워드
	protected String mPasswd;
	protected String mHashingId;

	/**
	 * Shared by subclass parse methods, which put parsed objects under Element keys; getResult
	 * returns this same map object.
	 */
	protected HashMap<String, Object> mResultMap = new HashMap<String, Object>();

	public int getStatus() {
		return mStatus;
	}

	public void setResultCode(int code) {
		this.mResultCode = code;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.mResultMsg = resultMsg;
	}

	public String getResultMsg() {
		return mResultMsg;
	}

	public void setResultDetail(String resultDetail) {
		this.mResultDetail = resultDetail;
	}

	public String getResultDetail() {
		return mResultDetail;
	}

	public HashMap<String, Object> getResult() {
		return mResultMap;
	}

	/**
	 * Resets the URI builder and the form list for a new request, and turns every pair in
	 * httpGetParams into a query parameter. HashMap iteration order is not defined, so the order
	 * of those parameters is not fixed. Example: path "/a" with {"page":"2"} gives a builder whose
	 * toString is "/a?page=2".
	 */
	public void beginBuildingParam(String path, HashMap<String, String> httpGetParams) {
		mPath = path;
		mBuilder = new Uri.Builder();
		mBuilder.path(path);


		if (httpGetParams != null) {
			Set<String> paramKeys = httpGetParams.keySet();

			for(String s:paramKeys){
				String value = httpGetParams.get(s);
				mBuilder.appendQueryParameter(s,value);
			}

		}

		// A fresh list on each call, so form values from an earlier request never carry over.
		mParams = new ArrayList<NameValuePair>();
	}

	/**
	 * Same reset as the overload above without query parameters; the add methods below silently
	 * drop values while mBuilder or mParams is still null, so this must come first.
	 */
	public void beginBuildingParam(String path) {
		mPath = path;
		mBuilder = new Uri.Builder();
		mBuilder.path(path);

		mParams = new ArrayList<NameValuePair>();
	}

	/**
	 * Must precede addMultipartParameter and addDataToMultipartParameter, which use
	 * mMultipartEntity without a null check.
	 */
	public void beginBuildingMultipartParam(String path) {
		beginBuildingParam(path);
		mMultipartEntity = new MultipartEntity();
	}

	/**
	 * Each value is added as a UTF-8 text part; an encoding failure is only logged and the part is
	 * left out.
	 */
	public void addMultipartParameter(String key, String value) {
		try {
			mMultipartEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			Debug.exception("failed to addStringToMultipartParameter, " + e.toString());
		}
	}

	/**
	 * The int is sent as its decimal text, so 42 becomes the part value "42".
	 */
	public void addMultipartParameter(String key, int value) {
		try {
			mMultipartEntity.addPart(key, new StringBody(Integer.toString(value), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			Debug.exception("failed to addStringToMultipartParameter, " + e.toString());
		}
	}

	/**
	 * Wraps the bytes in a stream body with a file name and no MIME type given here.
	 */
	public void addDataToMultipartParameter(String key, byte[] fileData, String fileName) {
		mMultipartEntity.addPart(key, new InputStreamBody(new ByteArrayInputStream(fileData), fileName));
	}

	/**
	 * Sends the bytes as one part with the given MIME type and file name.
	 */
	public void addDataToMultipartParameter(String key, byte[] fileData, String mime, String fileName){
		mMultipartEntity.addPart(key, new ByteArrayBody(fileData, mime, fileName));
	}

	/**
	 * Streams the file's content as one part with the given MIME type.
	 */
	public void addDataToMultipartParameter(String key, File file, String mimeType) {
		mMultipartEntity.addPart(key, new FileBody(file, mimeType));
	}

	/**
	 * Adds one path segment after the base path; it is skipped when there is no builder yet or the
	 * segment is null.
	 */
	public void appendPath(String appendPath) {

		if (mBuilder != null && appendPath != null) {
			mBuilder.appendPath(appendPath);
		}
	}

	/**
	 * Query values are only added once a beginBuilding method has set mBuilder; a null key or
	 * value is dropped without notice.
	 */
	public void addGetParameter(String key, String value) {

		if (key != null && value != null && mBuilder != null) {
			mBuilder.appendQueryParameter(key, value);
		}
	}

	/**
	 * Only the key needs a null check because an int always converts, so key "page" with 3 adds
	 * "page=3".
	 */
	public void addGetParameter(String key, int value) {

		final String strParam = Integer.toString(value);
		if (key != null && mBuilder != null) {
			mBuilder.appendQueryParameter(key, strParam);
		}
	}

	/**
	 * Pairs collected here become the request body when a subclass passes mParams to the
	 * form-encoded executeRequest overload.
	 */
	public void addParameter(String key, String value) {

		if (key != null && value != null && mParams != null) {
			mParams.add(new BasicNameValuePair(key, value));
		}
	}

	public void addParameter(String key, int value) {

		final String strParam = Integer.toString(value);
		if (key != null && mParams != null) {
			mParams.add(new BasicNameValuePair(key, strParam));
		}
	}

	/**
	 * Reads the full body into one string and builds a single JSONObject from it, so the body must
	 * be one JSON object; an empty body or a top-level array raises JSONException. Read and JSON
	 * errors are rethrown with the message "Could not parse the response" and the original error
	 * as cause.
	 */
	public void parseResponse(InputStream in, ResponseParser responseParser) throws IOException, JSONException {
		Debug.log("parseResponse {");

		String response = "";

		// 응답 스트림 전체를 문자열로 읽음
		BufferedReader r = null;
		try {
			// No charset is passed, so the platform default decodes the bytes.
			r = new BufferedReader(new InputStreamReader(in));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				// readLine strips line breaks, so each line gets a newline back; JSON parsing
				// treats it as whitespace.
				total.append(line + "\n");
			}
			in.close();
			response = total.toString();
			Debug.log(response);
		} catch (IOException e) {
			Debug.log(e.toString());
			IOException exception = new IOException("Could not parse the response");
			exception.initCause(e);
			throw exception;
		} finally {
			// Closing the reader closes in a second time; errors from this close are only logged.
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					Debug.exception(e);
				}
			}
		}

		try {
			JSONObject message = new JSONObject(response);
			responseParser.parseResponse(message);
		} catch (JSONException e) {
			Debug.log(e.toString());
			JSONException exception = new JSONException("Could not parse the response");
			exception.initCause(e);
			throw exception;
		}

		Debug.log("parseResponse }");
	}

	/**
	 * 서버로 HTTP/GET 요청
	 */
	public void executeRequest(HttpHost host, HttpGet get, ResponseHandler handler) throws IOException {
		// Any exception from the call, the stream or the handler is rethrown as an IOException
		// whose cause is the original.
		InputStream in = null;
		HttpEntity entity = null;

		try {
			HttpResponse res = HttpManager.execute(host, get);

			// Recorded before the status check so callers can read non-200 codes through
			// getStatus.
			mStatus = res.getStatusLine().getStatusCode();
			entity = res.getEntity();
			// Only a 200 reply reaches the handler; for any other code the body is not read and
			// the method returns normally.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				in = entity.getContent();

				handler.handleResponse(in);
			}
		} catch (Exception e) {
			Debug.log(e.toString());
			IOException exception = new IOException("Could not parse the response");
			exception.initCause(e);
			throw exception;
		} finally {
			// consumeContent releases the response body before the stream itself is closed.
			if (entity != null) {
				entity.consumeContent();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Debug.exception(e);
				}
			}
		}
	}

	/**
	 * 서버로 HTTP/POST 요청 (UrlEncodedFormEntity)
	 */
	public void executeRequest(HttpHost host, HttpPost post, List<NameValuePair> parameterPairs, ResponseHandler handler) throws IOException {
		InputStream in = null;
		HttpEntity entity = null;
		try {
			// Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8, so market
			// "a b" is sent as "market=a+b".
			post.setEntity(new UrlEncodedFormEntity(parameterPairs, "UTF-8"));

			HttpResponse res = HttpManager.execute(host, post);

			mStatus = res.getStatusLine().getStatusCode();
			Debug.log(String.format("Response[%d]", res.getStatusLine().getStatusCode()));
			entity = res.getEntity();
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				in = entity.getContent();

				handler.handleResponse(in);
			}
		} catch (Exception e) {
			IOException exception = new IOException("Could not parse the response");
			exception.initCause(e);
			throw exception;
		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Debug.exception(e);
				}
			}
		}
	}

	/**
	 * 서버로 HTTP/POST 요청 (MultipartEntity)
	 */
	public void executeRequest(HttpHost host, HttpPost post, MultipartEntity entity, ResponseHandler handler) throws IOException {
		InputStream in = null;
		HttpEntity result = null;
		try {
			// The caller's multipart entity, filled through beginBuildingMultipartParam and the
			// add methods, becomes the body.
			post.setEntity(entity);

			HttpResponse res = HttpManager.execute(host, post);

			mStatus = res.getStatusLine().getStatusCode();
			Debug.log(String.format("Request[%s://%s%s]", host.getSchemeName(), host.getHostName(), post.getURI().toString()));
			Debug.log(String.format("Response[%d]", res.getStatusLine().getStatusCode()));
			result = res.getEntity();
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				in = result.getContent();

				handler.handleResponse(in);
			}
		} catch (Exception e) {
			IOException exception = new IOException("Could not parse the response");
			exception.initCause(e);
			throw exception;
		} finally {
			if (result != null) {
				result.consumeContent();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Debug.exception(e);
				}
			}
		}
	}

	/**
	 * Sends post with whatever entity the caller already set on it, or none; status, handler and
	 * cleanup work as in the overloads above.
	 */
	public void executeRequest(HttpHost host, HttpPost post, ResponseHandler handler) throws IOException {
		InputStream in = null;
		HttpEntity result = null;
		try {
			HttpResponse res = HttpManager.execute(host, post);

			mStatus = res.getStatusLine().getStatusCode();
			Debug.log(String.format("Request[%s://%s%s]", host.getSchemeName(),host.getHostName(),post.getURI().toString()));
			Debug.log(String.format("Response[%d]", res.getStatusLine().getStatusCode()));
			result = res.getEntity();
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				in = result.getContent();

				handler.handleResponse(in);
			}
		} catch (Exception e) {
			IOException exception = new IOException("Could not parse the response");
			exception.initCause(e);
			throw exception;
		} finally {
			if (result != null) {
				result.consumeContent();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Debug.exception(e);
				}
			}
		}
	}

	/**
	 * GET, POST 요청에 대한 응답 처리
	 */
	public interface ResponseHandler {
		/**
		 * Receives the open body of a 200 reply; executeRequest closes the stream afterwards, so
		 * it must be fully read inside this call.
		 */
		void handleResponse(InputStream in) throws IOException, JSONException;
	}

	/**
	 * 서버에서 전달된 JSON 값을 처리
	 */
	public interface ResponseParser {
		/**
		 * Receives the whole reply as one JSON object; implementations copy its fields into the
		 * parser's result fields.
		 */
		void parseResponse(JSONObject message) throws JSONException, IOException;
	}
}
