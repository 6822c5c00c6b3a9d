// Stand-in for the app's API server, for local runs and tests.
// Plain JDK only. It keeps devices, users, verify codes, cards and uploaded files in memory for
// its run and binds to the loopback. Start: java -cp target/classes stubserver.ApiServer [port]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every API call is a POST (form or multipart) answered with HTTP 200 and a JSON object:
 * {"retCode", "retMsg", "function_name", "result"}. retCode is 1 on success, 0 on a refused
 * request (retMsg says why) and 401 for an unknown device_id or a wrong device_authkey. Uploaded
 * files and the short_url links are served with GET.
 */
public class ApiServer {

	static final int RET_SUCCESS = 1;
	static final int RET_FAILED = 0;
	static final int RET_WRONG_AUTHKEY = 401;

	static final String NEWEST_VERSION = "1.0.0";
	static final String UPDATE_URL = "market://details?id=com.bravatro.thanks.touch";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Random mRandom = new Random();

	private final Map<Integer, Device> mDevices = new HashMap<>();
	private final Map<Integer, User> mUsers = new HashMap<>();
	private final Map<Integer, VerifyKey> mVerifyKeys = new HashMap<>();
	private final Map<String, String> mLastCodes = new HashMap<>();
	private final TreeMap<Integer, Card> mCards = new TreeMap<>();
	private final Map<String, Part> mFiles = new HashMap<>();
	private int mNextDeviceId = 1;
	private int mNextUserId = 1;
	private int mNextKeyId = 1;
	private int mNextCardId = 1;
	private int mNextFileId = 1;

	static class Device {
		int id;
		String authkey;
		int usePush = 1;
		String pushToken;
		User user;
	}

	static class User {
		int id;
		String phone;
		String name;
		String birthday;
		int gender;
		String createdAt;
		String lastLoggedAt;
	}

	static class VerifyKey {
		int id;
		int deviceId;
		String phone;
		String publicKey;
		String code;
	}

	static class Card {
		int id;
		int group;
		User from;
		User to;
		String toPhone;
		String toName;
		String image;
		String audio;
		String locations;
		String createdAt;
		boolean read;
		boolean removedFromInbox;
		boolean removedFromSentbox;
		List<Integer> reportReasons = new ArrayList<>();
	}

	/** One multipart part, also how an uploaded file is kept. */
	static class Part {
		String name;
		String filename;
		String type;
		byte[] data;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private ApiServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newFixedThreadPool(8);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::exchange);
		mServer.start();
	}

	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the API server on port " + port, e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The last code "sent" to this phone number, or null. */
	public synchronized String getVerifyCode(String phone) {
		return mLastCodes.get(digits(phone));
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer server = start(port);
		System.out.println("API server stand-in on http://localhost:" + server.getPort() + "/");
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String base = "http://" + hostOf(ex);
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> params = new HashMap<>();
				Map<String, Part> files = new HashMap<>();
				readBody(ex, params, files);
				String json = toJson(call(path, params, files, base));
				send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(ex.getRequestMethod())) {
				serveGet(ex, path);
			} else {
				send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** host:port as the client addressed this server, so the URLs handed out work for it. */
	private String hostOf(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = "localhost";
		}
		if (host.lastIndexOf(':') <= host.lastIndexOf(']')) {
			host = host + ":" + getPort();
		}
		return host;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void serveGet(HttpExchange ex, String path) throws IOException {
		Part file;
		boolean isCard;
		synchronized (this) {
			file = mFiles.get(path);
			isCard = path.matches("/\\d+") && mCards.containsKey(Integer.parseInt(path.substring(1)));
		}
		if (file != null) {
			send(ex, 200, file.type, file.data);
		} else if (isCard) {
			String page = "<html><body>Open this link with the app to play the card.</body></html>\n";
			send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void readBody(HttpExchange ex, Map<String, String> params, Map<String, Part> files) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
			for (Part part : multipart(body, boundary)) {
				if (part.filename == null) {
					params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
				} else {
					files.put(part.name, part);
				}
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	private static List<Part> multipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headerEnd = indexOf(body, blankLine, start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			Part part = new Part();
			part.type = "application/octet-stream";
			for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					part.name = headerParam(line, "name");
					part.filename = headerParam(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.type = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			part.data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			if (part.name != null) {
				parts.add(part);
			}
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String header, String key) {
		for (String item : header.split(";")) {
			item = item.trim();
			if (item.startsWith(key + "=")) {
				return item.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- API

	private synchronized Map<String, Object> call(String path, Map<String, String> p, Map<String, Part> files, String base) {
		Map<String, Object> reply = new LinkedHashMap<>();
		try {
			Object result = api(path, p, files, base);
			reply.put("retCode", RET_SUCCESS);
			reply.put("retMsg", "success");
			reply.put("function_name", path.substring(1));
			reply.put("result", result);
		} catch (Fail f) {
			reply.put("retCode", f.code);
			reply.put("retMsg", f.getMessage());
			reply.put("function_name", path.substring(1));
		}
		System.out.println("POST " + path + " -> " + reply.get("retCode"));
		return reply;
	}

	private Object api(String path, Map<String, String> p, Map<String, Part> files, String base) {
		switch (path) {
		case "/device/create":
			return createDevice();
		case "/device/check_authkey": {
			Device device = auth(p);
			if (device.user != null) {
				device.user.lastLoggedAt = now();
			}
			return userInfoResult(device.user);
		}
		case "/device/update_push_info": {
			Device device = auth(p);
			device.usePush = intParam(p, "use_push", device.usePush);
			device.pushToken = p.get("push_token");
			return null;
		}
		case "/phone/request_verify_code":
			return requestVerifyCode(auth(p), digits(p.get("phone_number")));
		case "/phone/check_verify_code":
			return checkVerifyCode(auth(p), p);
		case "/user/update_info":
			return updateInfo(auth(p), p);
		case "/version/check":
			return versionCheck(p.get("market"));
		case "/voicemail/compose": {
			User me = member(auth(p));
			String image = keepFile(files.get("background_image"), ".jpg");
			String audio = keepFile(files.get("audio"), ".mp3");
			return send(me, p, image, audio, p.get("touched_locations"), base);
		}
		case "/voicemail/forward": {
			User me = member(auth(p));
			Card card = card(p, "target_voicemail_id");
			if (card.from != me && card.to != me) {
				throw new Fail(RET_FAILED, "This card cannot be forwarded.");
			}
			return send(me, p, card.image, card.audio, card.locations, base);
		}
		case "/voicemail/inbox":
		case "/voicemail/sentbox":
			return mailbox(member(auth(p)), path.endsWith("inbox"), p, base);
		case "/voicemail/get_info":
			return getInfo(auth(p), p, base);
		case "/voicemail/report": {
			User me = member(auth(p));
			Card card = card(p, "target_voicemail_id");
			int reason = intParam(p, "voicemail_report_reason_id", 0);
			card.reportReasons.add(reason);
			System.out.println("card " + card.id + " reported by user " + me.id + ", reason " + reason);
			return null;
		}
		case "/voicemail/remove": {
			User me = member(auth(p));
			Card card = card(p, "voicemail_id");
			int boxType = intParam(p, "box_type", 0);
			if (boxType == 1 && card.to == me) {
				card.removedFromInbox = true;
			} else if (boxType == 2 && card.from == me) {
				card.removedFromSentbox = true;
			} else {
				throw new Fail(RET_FAILED, "This card is not in that box.");
			}
			return null;
		}
		case "/voicemail/mark_as_read": {
			User me = member(auth(p));
			Card card = card(p, "voicemail_id");
			if (card.to != me) {
				throw new Fail(RET_FAILED, "This card was not sent to you.");
			}
			card.read = true;
			return null;
		}
		case "/voicemail/check_unread_count": {
			User me = member(auth(p));
			int unread = 0;
			for (Card card : mCards.values()) {
				if (inInbox(card, me) && !card.read) {
					unread++;
				}
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("unread_voicemail_count", unread);
			return result;
		}
		case "/voicemail/received_history":
			return receivedHistory(member(auth(p)));
		default:
			throw new Fail(RET_FAILED, "Unknown API " + path);
		}
	}

	private Object createDevice() {
		Device device = new Device();
		device.id = mNextDeviceId++;
		device.authkey = randomHex(32);
		mDevices.put(device.id, device);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("device_id", device.id);
		result.put("device_authkey", device.authkey);
		return result;
	}

	private Object requestVerifyCode(Device device, String phone) {
		if (phone.isEmpty()) {
			throw new Fail(RET_FAILED, "Please enter your phone number.");
		}
		VerifyKey key = new VerifyKey();
		key.id = mNextKeyId++;
		key.deviceId = device.id;
		key.phone = phone;
		key.publicKey = randomHex(16);
		key.code = String.format("%04d", mRandom.nextInt(10000));
		mVerifyKeys.put(key.id, key);
		mLastCodes.put(phone, key.code);
		System.out.println("verify code for " + phone + ": " + key.code);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("phone_verify_key_id", key.id);
		result.put("public_key", key.publicKey);
		return result;
	}

	private Object checkVerifyCode(Device device, Map<String, String> p) {
		VerifyKey key = mVerifyKeys.get(intParam(p, "phone_verify_key_id", 0));
		String code = p.get("private_key");
		if (key == null || key.deviceId != device.id || !key.phone.equals(digits(p.get("phone_number")))
				|| !key.publicKey.equals(p.get("public_key")) || code == null || !key.code.equals(code.trim())) {
			throw new Fail(RET_FAILED, "The verification code is not correct. Please check it and try again.");
		}
		mVerifyKeys.remove(key.id);
		User user = null;
		for (User u : mUsers.values()) {
			if (key.phone.equals(u.phone)) {
				user = u;
			}
		}
		if (user == null) {
			user = newUser(key.phone);
		}
		user.lastLoggedAt = now();
		device.user = user;
		return userInfoResult(user);
	}

	private Object updateInfo(Device device, Map<String, String> p) {
		String name = p.get("name");
		if (name == null || name.trim().isEmpty()) {
			throw new Fail(RET_FAILED, "Please enter your name.");
		}
		if (device.user == null) {
			device.user = newUser(null);
		}
		User user = device.user;
		user.name = name.trim();
		user.birthday = p.get("birthday");
		user.gender = intParam(p, "gender", user.gender);
		return userJson(user);
	}

	private Object versionCheck(String market) {
		Map<String, Object> version = new LinkedHashMap<>();
		version.put("id", 1);
		version.put("market", market == null ? "play_touch" : market);
		version.put("version", NEWEST_VERSION);
		version.put("is_force", 0);
		version.put("contents", "The newest version is " + NEWEST_VERSION + ".");
		version.put("url", UPDATE_URL);
		return List.of(version);
	}

	/** compose and forward: one card per receiver number, kept for numbers that have no user yet. */
	private Object send(User me, Map<String, String> p, String image, String audio, String locations, String base) {
		String numbers = p.get("phone_numbers");
		String names = p.get("names");
		String[] phones = numbers == null ? new String[0] : numbers.split("\\|", -1);
		String[] givenNames = names == null ? new String[0] : names.split("\\|", -1);
		List<String> notMembers = new ArrayList<>();
		int group = mNextCardId;
		int linkId = 0;
		for (int i = 0; i < phones.length; i++) {
			String phone = digits(phones[i]);
			if (phone.isEmpty()) {
				continue;
			}
			Card card = new Card();
			card.id = mNextCardId++;
			card.group = group;
			card.from = me;
			card.toPhone = phone;
			card.toName = i < givenNames.length ? givenNames[i] : "";
			card.to = userForPhone(phone);
			card.image = image;
			card.audio = audio;
			card.locations = locations == null ? "[]" : locations;
			card.createdAt = now();
			mCards.put(card.id, card);
			if (card.to == null) {
				notMembers.add(phones[i]);
			}
			if (linkId == 0 || (card.to == null && notMembers.size() == 1)) {
				linkId = card.id;
			}
		}
		if (linkId == 0) {
			throw new Fail(RET_FAILED, "Please choose a receiver.");
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("not_member_phone_numbers", notMembers);
		result.put("short_url", base + "/" + linkId);
		return result;
	}

	private Object mailbox(User me, boolean inbox, Map<String, String> p, String base) {
		int page = intParam(p, "page", 0);
		int pageCount = intParam(p, "page_count", 30);
		int target = intParam(p, "target_user_id", 0);
		List<Card> box = new ArrayList<>();
		for (Card card : mCards.descendingMap().values()) {
			User other = inbox ? card.from : card.to;
			boolean inBox = inbox ? inInbox(card, me) : card.from == me && !card.removedFromSentbox;
			if (inBox && (target <= 0 || (other != null && other.id == target))) {
				box.add(card);
			}
		}
		List<Object> items = new ArrayList<>();
		for (int i = Math.max(page, 0) * pageCount; i < box.size() && items.size() < pageCount; i++) {
			items.add(cardJson(box.get(i), base));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("total", box.size());
		result.put("page", page);
		result.put("page_count", pageCount);
		result.put("items", items);
		return result;
	}

	/** A landing link carries one card id; a receiver of the same send gets their own card. */
	private Object getInfo(Device device, Map<String, String> p, String base) {
		Card card = card(p, "voicemail_id");
		User me = device.user;
		if (me != null && card.from != me && card.to != me) {
			for (Card other : mCards.values()) {
				if (other.group == card.group && other.to == me) {
					card = other;
				}
			}
		}
		return cardJson(card, base);
	}

	private Object receivedHistory(User me) {
		Map<User, Integer> counts = new LinkedHashMap<>();
		for (Card card : mCards.descendingMap().values()) {
			if (inInbox(card, me)) {
				counts.merge(card.from, 1, Integer::sum);
			}
		}
		List<Object> items = new ArrayList<>();
		for (Map.Entry<User, Integer> entry : counts.entrySet()) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("target_user_info", userJson(entry.getKey()));
			item.put("target_user_id", entry.getKey().id);
			item.put("count", entry.getValue());
			items.add(item);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("total", items.size());
		result.put("items", items);
		return result;
	}

	// ---------------------------------------------------------------- state helpers

	private Device auth(Map<String, String> p) {
		Device device = null;
		try {
			device = mDevices.get(Integer.parseInt(p.getOrDefault("device_id", "").trim()));
		} catch (NumberFormatException e) {
			// an unreadable device_id is answered like an unknown one
		}
		if (device == null || !device.authkey.equals(p.get("device_authkey"))) {
			throw new Fail(RET_WRONG_AUTHKEY, "The device is not registered or its auth key is wrong.");
		}
		return device;
	}

	private static User member(Device device) {
		if (device.user == null || device.user.name == null) {
			throw new Fail(RET_FAILED, "Please finish signing up first.");
		}
		return device.user;
	}

	private Card card(Map<String, String> p, String key) {
		Card card = mCards.get(intParam(p, key, 0));
		if (card == null) {
			throw new Fail(RET_FAILED, "The card does not exist.");
		}
		return card;
	}

	private static boolean inInbox(Card card, User me) {
		return card.to == me && !card.removedFromInbox;
	}

	private User newUser(String phone) {
		User user = new User();
		user.id = mNextUserId++;
		user.phone = phone;
		user.createdAt = now();
		user.lastLoggedAt = user.createdAt;
		mUsers.put(user.id, user);
		if (phone != null) {
			for (Card card : mCards.values()) {
				if (card.to == null && samePhone(phone, card.toPhone)) {
					card.to = user;
				}
			}
		}
		return user;
	}

	private User userForPhone(String phone) {
		for (User user : mUsers.values()) {
			if (user.phone != null && samePhone(user.phone, phone)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The app sends numbers as country code plus national number without its leading 0
	 * ("01012345678" with "82" gives "821012345678"). A number still in local form, as a contact's
	 * number may be, matches when its 0 stands for a country code of 1 to 3 digits.
	 */
	static boolean samePhone(String user, String sent) {
		if (user.equals(sent)) {
			return true;
		}
		if (sent.length() > 1 && sent.charAt(0) == '0') {
			String rest = sent.substring(1);
			int codeLength = user.length() - rest.length();
			return codeLength >= 1 && codeLength <= 3 && user.endsWith(rest);
		}
		return false;
	}

	static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	private static int intParam(Map<String, String> p, String key, int fallback) {
		String value = p.get(key);
		if (value == null || value.trim().isEmpty()) {
			return fallback;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new Fail(RET_FAILED, "Bad value for " + key + ".");
		}
	}

	private String keepFile(Part part, String extension) {
		if (part == null) {
			return null;
		}
		String name = part.filename == null ? "" : part.filename;
		int dot = name.lastIndexOf('.');
		String path = "/files/" + mNextFileId++ + (dot >= 0 ? name.substring(dot) : extension);
		if (path.endsWith(".mp3")) {
			part.type = "audio/mpeg";
		}
		mFiles.put(path, part);
		return path;
	}

	private String randomHex(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(mRandom.nextInt(16)));
		}
		return sb.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	// ---------------------------------------------------------------- JSON

	/** check_authkey and check_verify_code: user_info only for a user who finished signing up. */
	private Object userInfoResult(User user) {
		Map<String, Object> result = new LinkedHashMap<>();
		if (user != null && user.name != null) {
			result.put("user_info", userJson(user));
		}
		return result;
	}

	private Map<String, Object> userJson(User user) {
		int sent = 0;
		int received = 0;
		for (Card card : mCards.values()) {
			sent += card.from == user ? 1 : 0;
			received += card.to == user ? 1 : 0;
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", user.id);
		json.put("name", user.name);
		json.put("phone_number", user.phone);
		json.put("birthday", user.birthday);
		json.put("gender", user.gender);
		json.put("is_member", 1);
		json.put("voicemail_sent_count", sent);
		json.put("voicemail_received_count", received);
		json.put("created_at", user.createdAt);
		json.put("last_logged_at", user.lastLoggedAt);
		return json;
	}

	private Map<String, Object> cardJson(Card card, String base) {
		Map<String, Object> target;
		if (card.to != null) {
			target = userJson(card.to);
		} else {
			target = new LinkedHashMap<>();
			target.put("id", 0);
			target.put("name", card.toName);
			target.put("phone_number", card.toPhone);
			target.put("is_member", 0);
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", card.id);
		json.put("user_id", card.from.id);
		json.put("target_user_id", card.to == null ? 0 : card.to.id);
		json.put("is_read", card.read ? 1 : 0);
		json.put("is_public", 0);
		json.put("background_image_url", card.image == null ? "" : base + card.image);
		json.put("background_thumb_image_url", card.image == null ? "" : base + card.image);
		json.put("audio_url", card.audio == null ? "" : base + card.audio);
		json.put("touched_locations", card.locations);
		json.put("contents", "");
		json.put("created_at", card.createdAt);
		json.put("user_info", userJson(card.from));
		json.put("target_user_info", target);
		return json;
	}

	/** Writes maps, lists, strings and numbers; a null map value leaves the key out. ASCII only. */
	static String toJson(Object value) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, value);
		return sb.toString();
	}

	private static void writeJson(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			String separator = "{";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (entry.getValue() != null) {
					sb.append(separator);
					separator = ",";
					writeJson(sb, String.valueOf(entry.getKey()));
					sb.append(':');
					writeJson(sb, entry.getValue());
				}
			}
			sb.append(separator.equals("{") ? "{}" : "}");
		} else if (value instanceof List) {
			String separator = "[";
			for (Object item : (List<?>) value) {
				sb.append(separator);
				separator = ",";
				writeJson(sb, item);
			}
			sb.append(separator.equals("[") ? "[]" : "]");
		} else if (value instanceof Number) {
			sb.append(value);
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
