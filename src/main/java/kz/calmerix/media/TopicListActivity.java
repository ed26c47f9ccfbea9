/*
 * Shows the topics held in MyApplication. A tap records the chosen topic's index, id and name in
 * the application and then opens SelectionTabBarActivity. On each resume it merges MyApplication's
 * lastDate into the saved last-seen map for the selected topic, using the media or social map
 * according to isSocialOrMedia and keeping the larger timestamp. It then resets lastDate to 0 and
 * redraws the list.
 */
package kz.calmerix.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

import kz.calmerix.media.documentlist.SelectionTabBarActivity;
import kz.calmerix.media.model.Topic;

public class TopicListActivity extends AppCompatActivity {

    AppCompatActivity activity;
    ListView lvMain;
    TopicListAdapter topicListAdapter;
    private List<Topic> topics;
    private FirebaseAnalytics mFirebaseAnalytics;
    String viewTitle = "TopicList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topiclist);

        activity = this;

        lvMain = findViewById(R.id.listView);

        // This is the application's own list instance, and the adapter below is built on it, so
        // changes to that list appear after notifyDataSetChanged.
        topics = ((MyApplication) activity.getApplication()).getTopics();

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setTitle(((MyApplication) activity.getApplication()).getTitleForDocumentList());
        }

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked,
                                    int position, long id) {
                // The selection is stored in the application before the next screen starts so that
                // screen can read it; these three values are memory-only, and position indexes the
                // same list the adapter shows.
                Log.d("TopicListActivity", "itemClick: position = " + position + ", id = "
                        + id);

                ((MyApplication) activity.getApplication()).setSelectedTopicIndex(position);
                ((MyApplication) activity.getApplication()).setSelectedTopicId(topics.get(position).id);
                ((MyApplication) activity.getApplication()).setSelectedTopicName(topics.get(position).name);

                Intent intent = new Intent(activity, SelectionTabBarActivity.class);
                startActivity(intent);
            }
        });

        topicListAdapter = new TopicListAdapter(activity, topics);
        lvMain.setAdapter(topicListAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, viewTitle, null /* class override */);

        // MEDIA is true, so this branch runs for media mode; an empty selected id means no topic
        // has been chosen yet, and the merge is skipped.
        if (((MyApplication) activity.getApplication()).isSocialOrMedia() == MyApplication.MEDIA && !((MyApplication) activity.getApplication()).getSelectedTopicId().isEmpty()) {
            Map<String, Long> lastDates = ((MyApplication) activity.getApplication()).getLastSeenMediaDocument();
            Log.i("TopicListActivity", "lastDates Media = " + lastDates.toString());
            // containsKey is checked first so the get on the next line never unboxes a missing
            // entry.
            if (lastDates.containsKey(((MyApplication) activity.getApplication()).getSelectedTopicId())) {
                // Keeps the later timestamp: with 100 stored and lastDate 150, 150 is stored and
                // saved; with lastDate 0, the 100 is kept and nothing is written.
                if (((MyApplication) activity.getApplication()).getLastDate() > lastDates.get(((MyApplication) activity.getApplication()).getSelectedTopicId())) {
                    // The map from the getter is the live one, so put already changes memory; the
                    // setter call is what saves it to preferences.
                    lastDates.put(((MyApplication) activity.getApplication()).getSelectedTopicId(), ((MyApplication) activity.getApplication()).getLastDate());
                    ((MyApplication) activity.getApplication()).setLastSeenMediaDocument(lastDates);
                }
            } else {
                // On a topic's first visit, lastDate is stored as is, even when it is 0.
                lastDates.put(((MyApplication) activity.getApplication()).getSelectedTopicId(), ((MyApplication) activity.getApplication()).getLastDate());
                ((MyApplication) activity.getApplication()).setLastSeenMediaDocument(lastDates);
            }
        }

        // Since isSocialOrMedia is a single boolean, at most one of the two branches runs on any
        // resume.
        if (((MyApplication) activity.getApplication()).isSocialOrMedia() == MyApplication.SOCIAL && !((MyApplication) activity.getApplication()).getSelectedTopicId().isEmpty()) {
            Map<String, Long> lastDates = ((MyApplication) activity.getApplication()).getLastSeenSocialDocument();
            Log.i("TopicListActivity", "lastDates Social = " + lastDates.toString());
            if (lastDates.containsKey(((MyApplication) activity.getApplication()).getSelectedTopicId())) {
                if (((MyApplication) activity.getApplication()).getLastDate() > lastDates.get(((MyApplication) activity.getApplication()).getSelectedTopicId())) {
                    lastDates.put(((MyApplication) activity.getApplication()).getSelectedTopicId(), ((MyApplication) activity.getApplication()).getLastDate());
                    ((MyApplication) activity.getApplication()).setLastSeenSocialDocument(lastDates);
                }
            } else {
                lastDates.put(((MyApplication) activity.getApplication()).getSelectedTopicId(), ((MyApplication) activity.getApplication()).getLastDate());
                ((MyApplication) activity.getApplication()).setLastSeenSocialDocument(lastDates);
            }
        }

        ((MyApplication) activity.getApplication()).setLastDate(0);
        // lastDate was reset to 0 just above, so a later resume with no new value cannot re-apply
        // the old one; the list is then asked to redraw its rows.
        topicListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Home closes the screen; every item, Home included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
