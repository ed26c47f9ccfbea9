/*
 * Shows a screen with a mass-media tile and a social-network tile, each with a badge counting
 * mentions across all topics. Every resume starts a background task that loads up to 25 topics,
 * then for each topic posts one mention query for media types and one for the social type, summing
 * the returned "count" values into that topic. Each query's window starts at a per-topic last-seen
 * time held by the application object, seeded with now minus Urls.MONTHS_BEFORE the first time a
 * topic is seen. When the task ends, the totals fill the badges and the topic list is stored on
 * the application; tapping a tile stores a title, a media type list and a mode there before
 * opening the topic list.
 */
package kz.calmerix.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.calmerix.media.model.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields set in onCreate are read later by ProgressTask, so onCreate must have run before onResume
 * starts a task that reads the preferences and badge views.
 */
public class MediaTypeActivity extends AppCompatActivity {

    /**
     * Screen name reported to analytics each time the screen resumes.
     */
    String viewTitle = "MediaType";
    LinearLayout mediaLinearLayout, socialLinearLayout;
    TextView mediaCountTV, socialCountTV;
    /**
     * Kept so the anonymous click listeners and the task can use this activity as a context and
     * reach its application object.
     */
    AppCompatActivity activity;
    /**
     * Default shared preferences; the task reads the access token from here under the key
     * "accessToken".
     */
    SharedPreferences sPref;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediatypecctivity);
        setTitle("");
        // Assumes the theme supplies an action bar; getSupportActionBar returns null otherwise and
        // this call would throw.
        getSupportActionBar().setElevation(0);
        activity = this;
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        mediaLinearLayout = findViewById(R.id.mediaLinearLayout);
        socialLinearLayout = findViewById(R.id.socialLinearLayout);
        mediaCountTV = findViewById(R.id.mediaCountTV);
        socialCountTV = findViewById(R.id.socialCountTV);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The three setters are the handoff to TopicListActivity, so they must run before
        // startActivity; the stored media type list is JSON array text naming the same four types
        // the media count query sends.
        mediaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApplication)activity.getApplication()).setTitleForDocumentList("Масс-медиа");
                ((MyApplication)activity.getApplication()).setMediaTypeList("[\"print\", \"news_agency\", \"tv\", \"internet\"]");
                ((MyApplication)activity.getApplication()).setSocialOrMedia(MyApplication.MEDIA);
                Intent subIntent = new Intent(activity, TopicListActivity.class);
                startActivity(subIntent);
            }
        });

        // Social counterpart of the media tile: a single "social" type and the SOCIAL mode.
        socialLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApplication)activity.getApplication()).setTitleForDocumentList("Социальные сети");
                ((MyApplication)activity.getApplication()).setMediaTypeList("[\"social\"]");
                ((MyApplication)activity.getApplication()).setSocialOrMedia(MyApplication.SOCIAL);
                Intent subIntent = new Intent(activity, TopicListActivity.class);
                startActivity(subIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null as the class override keeps the activity's own class name in the analytics
        // event.
        mFirebaseAnalytics.setCurrentScreen(this, viewTitle, null /* class override */);
        // An AsyncTask instance can execute only once, so a new task is built on every resume,
        // refreshing the badges whenever the screen comes back to the foreground.
        new ProgressTask(activity).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Returning true makes the inflated menu visible.
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    //if setting btn selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item opens a screen, but true is returned for every item, so each
        // selection counts as handled here.
        if (item.getItemId() == R.id.setting) {
            Intent subIntent = new Intent(activity, SettingsActivity.class);
            startActivity(subIntent);
        }
        return true;
    }

    /**
     * Runs on three threads of control: onPreExecute shows a blocking dialog on the UI thread,
     * doInBackground does all network calls off it, and onPostExecute writes the badges back on
     * the UI thread. The topics field carries the results from the background step to the UI step.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog dialog;
        private AppCompatActivity activity;
        /**
         * Created fresh in doInBackground and read in onPostExecute, which relies on it being
         * non-null by then.
         */
        private List<Topic> topics;
        private Context context;

        public ProgressTask(AppCompatActivity activity) {
            this.activity = activity;
            context = activity;
            dialog = new ProgressDialog(context);
            // Not cancelable, so the back button cannot close the dialog; only onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Загрузка");
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // If the activity was destroyed while requests ran, its dialog and views belong to a
            // dead window, so nothing is touched.
            if (activity.isDestroyed()) {
                return;
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Totals are sums over all topics; for example topics with media counts 3, 0 and 4
            // give a media badge of 7.
            int mediaCount = 0;
            int socialCount = 0;

            for (int i = 0; i < topics.size(); i++) {
                mediaCount += topics.get(i).getMediaCount();
                socialCount += topics.get(i).getSocialCount();
            }

            mediaCountTV.setText(String.valueOf(mediaCount));
            // INVISIBLE rather than GONE hides a zero badge while keeping its space, so the tile
            // layout does not shift.
            if(mediaCount == 0){
                mediaCountTV.setVisibility(View.INVISIBLE);
            }else{
                mediaCountTV.setVisibility(View.VISIBLE);
            }

            socialCountTV.setText(String.valueOf(socialCount));
            if(socialCount == 0){
                socialCountTV.setVisibility(View.INVISIBLE);
            }else{
                socialCountTV.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Boolean doInBackground(String... args) {
            //getting accessToken
            String token = sPref.getString("accessToken", "");
            // Assigned before the try block, so later loops and onPostExecute see an empty list
            // rather than null when the topic request fails.
            topics = new ArrayList<>();

            try {
                // Only the first page is requested, with start 0 and limit 25, so at most 25
                // topics are counted.
                String URL = (new Urls().getTOPIC_URL(this.activity))+"?page=1&start=0&limit=25";
                URL topicURL = new URL(URL);

                HttpURLConnection urlConnection = (HttpURLConnection) topicURL.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                // getResponseCode sends the request; on 401 the user is logged out and the
                // activity finished, but this method keeps going with an empty response.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i("MediaTypeActivity", "HTTP_UNAUTHORIZED");
                    ((MyApplication)activity.getApplication()).logOut(false);
                    finish();
                }
                // The body stays empty for any code other than 200; parsing empty text throws
                // JSONException, which the catch below logs, leaving topics empty.
                String response = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = urlConnection.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(stream);
                    BufferedReader reader = new BufferedReader(streamReader);
                    String inputStr;
                    // readLine drops line breaks, so the lines are joined without separators,
                    // which leaves JSON content intact.
                    while ((inputStr = reader.readLine()) != null)
                        response += inputStr;
                    reader.close();
                }
                urlConnection.disconnect();

                // Expects an object whose "data" array holds objects with string "id" and "name";
                // a missing key throws and stops the loop, keeping topics already added.
                JSONObject jobj = new JSONObject(response);
                JSONArray jsonArray = jobj.getJSONArray("data");

                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject topicJObj = jsonArray.getJSONObject(i);

                    String id = topicJObj.getString("id");
                    String name = topicJObj.getString("name");

                    Topic topic = new Topic(id, name);

                    topics.add(topic);
                    Log.i("MediaTypeActivity", "topic = "+topic.getId()+" "+topic.getName());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Media pass: one POST per topic. Each iteration has its own try, so a failure for one
            // topic is logged and the loop moves on, leaving that topic's media count untouched by
            // this pass.
            for(int i = 0; i < topics.size(); i++){
                try {
                    // The mention URL template holds a %topicId% placeholder that is replaced with
                    // the topic's id.
                    String topicMentionURL = (new Urls().getTOPIC_MENTION(this.activity)).replace("%topicId%", topics.get(i).getId());

                    URL eventOrTopicMentionURL = new URL(topicMentionURL);

                    HttpURLConnection urlConnection = (HttpURLConnection) eventOrTopicMentionURL.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    // Default window start is the current time minus Urls.MONTHS_BEFORE in
                    // milliseconds; for example with now at 5000 and MONTHS_BEFORE at 1000 the
                    // start is 4000.
                    Long startDate = System.currentTimeMillis() - Urls.MONTHS_BEFORE;
                    Long endDate = System.currentTimeMillis();

                    Log.i("MediaTypeActivity", "startDate = "+startDate.toString());
                    Log.i("MediaTypeActivity", "endDate = "+endDate.toString());

                    // Map of topic id to last-seen time in milliseconds. A stored value replaces
                    // the default start; an unknown topic gets the default stored and saved
                    // through the setter, so later runs reuse that same start instead of
                    // recomputing it from the clock.
                    Map<String, Long> lastSeen = ((MyApplication)activity.getApplication()).getLastSeenMediaDocument();
                    Log.i("MediaTypeActivity", "lastSeenMediaDocument = "+sPref.contains("lastSeenMediaDocument"));
                    if(lastSeen.containsKey(topics.get(i).getId())){
                        startDate = lastSeen.get(topics.get(i).getId());
                    }else{
                        lastSeen.put(topics.get(i).getId(), startDate);
                        ((MyApplication)activity.getApplication()).setLastSeenMediaDocument(lastSeen);
                    }
                    Log.i("MediaTypeActivity", "startDate = "+startDate.toString());
                    // A stored start later than the current time gives a count of 0 and no request
                    // body is sent for this topic.
                    if(startDate > endDate){
                        Log.i("MediaTypeActivity", startDate.toString()+" > "+endDate.toString());
                        topics.get(i).setMediaCount(0);
                    }else {
                        // With setDoOutput(true) the body must be written and closed before
                        // getResponseCode, which is what sends the request.
                        OutputStream outputStream = urlConnection.getOutputStream();
                        BufferedWriter bufferedWriter = new BufferedWriter(
                                new OutputStreamWriter(outputStream, "UTF-8"));
                        // Dates go as epoch milliseconds; the filter asks for active documents not
                        // marked deleted, old, duplicate or nonrelevant, in the four media types,
                        // per day.
                        String result = "\"endDate\":" + endDate.toString() + ",\"startDate\":" + startDate.toString();
                        String requestresult = "{\"category\": null,\"domain\": null,\"keyWords\": null,\"searchWords\": null,\"stopWords\": null,"
                                + result
                                + ", \"ordering\": \"DATE_DESC\",\"region\": null,\"regionList\": null,\"mediaTypeList\": [\"print\", \"news_agency\", \"tv\", \"internet\"],\"mediaScale\": null,\"mediaScaleList\": null,\"verificationStatus\": null,\"verificationStatusList\": null,\"notVerificationStatusList\": [\"deleted\", \"old\", \"duplicate\", \"nonrelevant\"], \"documentStatusList\": [\"active\"], \"domainList\": null,\"newsbreak\": null,\"sentiment\": null,\"languagesIn\": null,\"languagesNotIn\": null,\"geoposition\": \"kz\",\"profileUrlList\": null,\"calendarUnit\":\"day\"}";
                        //post data
                        bufferedWriter.write(requestresult);
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        outputStream.close();

                        // Same 401 handling as the topic request: log out, finish, and continue
                        // with an empty body that fails to parse.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            Log.i("MediaTypeActivity", "HTTP_UNAUTHORIZED");
                            ((MyApplication)activity.getApplication()).logOut(false);
                            finish();
                        }
                        String response = "";
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream stream = urlConnection.getInputStream();
                            InputStreamReader streamReader = new InputStreamReader(stream);
                            BufferedReader reader = new BufferedReader(streamReader);
                            String inputStr;
                            while ((inputStr = reader.readLine()) != null)
                                response += inputStr;
                            reader.close();
                        }
                        Log.i("MediaTypeActivity", "getURL = " + urlConnection.getURL().toString());
                        urlConnection.disconnect();
                        Log.i("MediaTypeActivity", "response = " + response);

                        // Expects "data" to be an array of objects with an integer "count"; for
                        // example [{"count":2},{"count":5}] sets the topic's media count to 7.
                        JSONObject jobj = new JSONObject(response);
                        JSONArray jsonArray = jobj.getJSONArray("data");
                        Log.i("MediaTypeActivity", "jsonArray = "+jsonArray.toString());

                        int mediaCount = 0;

                        for(int j = 0; j < jsonArray.length(); j++){
                            JSONObject newsJObj = jsonArray.getJSONObject(j);
                            mediaCount += newsJObj.getInt("count");
                        }

                        topics.get(i).setMediaCount(mediaCount);

                        Log.i("MediaTypeActivity", "topic = "+topics.get(i).getName()+" "+topics.get(i).getMediaCount());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Social pass mirrors the media pass, but reads and seeds the separate social
            // last-seen map, sends mediaTypeList ["social"] and stores the sum with
            // setSocialCount.
            for(int i = 0; i < topics.size(); i++){
                try {

                    String topicMentionURL = (new Urls().getTOPIC_MENTION(this.activity)).replace("%topicId%", topics.get(i).getId());

                    URL eventOrTopicMentionURL = new URL(topicMentionURL);

                    HttpURLConnection urlConnection = (HttpURLConnection) eventOrTopicMentionURL.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    Long startDate = System.currentTimeMillis() - Urls.MONTHS_BEFORE;
                    Long endDate = System.currentTimeMillis();

                    Log.i("MediaTypeActivity", "startDate = "+startDate.toString());
                    Log.i("MediaTypeActivity", "endDate = "+endDate.toString());

                    // Kept apart from the media map, so a topic's social window start is stored
                    // independently of its media one.
                    Map<String, Long> lastSeen = ((MyApplication)activity.getApplication()).getLastSeenSocialDocument();
                    if(lastSeen.containsKey(topics.get(i).getId())){
                        startDate = lastSeen.get(topics.get(i).getId());
                    }else{
                        lastSeen.put(topics.get(i).getId(), startDate);
                        ((MyApplication)activity.getApplication()).setLastSeenSocialDocument(lastSeen);
                    }
                    Log.i("MediaTypeActivity", "startDate = "+startDate.toString());
                    // As in the media pass, a stored start after the current time sets the social
                    // count to 0 without sending a body.
                    if(startDate > endDate){
                        Log.i("MediaTypeActivity", "news from future "+startDate.toString()+" > "+endDate.toString());
                        topics.get(i).setSocialCount(0);
                    }else {

                        // The token is masked in the log; only the placeholder text is written.
                        Log.i("MediaTypeActivity", "Authorization = ***");

                        OutputStream outputStream = urlConnection.getOutputStream();
                        BufferedWriter bufferedWriter = new BufferedWriter(
                                new OutputStreamWriter(outputStream, "UTF-8"));

                        String result = "\"endDate\":" + endDate.toString() + ",\"startDate\":" + startDate.toString();
                        // Builds the same body shape as the media pass, differing only in the
                        // media type list.
                        StringBuilder requestresult = new StringBuilder();
                        requestresult.append("{\"category\": null,\"domain\": null,\"keyWords\": null,\"searchWords\": null,\"stopWords\": null,");
                        requestresult.append(result);
                        requestresult.append(", \"ordering\": \"DATE_DESC\",\"region\": null,\"regionList\": null,\"mediaTypeList\": [\"social\"],\"mediaScale\": null,\"mediaScaleList\": null,\"verificationStatus\": null,\"verificationStatusList\": null,\"notVerificationStatusList\": [\"deleted\", \"old\", \"duplicate\", \"nonrelevant\"], \"documentStatusList\": [\"active\"], \"domainList\": null,\"newsbreak\": null,\"sentiment\": null,\"languagesIn\": null,\"languagesNotIn\": null,\"geoposition\": \"kz\",\"profileUrlList\": null,\"calendarUnit\":\"day\"}");
                        bufferedWriter.write(requestresult.toString());
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        outputStream.close();

                        // The logged body holds dates and filters only; the token travels in the
                        // header.
                        Log.i("MediaTypeActivity", "requestresult = "+requestresult.toString());

                        // Same 401 handling again: log out, finish, and continue with an empty
                        // body.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            Log.i("MediaTypeActivity", "HTTP_UNAUTHORIZED");
                            ((MyApplication)activity.getApplication()).logOut(false);
                            finish();
                        }
                        String response = "";
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream stream = urlConnection.getInputStream();
                            InputStreamReader streamReader = new InputStreamReader(stream);
                            BufferedReader reader = new BufferedReader(streamReader);
                            String inputStr;
                            while ((inputStr = reader.readLine()) != null)
                                response += inputStr;
                            reader.close();
                        }

                        Log.i("MediaTypeActivity", "getURL = " + urlConnection.getURL().toString());
                        urlConnection.disconnect();
                        Log.i("MediaTypeActivity", "response = " + response);

                        // Summed the same way as media counts, from the "count" of each element of
                        // "data".
                        JSONObject jobj = new JSONObject(response);
                        JSONArray jsonArray = jobj.getJSONArray("data");
                        Log.i("MediaTypeActivity", "jsonArray = "+jsonArray.toString());

                        int socialCount = 0;

                        for(int j = 0; j < jsonArray.length(); j++){
                            JSONObject newsJObj = jsonArray.getJSONObject(j);
                            socialCount += newsJObj.getInt("count");
                        }

                        topics.get(i).setSocialCount(socialCount);

                        Log.i("MediaTypeActivity", "topic = "+topics.get(i).getName()+" "+topics.get(i).getSocialCount());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            ((MyApplication)activity.getApplication()).setTopics(topics);

            // Topics were handed to the application just above, even when empty after a failure;
            // the null result reaches onPostExecute, which does not read it.
            return null;
        }
    }
}
