/*
 * Holds the JSON key names shared by requests and replies of the service API, so parsers name each
 * field by one constant rather than repeating its text. EtcParser uses MARKET as a form parameter
 * name and reads RETCODE, RETMESSAGE, FUNCTION_NAME and RESULT from replies, then ID, MARKET,
 * VERSION, IS_FORCE, CONTENTS and URL from each entry of the result array. Each value is the exact
 * key text matched in the JSON, so changing a value changes what is sent or found.
 */
package com.bravatro.thanks.touch.json;

final public class Element {

	public static final String ID = "id";

	public static final String PUBLIC_KEY = "public_key";
    public static final String COVER_IMAGE_URL = "cover_image_url";
    public static final String IS_MEMBER = "is_member";
    public static final String IS_PUBLIC = "is_public";

	public static final String FUNCTION_NAME = "function_name";
	/**
	 * Written in camelCase like RETMESSAGE, unlike the snake_case keys around it; EtcParser reads
	 * it as an int into mResultCode.
	 */
	public static final String RETCODE = "retCode";
	/**
	 * In the version check this key holds an array of objects; when it is missing or null, no
	 * result list is stored.
	 */
	public static final String RESULT = "result";
	public static final String ITEMS = "items";

	public static final String USER_INFO = "user_info";

	public static final String PHONE_NUMBER = "phone_number";
	public static final String NAME = "name";
	public static final String BIRTHDAY = "birthday";
	public static final String GENDER = "gender";
	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_AUTHKEY = "device_authkey";
	public static final String CREATED_AT = "created_at";
	public static final String LAST_LOGGED_AT = "last_logged_at";
	public static final String THANKS_COUNT = "thanks_count";
	public static final String FRIEND_STATE = "friend_state";
	public static final String FRIEND_COUNT = "friend_count";

	public static final String IS_TOUCH_MEMBER = "is_touch_member";
	public static final String IS_THANKS_BY_ME = "is_thanks_by_me";
    public static final String IS_SNS_MEMEBER = "is_sns_member";

	public static final String RELATED_CARD_COUNT = "related_card_count";

	public static final String VIEWED_COUINT = "viewed_count";
	public static final String COMMENTED_COUNT = "commented_count";

	public static final String CARD_COMBO_COUNT = "card_combo_count";
	public static final String VOICEMAIL_ID = "voicemail_id";
	public static final String TOTAL = "total";
	public static final String UNREAD_VOICEMAIL_COUNT = "unread_voicemail_count";
	public static final String IS_ARCHIVED = "is_archived";
	public static final String IS_DELETED = "is_deleted";
	public static final String PHONE_VERIFY_KEY_ID = "phone_verify_key_id";

	/**
	 * Used twice by EtcParser: as the version text inside each result entry and as the mResultMap
	 * key under which the list of Version objects is stored.
	 */
	public static final String VERSION = "version";

	public static final String COUNT = "count";

	public static final String USER_ID = "user_id";

	public static final String TARGET_USER_INFO = "target_user_info";
	public static final String TARGET_USER_ID = "target_user_id";
	public static final String BACKGROUND_THUMB_IMAGE_URL = "background_thumb_image_url";
	public static final String BACKGROUND_IMAGE_URL = "background_image_url";
	public static final String PROFILE_IMAGE_URL = "profile_image_url";
	public static final String PAGE_COUNT = "page_count";
	public static final String PAGE = "page";
	public static final String NOT_MEMBER_PHONE_NUMBERS = "not_member_phone_numbers";
	public static final String TOUCHED_LOCATIONS = "touched_locations";
	public static final String NEW_VOICEMAIL_COUNT = "new_voicemail_count";
	public static final String VOICEMAIL_RECEIVED_COUNT = "voicemail_received_count";
	public static final String VOICEMAIL_SENT_COUNT = "voicemail_sent_count";
	public static final String HAPPY_SCORE = "happy_score";
	public static final String IS_READ = "is_read";
	public static final String CONTENTS = "contents";
	public static final String PARENT_CARD_ID = "parent_card_id";
	public static final String COMMENT = "comment";
	public static final String TEXT = "text";
	public static final String IMAGE_URL = "image_url";
	public static final String AUDIO_URL = "audio_url";
	public static final String VOICE_URL = "voice_url";
	public static final String SHORT_URL = "short_url";
	public static final String URL = "url";
	/**
	 * Sent as a form parameter by the version check and read back from each returned entry.
	 */
	public static final String MARKET = "market";
	/**
	 * Read with getInt, so the reply must hold a number here.
	 */
	public static final String IS_FORCE = "is_force";
	public static final String DURATIONS = "durations";
	public static final String HAS_NEW = "has_new";
	public static final String VIRUS_COUNT = "virus_count";
	/**
	 * EtcParser copies this string into mResultMsg.
	 */
	public static final String RETMESSAGE = "retMsg";

}
