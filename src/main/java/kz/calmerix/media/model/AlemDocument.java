/*
 * Holds one document read from a server JSON object, plus a read flag. The constructor copies each
 * key with an opt getter, so a missing key gives a default instead of an exception. It copies the
 * childrenDomain array entry by entry and then asks the application whether this id was read. As a
 * Serializable, its fields must stay serializable types.
 */
package kz.calmerix.media.model;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kz.calmerix.media.MyApplication;

public class AlemDocument implements Serializable {

    public String id;
    public String title;
    public String highlight;
    public String text;
    public String url;
    public String domain;
    public String sentiment;
    public String mediaType;
    /**
     * Epoch milliseconds: DetailViewTest formats new Date(date) and expects the screen to show the
     * same text.
     */
    public long date;
    /**
     * Read separately from childrenDomain, and never compared with that list's size.
     */
    public int childrenCount;
    public List<String> childrenDomain = new ArrayList<>();
    /**
     * Set once at construction, so the flag does not change if the document is marked read later.
     */
    public boolean hasRead;

    // A key the server leaves out gives "" (or an empty list), since the screens use every field
    // without a check.
    public AlemDocument(JSONObject json, Activity activity) {
        this.id = json.optString("id");
        this.title = json.optString("title");
        this.highlight = json.optString("highlight");
        this.text = json.optString("text");
        this.url = json.optString("url");
        this.domain = json.optString("domain");
        this.sentiment = json.optString("sentiment");
        this.mediaType = json.optString("mediaType");
        // optLong and optInt give 0 when the key is absent or not a number.
        this.date = json.optLong("date");
        this.childrenCount = json.optInt("childrenCount");
        JSONArray children = json.optJSONArray("childrenDomain");
        // The null check covers a missing or non-array childrenDomain, which leaves the list
        // empty.
        for (int i = 0; children != null && i < children.length(); i++) {
            this.childrenDomain.add(children.optString(i));
        }
        // activity must be non-null and its application a MyApplication, or this throws. An absent
        // id is looked up as "".
        this.hasRead = ((MyApplication) activity.getApplication()).hasReadDocument(this.id);
    }
}
