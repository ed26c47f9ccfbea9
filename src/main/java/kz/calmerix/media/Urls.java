/*
 * Builds server endpoint addresses by joining a base address with a fixed path. Each getter reads
 * the given activity's default shared preferences and, when a "BASE_URL" entry exists, replaces
 * this instance's base with it before joining; otherwise the production base set at construction
 * is used. The chosen base stays in the instance, so a later call on the same object keeps it even
 * if the entry is gone by then. The two public constants are millisecond spans that callers use
 * for date arithmetic.
 */
package kz.calmerix.media;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Urls {
    private static String BASE_URL_TEMP = "http://cabinet.monitoring.example";
    private static String BASE_URL_PROD = "https://cabinet.monitoring.example";
    private static String BASE_URL_DEV = "http://dev.monitoring.example:8080";
    private String BASE_URL = BASE_URL_PROD;
    private static String SIGN_IN_URL = "/auth-server/login.do";
    private static String TOPIC_URL = "/rest-service/me/topic";
    private static String DOCUMENTS_URL = "/rest-service/search/searchTopic/";
    private static String SETTING_URL = "/rest-service/user/mobilesettings";
    /**
     * The %topicId% placeholder is returned as it is; substituting the topic id is up to the
     * caller.
     */
    private static String TOPIC_MENTION = "/rest-service/facet/topic/%topicId%/mention/";
    /**
     * Milliseconds. The L suffix is needed because this value is outside the int range, while
     * SIX_HOUR fits in an int.
     */
    public static long MONTHS_BEFORE = 2592000000L;
    public static long SIX_HOUR = 21600000;

    public Urls() {

    }

    public String getSIGN_IN_URL(Activity parent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent);
        // contains is checked first, so the getString default does not normally supply the base;
        // without the entry, the current BASE_URL is kept.
        if (sharedPref.contains("BASE_URL"))
            BASE_URL = sharedPref.getString("BASE_URL", "http://m.monitoring.example:8080");
        return BASE_URL + SIGN_IN_URL;
    }

    public String getTOPIC_URL(Activity parent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent);
        if (sharedPref.contains("BASE_URL"))
            BASE_URL = sharedPref.getString("BASE_URL", "http://m.monitoring.example:8080");
        return BASE_URL + TOPIC_URL;
    }

    public String getSETTING_URL(Activity parent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent);
        if (sharedPref.contains("BASE_URL"))
            BASE_URL = sharedPref.getString("BASE_URL", "http://m.monitoring.example:8080");
        return BASE_URL + SETTING_URL;
    }

    public String getDOCUMENTS_URL(Activity parent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent);
        if (sharedPref.contains("BASE_URL"))
            BASE_URL = sharedPref.getString("BASE_URL", "http://m.monitoring.example:8080");
        return BASE_URL + DOCUMENTS_URL;
    }

    public String getTOPIC_MENTION(Activity parent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent);
        if (sharedPref.contains("BASE_URL"))
            BASE_URL = sharedPref.getString("BASE_URL", "http://m.monitoring.example:8080");
        return BASE_URL + TOPIC_MENTION;
    }
}
