/*
 * Keeps the app's settings and credentials in the default SharedPreferences, each behind a static
 * getter and setter pair that caches the value in a static field. A getter returns the cached
 * field when it differs from its sentinel (null for strings and Booleans, -1 for ints); otherwise
 * it reads the stored entry, fills the cache and returns it. A setter writes the cache first and
 * then commits the new value synchronously. Most string entries and both flags pass through
 * encrypt and decrypt with a class-wide key, IV and AES_256, while layout strings and integer
 * counts are stored as plain values. getWsCodeCrypt builds on the decrypted CA key and IV and
 * caches its own result, which several setters reset.
 */
package my.com.quavero.iremitmoneyxpress.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.stad.android.common.dataprotection.CryptHelper;
import com.stad.android.common.util.Util;

public class Prefs {
	/**
	 * Key and IV handed to CryptHelper by encrypt and decrypt for every encrypted entry; entries
	 * already on disk were encrypted with the values in force when they were written, so changing
	 * these or PREF_ENC_ALGORITHM changes what decrypt makes of them.
	 */
	private static final String PREF_ENC_KEY = CryptHelper.dofc("");
	private static final String PREF_ENC_IV = CryptHelper.dofc("");
	private static final CryptHelper.EncryptionAlgorithm PREF_ENC_ALGORITHM = CryptHelper.EncryptionAlgorithm.AES_256;
	/**
	 * Preference key names, each paired with a *_VALUE cache field below; renaming a key leaves
	 * any value saved under the old name unread.
	 */
	private static String CA_REG_DEVICE = "caRegDevice";
	private static String APP_VERSION_NAME = "appVersionName";
	private static String LAYOUT_MEMBER_LIST_ITEM = "layoutMemberListItem";
	private static String LAYOUT_VEHICLE_LIST_ITEM = "layoutVehicleListItem";
	private static String LAYOUT_SERVICE_HISTORY_LIST_ITEM = "layoutServiceHistoryListItem";
	private static String LAYOUT_PUBLISH_LIST_ITEM = "layoutPublishListItem";
	private static String LAYOUT_CARD_HOLDER_LIST_ITEM = "layoutCardHolderListItem";
	private static String LAYOUT_TELCO_LIST_ITEM = "layoutTelCoListItem";
	private static String LAYOUT_EMERGENCY_LIST_ITEM = "layoutEmergencyListItem";
	private static String MEMBER_NO = "memberNo";
	private static String MEMBER_PWD = "memberPwd";
	private static String MERCHANT_NO = "merchantNo";
	private static String USER_LATITUDE = "userLatitude";
	private static String USER_LONGITUDE = "userLongitude";
	private static String CA_UID = "caUid";
	private static String CA_PWD = "caPwd";
	private static String USER_UID = "userId";
	private static String USER_TYPE = "userType";
	private static String USER_PWD = "userPwd";
	private static String USER_COUNTRY = "userCountry";
	private static String CA_ENC_KEY = "caEncKey";
	private static String CA_ENC_IV = "caEncIv";
	private static String CA_ENC_DATA = "caEncData";
	private static String CA_CARSERWS_URL = "caCarserWsUrl";
	private static String CA_MEMBER_LIST_BATCH_COUNT = "caMemberListBatchCount";
	private static String CA_VEHICLE_LIST_BATCH_COUNT = "caVehicleListBatchCount";
	private static String CA_SERVICE_HISTORY_LIST_BATCH_COUNT = "caServiceHistoryListBatchCount";
	private static String CA_PUBLISH_LIST_BATCH_COUNT = "caPublishListBatchCount";
	private static String CA_CARD_HOLDER_LIST_BATCH_COUNT = "caCardHolderListBatchCount";
	private static String CA_TELCO_LIST_BATCH_COUNT = "caTelcoListBatchCount";
	private static String CA_EMERGENCY_LIST_BATCH_COUNT = "caEmergencyListBatchCount";
	/**
	 * Per-key caches. null means not yet loaded; once a getter loads an entry, even an empty
	 * string, later calls skip SharedPreferences until a setter replaces the field.
	 */
	private static String APP_VERSION_NAME_VALUE = null;
	private static String LAYOUT_MEMBER_LIST_ITEM_VALUE = null;
	private static String LAYOUT_VEHICLE_LIST_ITEM_VALUE = null;
	private static String LAYOUT_SERVICE_HISTORY_LIST_ITEM_VALUE = null;
	private static String LAYOUT_PUBLISH_LIST_ITEM_VALUE = null;
	private static String LAYOUT_CARD_HOLDER_LIST_ITEM_VALUE = null;
	private static String LAYOUT_TELCO_LIST_ITEM_VALUE = null;
	private static String LAYOUT_EMERGENCY_LIST_ITEM_VALUE = null;
	private static String MEMBER_NO_VALUE = null;
	private static String MEMBER_PWD_VALUE = null;
	private static String MERCHANT_NO_VALUE = null;
	private static String USER_LATITUDE_VALUE = null;
	private static String USER_LONGITUDE_VALUE = null;
	private static String CA_UID_VALUE = CryptHelper.dofc("");
	private static String CA_PWD_VALUE = CryptHelper.dofc("");
	private static String USER_UID_VALUE = null;
	private static String USER_TYPE_VALUE = null;
	private static String USER_PWD_VALUE = null;
	private static String USER_COUNTRY_VALUE = null;
	private static String CA_ENC_KEY_VALUE = null;
	private static String CA_ENC_IV_VALUE = null;
	/**
	 * Boolean rather than boolean so that null can mark the flag as not yet loaded.
	 */
	private static Boolean CA_ENC_DATA_VALUE = null;
	private static Boolean CA_REG_DEVICE_VALUE = null;
	private static String CA_CARSERWS_URL_VALUE = null;
	/**
	 * -1 marks an unloaded count, so a stored or set value of -1 is never held: the next getter
	 * call reads SharedPreferences again.
	 */
	private static int CA_MEMBER_LIST_BATCH_COUNT_VALUE = -1;
	private static int CA_VEHICLE_LIST_BATCH_COUNT_VALUE = -1;
	private static int CA_SERVICE_HISTORY_LIST_BATCH_COUNT_VALUE = -1;
	private static int CA_PUBLISH_LIST_BATCH_COUNT_VALUE = -1;
	private static int CA_CARD_HOLDER_LIST_BATCH_COUNT_VALUE = -1;
	private static int CA_TELCO_LIST_BATCH_COUNT_VALUE = -1;
	private static int CA_EMERGENCY_LIST_BATCH_COUNT_VALUE = -1;
	private static String CA_GCMWS_URL = "caGcmWsUrl";
	private static String CA_GCMWS_URL_VALUE = null;
	private static String GCM_REG_ID = "gcmRegId";
	private static String GCM_REG_ID_VALUE = null;
	private static String NOTI_PEND_COUNT = "notiPendCount";
	/**
	 * Uses the same -1 sentinel as the batch counts, although its stored default is 0.
	 */
	private static int NOTI_PEND_COUNT_VALUE = -1;
	/**
	 * Cached output of getWsCodeCrypt; reset to null by setMemberNo, setMerchantNo, setCaUid,
	 * setCaEncKey and setCaEncIv.
	 */
	private static String WS_CODE_CRYPT_VALUE = null;

	/**
	 * The entry is plain text with "" as the default; that "" is cached too, so the stored entry
	 * is not read again until setAppVersionName replaces the field.
	 */
	public static String getAppVersionName(Context context) {
		String result;
		if (APP_VERSION_NAME_VALUE != null) {
			result = APP_VERSION_NAME_VALUE;
		} else {
			APP_VERSION_NAME_VALUE = getPrefs(context).getString(APP_VERSION_NAME, "");
			result = APP_VERSION_NAME_VALUE;
		}
		return result;
	}

	/**
	 * Layout entries are stored unencrypted, unlike the member and user entries further down.
	 */
	public static String getLayoutServiceHistoryListItem(Context context) {
		String result;
		if (LAYOUT_SERVICE_HISTORY_LIST_ITEM_VALUE != null)
			result = LAYOUT_SERVICE_HISTORY_LIST_ITEM_VALUE;
		else {
			LAYOUT_SERVICE_HISTORY_LIST_ITEM_VALUE = getPrefs(context).getString(
					LAYOUT_SERVICE_HISTORY_LIST_ITEM, "");
			result = LAYOUT_SERVICE_HISTORY_LIST_ITEM_VALUE;
		}
		return result;
	}

	/**
	 * Defaults to 50: on a fresh install the first call caches 50 and later calls return it
	 * directly. No setter in this class writes this key.
	 */
	public static int getCaServiceHistoryListBatchCount(Context context) {
		int count;
		if (CA_SERVICE_HISTORY_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_SERVICE_HISTORY_LIST_BATCH_COUNT_VALUE;
		else {
			CA_SERVICE_HISTORY_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(
					CA_SERVICE_HISTORY_LIST_BATCH_COUNT, 50);
			count = CA_SERVICE_HISTORY_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	/**
	 * The cache is assigned before the commit, so getLayoutPublishListItem returns the new value
	 * even if commit reports failure; its boolean result is ignored.
	 */
	public static void setLayoutPublishListItem(Context context, String value) {
		LAYOUT_PUBLISH_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_PUBLISH_LIST_ITEM, value).commit();
	}

	/**
	 * Same pattern as the other batch counts, with a default of 50 when the key is absent.
	 */
	public static int getCaPublishListBatchCount(Context context) {
		int count;
		if (CA_PUBLISH_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_PUBLISH_LIST_BATCH_COUNT_VALUE;
		else {
			CA_PUBLISH_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(
					CA_PUBLISH_LIST_BATCH_COUNT, 50);
			count = CA_PUBLISH_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	/**
	 * commit writes to disk synchronously on the calling thread, unlike apply.
	 */
	public static void setLayoutCardHolderListItem(Context context, String value) {
		LAYOUT_CARD_HOLDER_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_CARD_HOLDER_LIST_ITEM, value).commit();
	}

	/**
	 * A stored value other than -1 is cached on first read; a stored -1 causes a fresh read on
	 * every call.
	 */
	public static int getCaCardHolderListBatchCount(Context context) {
		int count;
		if (CA_CARD_HOLDER_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_CARD_HOLDER_LIST_BATCH_COUNT_VALUE;
		else {
			CA_CARD_HOLDER_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(
					CA_CARD_HOLDER_LIST_BATCH_COUNT, 50);
			count = CA_CARD_HOLDER_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	/**
	 * When the key is absent the default is encrypt("true"), which decrypt turns back into "true",
	 * so the flag is TRUE. If decryption throws, decrypt yields null and Boolean.valueOf(null) is
	 * FALSE, and that FALSE is cached.
	 */
	public static Boolean getCaRegDevice(Context context) {
		Boolean flag;
		if (CA_REG_DEVICE_VALUE != null) {
			flag = CA_REG_DEVICE_VALUE;
		} else {
			CA_REG_DEVICE_VALUE = Boolean.valueOf(decrypt(getPrefs(context).getString(
					CA_REG_DEVICE, encrypt("true"))));
			flag = CA_REG_DEVICE_VALUE;
		}
		return flag;
	}

	public static void setLayoutTelcoListItem(Context context, String value) {
		LAYOUT_TELCO_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_TELCO_LIST_ITEM, value).commit();
	}

	/**
	 * Defaults to 50; this getter has no matching setter in this class.
	 */
	public static int getCaTelcoListBatchCount(Context context) {
		int count;
		if (CA_TELCO_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_TELCO_LIST_BATCH_COUNT_VALUE;
		else {
			CA_TELCO_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(CA_TELCO_LIST_BATCH_COUNT, 50);
			count = CA_TELCO_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	public static void setLayoutEmergencyListItem(Context context, String value) {
		LAYOUT_EMERGENCY_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_EMERGENCY_LIST_ITEM, value).commit();
	}

	/**
	 * Defaults to 50 like the other list counts except the member list.
	 */
	public static int getCaEmergencyListBatchCount(Context context) {
		int count;
		if (CA_EMERGENCY_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_EMERGENCY_LIST_BATCH_COUNT_VALUE;
		else {
			CA_EMERGENCY_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(CA_EMERGENCY_LIST_BATCH_COUNT, 50);
			count = CA_EMERGENCY_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	public static void setLayoutServiceHistoryListItem(Context context, String value) {
		LAYOUT_SERVICE_HISTORY_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_SERVICE_HISTORY_LIST_ITEM, value).commit();
	}

	/**
	 * Stores the string as given, without encryption; getLayoutVehicleListItem reads it back
	 * verbatim.
	 */
	public static void setLayoutVehicleListItem(Context context, String value) {
		LAYOUT_VEHICLE_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_VEHICLE_LIST_ITEM, value).commit();
	}

	public static String getLayoutVehicleListItem(Context context) {
		String result;
		if (LAYOUT_VEHICLE_LIST_ITEM_VALUE != null)
			result = LAYOUT_VEHICLE_LIST_ITEM_VALUE;
		else {
			LAYOUT_VEHICLE_LIST_ITEM_VALUE = getPrefs(context).getString(LAYOUT_VEHICLE_LIST_ITEM, "");
			result = LAYOUT_VEHICLE_LIST_ITEM_VALUE;
		}
		return result;
	}

	/**
	 * Defaults to 50 when nothing is stored.
	 */
	public static int getCaVehicleListBatchCount(Context context) {
		int count;
		if (CA_VEHICLE_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_VEHICLE_LIST_BATCH_COUNT_VALUE;
		else {
			CA_VEHICLE_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(CA_VEHICLE_LIST_BATCH_COUNT, 50);
			count = CA_VEHICLE_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	/**
	 * Reads the plain entry written by setLayoutMemberListItem, or "" if none.
	 */
	public static String getLayoutMemberListItem(Context context) {
		String result;
		if (LAYOUT_MEMBER_LIST_ITEM_VALUE != null)
			result = LAYOUT_MEMBER_LIST_ITEM_VALUE;
		else {
			LAYOUT_MEMBER_LIST_ITEM_VALUE = getPrefs(context).getString(LAYOUT_MEMBER_LIST_ITEM, "");
			result = LAYOUT_MEMBER_LIST_ITEM_VALUE;
		}
		return result;
	}

	public static String getLayoutPublishListItem(Context context) {
		String result;
		if (LAYOUT_PUBLISH_LIST_ITEM_VALUE != null)
			result = LAYOUT_PUBLISH_LIST_ITEM_VALUE;
		else {
			LAYOUT_PUBLISH_LIST_ITEM_VALUE = getPrefs(context).getString(LAYOUT_PUBLISH_LIST_ITEM, "");
			result = LAYOUT_PUBLISH_LIST_ITEM_VALUE;
		}
		return result;
	}

	/**
	 * Loaded once; a "" result for an absent key is cached just like a real value.
	 */
	public static String getLayoutCardHolderListItem(Context context) {
		String result;
		if (LAYOUT_CARD_HOLDER_LIST_ITEM_VALUE != null)
			result = LAYOUT_CARD_HOLDER_LIST_ITEM_VALUE;
		else {
			LAYOUT_CARD_HOLDER_LIST_ITEM_VALUE = getPrefs(context).getString(
					LAYOUT_CARD_HOLDER_LIST_ITEM, "");
			result = LAYOUT_CARD_HOLDER_LIST_ITEM_VALUE;
		}
		return result;
	}

	public static String getLayoutTelcoListItem(Context context) {
		String result;
		if (LAYOUT_TELCO_LIST_ITEM_VALUE != null)
			result = LAYOUT_TELCO_LIST_ITEM_VALUE;
		else {
			LAYOUT_TELCO_LIST_ITEM_VALUE = getPrefs(context).getString(LAYOUT_TELCO_LIST_ITEM, "");
			result = LAYOUT_TELCO_LIST_ITEM_VALUE;
		}
		return result;
	}

	public static String getLayoutEmergencyListItem(Context context) {
		String result;
		if (LAYOUT_EMERGENCY_LIST_ITEM_VALUE != null)
			result = LAYOUT_EMERGENCY_LIST_ITEM_VALUE;
		else {
			LAYOUT_EMERGENCY_LIST_ITEM_VALUE = getPrefs(context).getString(LAYOUT_EMERGENCY_LIST_ITEM, "");
			result = LAYOUT_EMERGENCY_LIST_ITEM_VALUE;
		}
		return result;
	}

	/**
	 * An absent key gives "", which decrypt returns as "" without calling CryptHelper. If
	 * decryption throws, decrypt returns null, nothing is cached, and the next call tries again.
	 */
	public static String getMemberNo(Context context) {
		String result;
		if (MEMBER_NO_VALUE != null)
			result = MEMBER_NO_VALUE;
		else {
			MEMBER_NO_VALUE = decrypt(getPrefs(context).getString(MEMBER_NO, ""));
			result = MEMBER_NO_VALUE;
		}
		return result;
	}

	/**
	 * Decrypted with the class-wide key; the plain password stays in the static cache for the life
	 * of the process once loaded.
	 */
	public static String getMemberPwd(Context context) {
		String result;
		if (MEMBER_PWD_VALUE != null)
			result = MEMBER_PWD_VALUE;
		else {
			MEMBER_PWD_VALUE = decrypt(getPrefs(context).getString(MEMBER_PWD, ""));
			result = MEMBER_PWD_VALUE;
		}
		return result;
	}

	/**
	 * Same load-and-cache path as getMemberNo.
	 */
	public static String getMerchantNo(Context context) {
		String result;
		if (MERCHANT_NO_VALUE != null)
			result = MERCHANT_NO_VALUE;
		else {
			MERCHANT_NO_VALUE = decrypt(getPrefs(context).getString(MERCHANT_NO, ""));
			result = MERCHANT_NO_VALUE;
		}
		return result;
	}

	/**
	 * Prefs are consulted only while CA_UID_VALUE is null; its static initializer sets it from
	 * CryptHelper.dofc, so whether the first call reads prefs depends on that result.
	 */
	public static String getCaUid(Context context) {
		String result;
		if (CA_UID_VALUE != null)
			result = CA_UID_VALUE;
		else {
			CA_UID_VALUE = decrypt(getPrefs(context).getString(CA_UID, ""));
			result = CA_UID_VALUE;
		}
		return result;
	}

	/**
	 * Like getCaUid, the cache starts from CryptHelper.dofc rather than null, so the stored entry
	 * is read only while the field is null.
	 */
	public static String getCaPwd(Context context) {
		String result;
		if (CA_PWD_VALUE != null)
			result = CA_PWD_VALUE;
		else {
			CA_PWD_VALUE = decrypt(getPrefs(context).getString(CA_PWD, ""));
			result = CA_PWD_VALUE;
		}
		return result;
	}

	/**
	 * The coordinate is kept as an encrypted string; no parsing to a number happens here.
	 */
	public static String getUserLatitude(Context context) {
		String result;
		if (USER_LATITUDE_VALUE != null)
			result = USER_LATITUDE_VALUE;
		else {
			USER_LATITUDE_VALUE = decrypt(getPrefs(context).getString(USER_LATITUDE, ""));
			result = USER_LATITUDE_VALUE;
		}
		return result;
	}

	public static String getUserLongitude(Context context) {
		String result;
		if (USER_LONGITUDE_VALUE != null)
			result = USER_LONGITUDE_VALUE;
		else {
			USER_LONGITUDE_VALUE = decrypt(getPrefs(context).getString(USER_LONGITUDE, ""));
			result = USER_LONGITUDE_VALUE;
		}
		return result;
	}

	/**
	 * Decrypted on first read; an absent entry gives "".
	 */
	public static String getUserUid(Context context) {
		String result;
		if (USER_UID_VALUE != null)
			result = USER_UID_VALUE;
		else {
			USER_UID_VALUE = decrypt(getPrefs(context).getString(USER_UID, ""));
			result = USER_UID_VALUE;
		}
		return result;
	}

	public static String getUserType(Context context) {
		String result;
		if (USER_TYPE_VALUE != null)
			result = USER_TYPE_VALUE;
		else {
			USER_TYPE_VALUE = decrypt(getPrefs(context).getString(USER_TYPE, ""));
			result = USER_TYPE_VALUE;
		}
		return result;
	}

	/**
	 * Same path as getMemberPwd, under a separate key.
	 */
	public static String getUserPwd(Context context) {
		String result;
		if (USER_PWD_VALUE != null)
			result = USER_PWD_VALUE;
		else {
			USER_PWD_VALUE = decrypt(getPrefs(context).getString(USER_PWD, ""));
			result = USER_PWD_VALUE;
		}
		return result;
	}

	public static String getUserCountry(Context context) {
		String result;
		if (USER_COUNTRY_VALUE != null)
			result = USER_COUNTRY_VALUE;
		else {
			USER_COUNTRY_VALUE = decrypt(getPrefs(context).getString(USER_COUNTRY, ""));
			result = USER_COUNTRY_VALUE;
		}
		return result;
	}

	/**
	 * Part of the key material getWsCodeCrypt passes to CryptHelper.encryptText, itself stored
	 * encrypted under PREF_ENC_KEY.
	 */
	public static String getCaEncKey(Context context) {
		String result;
		if (CA_ENC_KEY_VALUE != null)
			result = CA_ENC_KEY_VALUE;
		else {
			CA_ENC_KEY_VALUE = decrypt(getPrefs(context).getString(CA_ENC_KEY, ""));
			result = CA_ENC_KEY_VALUE;
		}
		return result;
	}

	/**
	 * Paired with getCaEncKey as the IV for getWsCodeCrypt.
	 */
	public static String getCaEncIv(Context context) {
		String result;
		if (CA_ENC_IV_VALUE != null)
			result = CA_ENC_IV_VALUE;
		else {
			CA_ENC_IV_VALUE = decrypt(getPrefs(context).getString(CA_ENC_IV, ""));
			result = CA_ENC_IV_VALUE;
		}
		return result;
	}

	/**
	 * With no stored entry, "" decrypts to "" and Boolean.valueOf("") is FALSE, which is cached;
	 * this differs from getCaRegDevice, whose default is TRUE.
	 */
	public static Boolean getCaEncData(Context context) {
		Boolean flag;
		if (CA_ENC_DATA_VALUE != null) {
			flag = CA_ENC_DATA_VALUE;
		} else {
			CA_ENC_DATA_VALUE = Boolean.valueOf(decrypt(getPrefs(context).getString(CA_ENC_DATA, "")));
			flag = CA_ENC_DATA_VALUE;
		}
		return flag;
	}

	/**
	 * Returns the decrypted string, or "" when nothing is stored.
	 */
	public static String getCaCarserWsUrl(Context context) {
		String result;
		if (CA_CARSERWS_URL_VALUE != null)
			result = CA_CARSERWS_URL_VALUE;
		else {
			CA_CARSERWS_URL_VALUE = decrypt(getPrefs(context).getString(CA_CARSERWS_URL, ""));
			result = CA_CARSERWS_URL_VALUE;
		}
		return result;
	}

	/**
	 * Defaults to 10, not 50, and is the only batch count with a setter here.
	 */
	public static int getCaMemberListBatchCount(Context context) {
		int count;
		if (CA_MEMBER_LIST_BATCH_COUNT_VALUE != -1)
			count = CA_MEMBER_LIST_BATCH_COUNT_VALUE;
		else {
			CA_MEMBER_LIST_BATCH_COUNT_VALUE = getPrefs(context).getInt(CA_MEMBER_LIST_BATCH_COUNT, 10);
			count = CA_MEMBER_LIST_BATCH_COUNT_VALUE;
		}
		return count;
	}

	/**
	 * Decrypted and cached on first read like the other encrypted strings.
	 */
	public static String getCaGcmWsUrl(Context context) {
		String result;
		if (CA_GCMWS_URL_VALUE != null)
			result = CA_GCMWS_URL_VALUE;
		else {
			CA_GCMWS_URL_VALUE = decrypt(getPrefs(context).getString(CA_GCMWS_URL, ""));
			result = CA_GCMWS_URL_VALUE;
		}
		return result;
	}
	/**
	 * Returns "" until setGcmRegId has stored a value.
	 */
	public static String getGcmRegId(Context context) {
		String result;
		if (GCM_REG_ID_VALUE != null)
			result = GCM_REG_ID_VALUE;
		else {
			GCM_REG_ID_VALUE = decrypt(getPrefs(context).getString(GCM_REG_ID, ""));
			result = GCM_REG_ID_VALUE;
		}
		return result;
	}

	/**
	 * Defaults to 0; since 0 is not the -1 sentinel, the default is cached on first read.
	 */
	public static int getNotiPendCount(Context context) {
		int count;
		if (NOTI_PEND_COUNT_VALUE != -1)
			count = NOTI_PEND_COUNT_VALUE;
		else {
			NOTI_PEND_COUNT_VALUE = getPrefs(context).getInt(NOTI_PEND_COUNT, 0);
			count = NOTI_PEND_COUNT_VALUE;
		}
		return count;
	}

	/**
	 * Once a result is cached, it is returned without looking at wsCode or encAlgortihm until one
	 * of the resetting setters clears WS_CODE_CRYPT_VALUE.
	 */
	public static String getWsCodeCrypt(Context context, String wsCode, CryptHelper.EncryptionAlgorithm encAlgortihm) {
		String result;
		if (WS_CODE_CRYPT_VALUE != null)
			result = WS_CODE_CRYPT_VALUE;
		else {
			try {
				// Encrypts with the decrypted CA key and IV from getCaEncKey and getCaEncIv, not
				// with PREF_ENC_KEY and PREF_ENC_IV.
				WS_CODE_CRYPT_VALUE = CryptHelper.encryptText(wsCode, getCaEncKey(context), getCaEncIv(context), encAlgortihm);
			} catch (Exception e) {
				// On failure the cache stays null and null is returned, so the next call retries
				// the encryption.
				e.printStackTrace();
				return null;
			}
			result = WS_CODE_CRYPT_VALUE;
		}
		return result;
	}

	// Setters
	public static void setAppVersionName(Context context, String value) {
		// Stored in plain text; the cache is set first so readers see the value even if the commit
		// fails.
		APP_VERSION_NAME_VALUE = value;
		getPrefs(context).edit().putString(APP_VERSION_NAME, value).commit();
	}

	public static void setLayoutMemberListItem(Context context, String value) {
		LAYOUT_MEMBER_LIST_ITEM_VALUE = value;
		getPrefs(context).edit().putString(LAYOUT_MEMBER_LIST_ITEM, value).commit();
	}

	public static void setMemberNo(Context context, String value) {
		MEMBER_NO_VALUE = value;
		// A null or empty value is stored as ""; if encryption throws, encrypt returns null and
		// that null is what gets written.
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(MEMBER_NO, encrypted).commit();
		// Cleared so the next getWsCodeCrypt call encrypts afresh rather than returning the old
		// result.
		WS_CODE_CRYPT_VALUE = null;
	}

	public static void setMemberPwd(Context context, String value) {
		MEMBER_PWD_VALUE = value;
		String encrypted = encrypt(value);
		// No reset of WS_CODE_CRYPT_VALUE here, unlike setMemberNo.
		getPrefs(context).edit().putString(MEMBER_PWD, encrypted).commit();
	}

	public static void setMerchantNo(Context context, String value) {
		MERCHANT_NO_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(MERCHANT_NO, encrypted).commit();
		// Resets the cached getWsCodeCrypt result, as setMemberNo does.
		WS_CODE_CRYPT_VALUE = null;
	}

	public static void setCaUid(Context context, String value) {
		CA_UID_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(CA_UID, encrypted).commit();
		// Assigning a non-null value here means getCaUid returns it from the cache without reading
		// prefs.
		WS_CODE_CRYPT_VALUE = null;
	}

	public static void setCaPwd(Context context, String value) {
		CA_PWD_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(CA_PWD, encrypted).commit();
	}

	public static void setUserLatitude(Context context, String value) {
		USER_LATITUDE_VALUE = value;
		// The coordinate string is encrypted as given.
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(USER_LATITUDE, encrypted).commit();
	}

	public static void setUserLongitude(Context context, String value) {
		USER_LONGITUDE_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(USER_LONGITUDE, encrypted).commit();
	}

	public static void setUserUid(Context context, String value) {
		USER_UID_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(USER_UID, encrypted).commit();
	}

	public static void setUserType(Context context, String value) {
		USER_TYPE_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(USER_TYPE, encrypted).commit();
	}

	public static void setUserPwd(Context context, String value) {
		USER_PWD_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(USER_PWD, encrypted).commit();
	}

	public static void setUserCountry(Context context, String value) {
		USER_COUNTRY_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(USER_COUNTRY, encrypted).commit();
	}

	public static void setCaEncKey(Context context, String value) {
		CA_ENC_KEY_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(CA_ENC_KEY, encrypted).commit();
		// A new key resets the getWsCodeCrypt cache, so its next result is encrypted with this
		// key.
		WS_CODE_CRYPT_VALUE = null;
	}

	public static void setCaEncIv(Context context, String value) {
		CA_ENC_IV_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(CA_ENC_IV, encrypted).commit();
		// Same reset as setCaEncKey, since the IV is the other input to that encryption.
		WS_CODE_CRYPT_VALUE = null;
	}

	public static void setCaEncData(Context context, Boolean value) {
		CA_ENC_DATA_VALUE = value;
		// value must not be null, since toString is called on it; TRUE is stored as the encrypted
		// text "true".
		String valueString = encrypt(value.toString());
		getPrefs(context).edit().putString(CA_ENC_DATA, valueString).commit();
	}

	public static void setCaCarserWsUrl(Context context, String value) {
		CA_CARSERWS_URL_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(CA_CARSERWS_URL, encrypted).commit();
	}

	public static void setCaRegDevice(Context context, Boolean value) {
		CA_REG_DEVICE_VALUE = value;
		// Same non-null requirement as setCaEncData; getCaRegDevice later parses the decrypted
		// text back with Boolean.valueOf.
		String valueString = encrypt(value.toString());
		getPrefs(context).edit().putString(CA_REG_DEVICE, valueString).commit();
	}

	public static void setCaMemberListBatchCount(Context context, int value) {
		CA_MEMBER_LIST_BATCH_COUNT_VALUE = value;
		// Setting -1 is written to disk, but since -1 is the sentinel the next getter call reads
		// it back from prefs.
		getPrefs(context).edit().putInt(CA_MEMBER_LIST_BATCH_COUNT, value).commit();
	}

	public static void setCaGcmWsUrl(Context context, String value) {
		CA_GCMWS_URL_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(CA_GCMWS_URL, encrypted).commit();
	}

	public static void setGcmRegId(Context context, String value) {
		GCM_REG_ID_VALUE = value;
		String encrypted = encrypt(value);
		getPrefs(context).edit().putString(GCM_REG_ID, encrypted).commit();
	}

	public static void setNotiPendCount(Context context, int value) {
		NOTI_PEND_COUNT_VALUE = value;
		// Plain integer; a value of -1 is not held in the cache, as with the batch counts.
		getPrefs(context).edit().putInt(NOTI_PEND_COUNT, value).commit();
	}

	// Preference helpers
	private static SharedPreferences getPrefs(Context context) {
		// Every getter and setter goes through the application's default preferences file, so any
		// Context passed in reaches the same store.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/**
	 * Returns "" for input that Util.StringIsNullOrEmpty accepts, the trimmed ciphertext on
	 * success, and null if CryptHelper throws.
	 */
	private static String encrypt(String dataString) {
		String result;
		if (Util.StringIsNullOrEmpty(dataString)) {
			result = "";
		} else {
			result = null;
			try {
				result = CryptHelper.encryptText(dataString, PREF_ENC_KEY, PREF_ENC_IV, PREF_ENC_ALGORITHM).trim();
			} catch (Exception ignored) { }
		}
		return result;
	}

	/**
	 * Mirror of encrypt: "" for null or empty input, the plain text on success, and null if
	 * CryptHelper throws; callers cache a null result only through Boolean.valueOf, which turns it
	 * into FALSE.
	 */
	private static String decrypt(String cryptString) {
		String result;
		if (Util.StringIsNullOrEmpty(cryptString)) {
			result = "";
		} else {
			result = null;
			try {
				result = CryptHelper.decryptText(cryptString, PREF_ENC_KEY, PREF_ENC_IV, PREF_ENC_ALGORITHM);
			} catch (Exception ignored) { }
		}
		return result;
	}
}
