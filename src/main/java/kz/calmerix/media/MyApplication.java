/*
 * Holds app-wide session and screen state in the single Application object, and mirrors most of it
 * into the default SharedPreferences so it survives a restart. onCreate reloads the saved values:
 * plain strings and booleans directly, and the topic list, document lists and last-seen maps as
 * Gson JSON. Each persisting setter first updates the field and then writes the same key with
 * apply(). The selected tab, selected topic, read flags and lastDate live only in memory.
 * removeAll clears both layers, and logOut calls it before restarting at MainActivity; the
 * notification switches and topic notification settings are read and written straight from
 * preferences with no backing field.
 */
package kz.calmerix.media;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.calmerix.media.model.AlemDocument;
import kz.calmerix.media.model.Topic;

public class MyApplication extends Application {

    /**
     * These static ints are not final; NONE is the initial selectedTab, and ALL_DOCUMENTS is never
     * assigned here, so it holds 0.
     */
    public static int NONE = -1;
    public static int POSITIVE_DOCUMENTS = 1;
    public static int NEUTRAL_DOCUMENTS = 2;
    public static int NEGATIVE_DOCUMENTS = 3;
    public static int ALL_DOCUMENTS;
    /**
     * These are the two values of isSocialOrMedia: true means media and false means social, so
     * callers compare against these names rather than boolean literals.
     */
    public static boolean MEDIA = true;
    public static boolean SOCIAL = false;
    private String accessToken = "";
    private String deviceToken = "";
    private String login = "";
    private String titleForDocumentList = "";
    private String mediaTypeList = "";
    private int selectedTab = NONE;
    /**
     * Both document lists stay null until a setter or onCreate fills them, and they become null
     * again after removeAll, so readers must handle null.
     */
    private List<AlemDocument> socialDocuments;
    private List<AlemDocument> mediaDocuments;
    private List<Topic> topics = new ArrayList<>();
    private boolean isSocialOrMedia = false;
    private String selectedTopicId = "";
    private String selectedTopicName = "";
    private int selectedTopicIndex = -1;
    /**
     * Only the presence of a key counts; the map is never saved to preferences, so it is empty
     * after a process restart and after removeAll.
     */
    private Map<String, Boolean> hasReadDocument = new HashMap<>();
    /**
     * These maps are keyed by topic id (see TopicListActivity) and hold a long timestamp; the
     * getters return the live map, so edits made through a getter change memory but are saved only
     * when the map is passed back to the setter.
     */
    private Map<String, Long> lastSeenSocialDocument = new HashMap<>();
    private Map<String, Long> lastSeenMediaDocument = new HashMap<>();
    /**
     * Hand-off value that TopicListActivity folds into a last-seen map on resume and then resets
     * to 0.
     */
    private long lastDate = 0;


    private SharedPreferences sPref;

    @Override
    public void onCreate() {
        // Every getter and setter that touches preferences depends on sPref, which is assigned
        // only here.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The contains checks keep each field's initial default (empty string or false) when its
        // key was never written.
        if (sPref.contains("accessToken")) {
            this.accessToken = sPref.getString("accessToken", "");
        }

        if (sPref.contains("login")) {
            this.login = sPref.getString("login", "");
        }

        if (sPref.contains("deviceToken")) {
            this.deviceToken = sPref.getString("deviceToken", "");
        }

        if (sPref.contains("titleForDocumentList")) {
            this.titleForDocumentList = sPref.getString("titleForDocumentList", "");
        }

        if (sPref.contains("mediaTypeList")) {
            this.mediaTypeList = sPref.getString("mediaTypeList", "");
        }

        if (sPref.contains("isSocialOrMedia")) {
            this.isSocialOrMedia = sPref.getBoolean("isSocialOrMedia", false);
        }

        if (sPref.contains("topics")) {
            String pref = sPref.getString("topics", "");
            // Generic types are erased at runtime, so Gson needs the TypeToken's full List<Topic>
            // type to build Topic elements instead of generic maps.
            Type type = new TypeToken<List<Topic>>() {
            }.getType();
            // If setTopics was given null, the stored JSON is null and topics loads as null
            // despite its empty-list default.
            this.topics = new Gson().fromJson(pref, type);
        }
        if (sPref.contains("mediaDocuments")) {
            String pref = sPref.getString("mediaDocuments", "");
            Type type = new TypeToken<List<AlemDocument>>() {
            }.getType();
            this.mediaDocuments = new Gson().fromJson(pref, type);
        }
        if (sPref.contains("socialDocuments")) {
            String pref = sPref.getString("socialDocuments", "");
            Type type = new TypeToken<List<AlemDocument>>() {
            }.getType();
            this.socialDocuments = new Gson().fromJson(pref, type);
        }
        if (sPref.contains("lastSeenSocialDocument")) {
            String pref = sPref.getString("lastSeenSocialDocument", "");
            Type type = new TypeToken<Map<String, Long>>() {
            }.getType();
            this.lastSeenSocialDocument = new Gson().fromJson(pref, type);
        }
        if (sPref.contains("lastSeenMediaDocument")) {
            String pref = sPref.getString("lastSeenMediaDocument", "");
            Type type = new TypeToken<Map<String, Long>>() {
            }.getType();
            this.lastSeenMediaDocument = new Gson().fromJson(pref, type);
        }

    }

    /**
     * Resets memory and preferences together but leaves deviceToken, the selected tab, the
     * selected topic and lastDate untouched; it also deletes the notification switch and
     * settingsTopics keys, which have no fields.
     */
    public void removeAll() {
        SharedPreferences.Editor e = sPref.edit();
        e.remove("accessToken");
        this.accessToken = "";
        e.remove("login");
        this.login = "";
        e.remove("titleForDocumentList");
        this.titleForDocumentList = "";
        e.remove("mediaTypeList");
        this.mediaTypeList = "";
        e.remove("isSocialOrMedia");
        this.isSocialOrMedia = false;
        e.remove("topics");
        this.topics = new ArrayList<>();
        e.remove("mediaDocuments");
        this.mediaDocuments = null;
        e.remove("socialDocuments");
        this.socialDocuments = null;
        e.remove("lastSeenSocialDocument");
        e.remove("lastSeenMediaDocument");
        this.hasReadDocument = new HashMap<>();
        this.lastSeenSocialDocument = new HashMap<>();
        this.lastSeenMediaDocument = new HashMap<>();

        e.remove("sendNotificationSwitch");
        e.remove("allNotificationSwitch");
        e.remove("positiveNotificationSwitch");
        e.remove("neutralNotificationSwitch");
        e.remove("negativeNotificationSwitch");
        e.remove("smiNotificationSwitch");
        e.remove("socialNotificationSwitch");
        e.remove("settingsTopics");

        // All removals are committed by this one asynchronous apply; the fields are already reset,
        // so reads right after the call see cleared values even before the disk write finishes.
        e.apply();
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Each persisting setter follows this order, updating the field before apply() so a read
     * straight after the call returns the new value.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("accessToken", accessToken);
        e.apply();
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("deviceToken", deviceToken);
        e.apply();
    }

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("login", login);
        e.apply();
    }

    public String getTitleForDocumentList() {
        return this.titleForDocumentList;
    }

    public void setTitleForDocumentList(String titleForDocumentList) {
        this.titleForDocumentList = titleForDocumentList;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("titleForDocumentList", titleForDocumentList);
        e.apply();
    }

    public String getMediaTypeList() {
        return this.mediaTypeList;
    }

    public void setMediaTypeList(String mediaTypeList) {
        this.mediaTypeList = mediaTypeList;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("mediaTypeList", mediaTypeList);
        e.apply();
    }

    public int getSelectedTab() {
        return this.selectedTab;
    }

    /**
     * Not written to preferences, so after a restart the tab is back to NONE.
     */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public List<AlemDocument> getMediaDocuments() {
        return this.mediaDocuments;
    }

    public void setMediaDocuments(List<AlemDocument> mediaDocuments) {
        this.mediaDocuments = mediaDocuments;
        SharedPreferences.Editor e = sPref.edit();
        // Serializes the whole list on every call; this JSON is exactly what onCreate restores.
        e.putString("mediaDocuments", new Gson().toJson(this.mediaDocuments));
        e.apply();
    }

    public List<AlemDocument> getSocialDocuments() {
        return this.socialDocuments;
    }

    public void setSocialDocuments(List<AlemDocument> socialDocuments) {
        this.socialDocuments = socialDocuments;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("socialDocuments", new Gson().toJson(this.socialDocuments));
        e.apply();
    }

    public List<Topic> getTopics() {
        return this.topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("topics", new Gson().toJson(this.topics));
        e.apply();
    }

    public boolean isSocialOrMedia() {
        return this.isSocialOrMedia;
    }

    public void setSocialOrMedia(boolean isSocialOrMedia) {
        this.isSocialOrMedia = isSocialOrMedia;
        SharedPreferences.Editor e = sPref.edit();
        e.putBoolean("isSocialOrMedia", this.isSocialOrMedia);
        e.apply();
    }

    public String getSelectedTopicId() {
        return this.selectedTopicId;
    }

    public void setSelectedTopicId(String selectedTopicId) {
        this.selectedTopicId = selectedTopicId;
    }

    public String getSelectedTopicName() {
        return this.selectedTopicName;
    }

    public void setSelectedTopicName(String selectedTopicName) {
        this.selectedTopicName = selectedTopicName;
    }

    public int getSelectedTopicIndex() {
        return this.selectedTopicIndex;
    }

    public void setSelectedTopicIndex(int selectedTopicIndex) {
        this.selectedTopicIndex = selectedTopicIndex;
    }

    public Map<String, Long> getLastSeenMediaDocument() {
        return this.lastSeenMediaDocument;
    }

    /**
     * Replaces the field and re-serializes the entire map, which is how TopicListActivity saves
     * edits it made to the map returned by the getter.
     */
    public void setLastSeenMediaDocument(Map<String, Long> lastSeenMediaDocument) {
        this.lastSeenMediaDocument = lastSeenMediaDocument;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("lastSeenMediaDocument", new Gson().toJson(this.lastSeenMediaDocument));
        e.apply();
    }

    public Map<String, Long> getLastSeenSocialDocument() {
        return this.lastSeenSocialDocument;
    }

    public void setLastSeenSocialDocument(Map<String, Long> lastSeenSocialDocument) {
        this.lastSeenSocialDocument = lastSeenSocialDocument;
        SharedPreferences.Editor e = sPref.edit();
        e.putString("lastSeenSocialDocument", new Gson().toJson(this.lastSeenSocialDocument));
        e.apply();
    }

    public Map<String, Boolean> getHasReadDocument() {
        return this.hasReadDocument;
    }

    /**
     * Only ever records true; the one way to unmark a document is removeAll, which replaces the
     * whole map.
     */
    public void setHasReadDocument(String id) {
        this.hasReadDocument.put(id, true);
    }

    public boolean hasReadDocument(String id) {
        return this.hasReadDocument.containsKey(id);
    }

    public long getLastDate() {
        return this.lastDate;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    /**
     * The index order is fixed and shared with setSettingsArray: 0 send, 1 all, 2 positive, 3
     * neutral, 4 negative, 5 smi, 6 social; any key never written reads as false.
     */
    public boolean[] getSettingsArray() {
        boolean[] result = {sPref.getBoolean("sendNotificationSwitch", false),
                sPref.getBoolean("allNotificationSwitch", false),
                sPref.getBoolean("positiveNotificationSwitch", false),
                sPref.getBoolean("neutralNotificationSwitch", false),
                sPref.getBoolean("negativeNotificationSwitch", false),
                sPref.getBoolean("smiNotificationSwitch", false),
                sPref.getBoolean("socialNotificationSwitch", false)};
        return result;
    }

    /**
     * Needs an array of at least seven elements, or the index reads throw
     * ArrayIndexOutOfBoundsException before anything is applied.
     */
    public void setSettingsArray(boolean[] settingsArray) {
        SharedPreferences.Editor e = sPref.edit();
        e.putBoolean("sendNotificationSwitch", settingsArray[0]);
        e.putBoolean("allNotificationSwitch", settingsArray[1]);
        e.putBoolean("positiveNotificationSwitch", settingsArray[2]);
        e.putBoolean("neutralNotificationSwitch", settingsArray[3]);
        e.putBoolean("negativeNotificationSwitch", settingsArray[4]);
        e.putBoolean("smiNotificationSwitch", settingsArray[5]);
        e.putBoolean("socialNotificationSwitch", settingsArray[6]);
        e.apply();
    }

    /**
     * Decodes a fresh map on every call, or returns an empty one when the key is absent, so
     * changes to the returned map are saved only by passing it to setSettingsTopics.
     */
    public Map<String, Boolean> getSettingsTopics() {
        Map<String, Boolean> result = new HashMap<>();
        if (sPref.contains("settingsTopics")) {
            String pref = sPref.getString("settingsTopics", "");
            Type type = new TypeToken<Map<String, Boolean>>() {
            }.getType();
            result = new Gson().fromJson(pref, type);
        }
        return result;
    }

    public void setSettingsTopics(Map<String, Boolean> settingsTopics) {
        SharedPreferences.Editor e = sPref.edit();
        e.putString("settingsTopics", new Gson().toJson(settingsTopics));
        e.apply();
    }

    /**
     * State is cleared first, then MainActivity starts with NEW_TASK (needed when starting from
     * the application context) and CLEAR_TASK, which discards the existing back stack; the error
     * toast appears only when needToShowError is true.
     */
    public void logOut(boolean needToShowError) {
        removeAll();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (needToShowError) {
            Toast.makeText(getApplicationContext(), "Ошибка авторизации", Toast.LENGTH_LONG).show();
        }
    }
}
