/*
 * Shows the notification settings screen and sends every change to a server. Seven fixed switches
 * (send, all, three sentiments, two source types) mirror settingsArray, and one inflated row per
 * topic mirrors settingsTopics; both containers come from MyApplication and setSettingsArray hands
 * them back to it. Each switch listener applies cascade rules to settingsArray,
 * mobileAppNotifySentiments and settingsTopics. It then calls setSettingsArray to redraw every
 * switch with its listener detached. Finally it starts a ProgressTask that POSTs the full current
 * state in the background behind a modal dialog. An exit row asks for confirmation and logs the
 * user out.
 */
package kz.calmerix.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.calmerix.media.model.Topic;

/**
 * The switch state lives in fields so that the anonymous listeners and the inner ProgressTask all
 * read and write the same array and maps.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, because inside the anonymous listeners `this` refers to the
     * listener, not to the activity.
     */
    AppCompatActivity activity;
    LinearLayout rootLinearLayout;
    LinearLayout exitLL;
    SharedPreferences sPref;
    private FirebaseAnalytics mFirebaseAnalytics;

    Switch sendNotificationSwitch;
    Switch allNotificationSwitch;
    Switch positiveNotificationSwitch;
    Switch neutralNotificationSwitch;
    Switch negativeNotificationSwitch;
    Switch smiNotificationSwitch;
    Switch socialNotificationSwitch;

    /**
     * The listeners are kept in fields so setSettingsArray can detach them before it redraws the
     * switches and attach them again afterwards.
     */
    CompoundButton.OnCheckedChangeListener sendNotificationSwitchChangeListener;
    CompoundButton.OnCheckedChangeListener allNotificationSwitchChangeListener;
    CompoundButton.OnCheckedChangeListener positiveNotificationSwitchChangeListener;
    CompoundButton.OnCheckedChangeListener neutralNotificationSwitchChangeListener;
    CompoundButton.OnCheckedChangeListener negativeNotificationSwitchChangeListener;
    CompoundButton.OnCheckedChangeListener smiNotificationSwitchChangeListener;
    CompoundButton.OnCheckedChangeListener socialNotificationSwitchChangeListener;
    /**
     * Parallel to topics and topicSwitch by index: entry i is the listener for the switch of
     * topics.get(i).
     */
    List<CompoundButton.OnCheckedChangeListener> topicNotificationSwitchChangeListeners;

    /**
     * Index constants into settingsArray; onCreate reads index 6, so the array from MyApplication
     * must hold at least seven entries.
     */
    int sendNotificationSwitchInt = 0;
    int allNotificationSwitchInt = 1;
    int positiveNotificationSwitchInt = 2;
    int neutralNotificationSwitchInt = 3;
    int negativeNotificationSwitchInt = 4;
    int smiNotificationSwitchInt = 5;
    int socialNotificationSwitchInt = 6;

    boolean[] settingsArray;
    List<Switch> topicSwitch;

    private List<Topic> topics;


    /**
     * Each key whose value is true goes into the comma-joined "settings" field that ProgressTask
     * sends.
     */
    Map<String,Boolean> mobileAppNotifySentiments = new HashMap<>();
    /**
     * Maps topic id to enabled; onCreate replaces this empty map with the application's map, and
     * ids mapped to false are sent as topicsUnsent.
     */
    Map<String,Boolean> settingsTopics = new HashMap<>();


    /**
     * Reported to Firebase Analytics as the screen name in onResume.
     */
    String viewTitle = "Settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        activity = this;

        rootLinearLayout = findViewById(R.id.rootLinearLayout);
        exitLL = findViewById(R.id.exitLL);

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        sendNotificationSwitch = findViewById(R.id.sendNotificationSwitch);
        allNotificationSwitch = findViewById(R.id.allNotificationSwitch);
        positiveNotificationSwitch = findViewById(R.id.positiveNotificationSwitch);
        neutralNotificationSwitch = findViewById(R.id.neutralNotificationSwitch);
        negativeNotificationSwitch = findViewById(R.id.negativeNotificationSwitch);
        smiNotificationSwitch = findViewById(R.id.smiNotificationSwitch);
        socialNotificationSwitch = findViewById(R.id.socialNotificationSwitch);

        // Listeners edit this array in place, and setSettingsArray passes it back to MyApplication
        // after each redraw.
        settingsArray = ((MyApplication) activity.getApplication()).getSettingsArray();


        topics = ((MyApplication) activity.getApplication()).getTopics();
        // The constructor argument is only a capacity and the size stays zero, so the loop below
        // pads both lists with nulls; without the padding, set(i) in the reverse loop would throw
        // IndexOutOfBoundsException.
        topicSwitch = new ArrayList<>(topics.size());
        topicNotificationSwitchChangeListeners = new ArrayList<>(topics.size());

        settingsTopics = ((MyApplication) activity.getApplication()).getSettingsTopics();
        for(int i = 0; i < topics.size(); i++){
            topicSwitch.add(null);
            topicNotificationSwitchChangeListeners.add(null);
        }

        // The flags start from the stored switches in settingsArray. A switch change only updates
        // the keys its own branch touches; the other keys keep their current value.
        mobileAppNotifySentiments.put("positive", settingsArray[positiveNotificationSwitchInt]);
        mobileAppNotifySentiments.put("negative", settingsArray[negativeNotificationSwitchInt]);
        mobileAppNotifySentiments.put("neutral", settingsArray[neutralNotificationSwitchInt]);
        mobileAppNotifySentiments.put("social", settingsArray[socialNotificationSwitchInt]);
        // This key itself contains commas, so when it is true it adds four comma-separated names
        // to the joined list that ProgressTask builds.
        mobileAppNotifySentiments.put("print,news_agency,tv,internet", settingsArray[smiNotificationSwitchInt]);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // The title is only set when an action bar exists.
            setTitle("Настройки");
        }

        // Runs backwards and inserts each row at child index 3, so the rows end up in topic order.
        // With topics A, B, C: C goes in at 3, then B at 3 pushes C to 4, then A at 3 gives A, B,
        // C. The layout must already have at least three children, or addView throws
        // IndexOutOfBoundsException.
        for(int i = topics.size() - 1; i >= 0; i--) {
            View rootView = LayoutInflater.from(activity).inflate(R.layout.item_settings, null);

            TextView topicTextView = rootView.findViewById(R.id.topicTextView);
            topicTextView.setText(topics.get(i).getName());

            // The switch is stored at the same index as its topic and listener so setSettingsArray
            // can match them by position.
            topicSwitch.set(i, rootView.findViewById(R.id.topicNotificationSwitch));
            topicNotificationSwitchChangeListeners.set(i, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The topic id is read back from the switch text, which is set at the end of
                    // this loop; if that text is changed to anything other than the id, the wrong
                    // key goes into settingsTopics.
                    String topicId = (String) button.getText();
                    // Turning a topic on does not touch the other topics; it only makes sure the
                    // send flag is on and that at least one sentiment and one source type are
                    // selected.
                    if (isChecked) {
                        settingsTopics.put(topicId, true);

                        //пуш и 1 настройка влечет все
                        settingsArray[sendNotificationSwitchInt] = true;

                        //если все по сентиментам отключено, то включить все
                        if(!settingsArray[positiveNotificationSwitchInt] && !settingsArray[neutralNotificationSwitchInt] && !settingsArray[negativeNotificationSwitchInt]) {
                            settingsArray[allNotificationSwitchInt] = true;
                            settingsArray[positiveNotificationSwitchInt] = true;
                            settingsArray[neutralNotificationSwitchInt] = true;
                            settingsArray[negativeNotificationSwitchInt] = true;

                            mobileAppNotifySentiments.put("positive", true);
                            mobileAppNotifySentiments.put("negative", true);
                            mobileAppNotifySentiments.put("neutral", true);
                        }

                        //если все по типам отключено, то включить все
                        if(!settingsArray[smiNotificationSwitchInt] && !settingsArray[socialNotificationSwitchInt]){
                            settingsArray[smiNotificationSwitchInt] = true;
                            settingsArray[socialNotificationSwitchInt] = true;

                            mobileAppNotifySentiments.put("social", true);
                            mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);
                        }
                    } else {
                        settingsTopics.put(topicId, false);

                        //если ни один не проверен, то выключить все
                        boolean check = false;
                        // The scan includes the topic just set to false. With A on and B being
                        // turned off, check becomes true and nothing else changes; only when no
                        // topic is left on does the block below run.
                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            if(entry.getValue()) {
                                check = true;
                            }
                        }

                        // When the last topic goes off, the send flag and all six filter flags go
                        // off together, and every sentiment key is cleared.
                        if(!check) {
                            settingsArray[sendNotificationSwitchInt] = false;
                            settingsArray[allNotificationSwitchInt] = false;
                            settingsArray[positiveNotificationSwitchInt] = false;
                            settingsArray[neutralNotificationSwitchInt] = false;
                            settingsArray[negativeNotificationSwitchInt] = false;
                            settingsArray[smiNotificationSwitchInt] = false;
                            settingsArray[socialNotificationSwitchInt] = false;

                            mobileAppNotifySentiments.put("positive", false);
                            mobileAppNotifySentiments.put("negative", false);
                            mobileAppNotifySentiments.put("neutral", false);
                            mobileAppNotifySentiments.put("social", false);
                            mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);
                        }
                    }

                    // setSettingsArray must run before the task starts, because it can add missing
                    // topics to settingsTopics as false and can set the all flag, and the task
                    // reads that state.
                    setSettingsArray();
                    // Each toggle starts a new task and sends a separate request with the complete
                    // state; an AsyncTask instance can only be executed once.
                    new ProgressTask(activity).execute();
                }
            });
            // The listener is attached before setText; changing the text does not change the
            // checked state, so it does not fire.
            topicSwitch.get(i).setOnCheckedChangeListener(topicNotificationSwitchChangeListeners.get(i));
            topicSwitch.get(i).setText(topics.get(i).getId());

            rootLinearLayout.addView(rootView, 3);
        }

        // One dialog listener handles both buttons and tells them apart through `which`.
        exitLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ((MyApplication)activity.getApplication()).logOut(false);
                                // Closes the screen only after logOut has returned.
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Выйти?").setPositiveButton("Выйти", onClickListener)
                        .setNegativeButton("Отмена", onClickListener).show();
            }
        });

        // The send switch drives everything: on turns every flag, every sentiment key and every
        // known topic on; off turns them all off.
        sendNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    settingsArray[sendNotificationSwitchInt] = true;

                    settingsArray[allNotificationSwitchInt] = true;
                    settingsArray[positiveNotificationSwitchInt] = true;
                    settingsArray[neutralNotificationSwitchInt] = true;
                    settingsArray[negativeNotificationSwitchInt] = true;
                    settingsArray[smiNotificationSwitchInt] = true;
                    settingsArray[socialNotificationSwitchInt] = true;

                    mobileAppNotifySentiments.put("positive", true);
                    mobileAppNotifySentiments.put("negative", true);
                    mobileAppNotifySentiments.put("neutral", true);
                    mobileAppNotifySentiments.put("social", true);
                    mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);

                    // Only topics already in settingsTopics are changed; after the first
                    // setSettingsArray call, that includes every topic row shown here.
                    for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                        settingsTopics.put(entry.getKey(), true);
                    }
                } else {
                    settingsArray[sendNotificationSwitchInt] = false;

                    settingsArray[allNotificationSwitchInt] = false;
                    settingsArray[positiveNotificationSwitchInt] = false;
                    settingsArray[neutralNotificationSwitchInt] = false;
                    settingsArray[negativeNotificationSwitchInt] = false;
                    settingsArray[smiNotificationSwitchInt] = false;
                    settingsArray[socialNotificationSwitchInt] = false;

                    mobileAppNotifySentiments.put("positive", false);
                    mobileAppNotifySentiments.put("negative", false);
                    mobileAppNotifySentiments.put("neutral", false);
                    mobileAppNotifySentiments.put("social", false);
                    mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);

                    for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                        settingsTopics.put(entry.getKey(), false);
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };

        // Has the same effect as the send listener in both directions, including the send flag and
        // every topic.
        allNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked){
                if(isChecked){
                    settingsArray[sendNotificationSwitchInt] = true;

                    settingsArray[allNotificationSwitchInt] = true;
                    settingsArray[positiveNotificationSwitchInt] = true;
                    settingsArray[neutralNotificationSwitchInt] = true;
                    settingsArray[negativeNotificationSwitchInt] = true;
                    settingsArray[smiNotificationSwitchInt] = true;
                    settingsArray[socialNotificationSwitchInt] = true;

                    mobileAppNotifySentiments.put("positive", true);
                    mobileAppNotifySentiments.put("negative", true);
                    mobileAppNotifySentiments.put("neutral", true);
                    mobileAppNotifySentiments.put("social", true);
                    mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);

                    for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                        settingsTopics.put(entry.getKey(), true);
                    }
                } else {
                    settingsArray[sendNotificationSwitchInt] = false;

                    settingsArray[allNotificationSwitchInt] = false;
                    settingsArray[positiveNotificationSwitchInt] = false;
                    settingsArray[neutralNotificationSwitchInt] = false;
                    settingsArray[negativeNotificationSwitchInt] = false;
                    settingsArray[smiNotificationSwitchInt] = false;
                    settingsArray[socialNotificationSwitchInt] = false;

                    mobileAppNotifySentiments.put("positive", false);
                    mobileAppNotifySentiments.put("negative", false);
                    mobileAppNotifySentiments.put("neutral", false);
                    mobileAppNotifySentiments.put("social", false);
                    mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);

                    for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                        settingsTopics.put(entry.getKey(), false);
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };

        // Turning a sentiment on also turns the send flag on. Turning it off clears the all flag,
        // and it clears send, the source types and the topics only if no sentiment is left on.
        positiveNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked){
                if(isChecked){
                    settingsArray[positiveNotificationSwitchInt] = true;
                    settingsArray[sendNotificationSwitchInt] = true;
                    mobileAppNotifySentiments.put("positive", true);
                    // With both source types off, a sentiment alone would select nothing, so both
                    // types come on together with every topic.
                    if(!settingsArray[smiNotificationSwitchInt] && !settingsArray[socialNotificationSwitchInt]){
                        settingsArray[smiNotificationSwitchInt] = true;
                        settingsArray[socialNotificationSwitchInt] = true;

                        mobileAppNotifySentiments.put("social", true);
                        mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), true);
                        }
                    }
                } else {
                    settingsArray[positiveNotificationSwitchInt] = false;
                    // Clearing any single sentiment clears the all flag. setSettingsArray sets it
                    // again only when all three sentiments are back on.
                    settingsArray[allNotificationSwitchInt] = false;
                    mobileAppNotifySentiments.put("positive", false);

                    // Example: positive goes off while neutral and negative are already off. Send,
                    // smi and social go off and every topic is set to false, leaving all seven
                    // flags false.
                    if(!settingsArray[neutralNotificationSwitchInt] && !settingsArray[negativeNotificationSwitchInt]) {
                        settingsArray[sendNotificationSwitchInt] = false;
                        settingsArray[smiNotificationSwitchInt] = false;
                        settingsArray[socialNotificationSwitchInt] = false;

                        mobileAppNotifySentiments.put("social", false);
                        mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), false);
                        }
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };

        // Follows the same rules as the positive listener; the cascade on uncheck depends on
        // positive and negative.
        neutralNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if(isChecked){
                    settingsArray[neutralNotificationSwitchInt] = true;
                    settingsArray[sendNotificationSwitchInt] = true;

                    mobileAppNotifySentiments.put("neutral", true);
                    if(!settingsArray[smiNotificationSwitchInt] && !settingsArray[socialNotificationSwitchInt]){
                        settingsArray[smiNotificationSwitchInt] = true;
                        settingsArray[socialNotificationSwitchInt] = true;

                        mobileAppNotifySentiments.put("social", true);
                        mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), true);
                        }
                    }
                } else {
                    settingsArray[neutralNotificationSwitchInt] = false;
                    settingsArray[allNotificationSwitchInt] = false;

                    mobileAppNotifySentiments.put("neutral", false);
                    if(!settingsArray[positiveNotificationSwitchInt] && !settingsArray[negativeNotificationSwitchInt]) {
                        settingsArray[sendNotificationSwitchInt] = false;
                        settingsArray[smiNotificationSwitchInt] = false;
                        settingsArray[socialNotificationSwitchInt] = false;

                        mobileAppNotifySentiments.put("social", false);
                        mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), false);
                        }
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };

        // Follows the same rules as the positive listener; the cascade on uncheck depends on
        // positive and neutral.
        negativeNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked){
                if(isChecked){
                    settingsArray[negativeNotificationSwitchInt] = true;
                    settingsArray[sendNotificationSwitchInt] = true;

                    mobileAppNotifySentiments.put("negative", true);
                    if(!settingsArray[smiNotificationSwitchInt] && !settingsArray[socialNotificationSwitchInt]){
                        settingsArray[smiNotificationSwitchInt] = true;
                        settingsArray[socialNotificationSwitchInt] = true;

                        mobileAppNotifySentiments.put("social", true);
                        mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), true);
                        }
                    }
                } else {
                    settingsArray[negativeNotificationSwitchInt] = false;
                    settingsArray[allNotificationSwitchInt] = false;

                    mobileAppNotifySentiments.put("negative", false);
                    if(!settingsArray[positiveNotificationSwitchInt] && !settingsArray[neutralNotificationSwitchInt]){
                        settingsArray[sendNotificationSwitchInt] = false;
                        settingsArray[smiNotificationSwitchInt] = false;
                        settingsArray[socialNotificationSwitchInt] = false;

                        mobileAppNotifySentiments.put("social", false);
                        mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), false);
                        }
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };

        // The source-type switches follow the same pattern across the other axis: turning one on
        // when no sentiment is on turns all three sentiments, the all flag and every topic on.
        smiNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked){
                if(isChecked){
                    settingsArray[smiNotificationSwitchInt] = true;
                    settingsArray[sendNotificationSwitchInt] = true;

                    mobileAppNotifySentiments.put("print,news_agency,tv,internet", true);
                    if(!settingsArray[positiveNotificationSwitchInt] && !settingsArray[neutralNotificationSwitchInt] &&
                            !settingsArray[negativeNotificationSwitchInt]) {
                        settingsArray[allNotificationSwitchInt] = true;
                        settingsArray[positiveNotificationSwitchInt] = true;
                        settingsArray[neutralNotificationSwitchInt] = true;
                        settingsArray[negativeNotificationSwitchInt] = true;

                        mobileAppNotifySentiments.put("positive", true);
                        mobileAppNotifySentiments.put("negative", true);
                        mobileAppNotifySentiments.put("neutral", true);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), true);
                        }
                    }
                } else {
                    settingsArray[smiNotificationSwitchInt] = false;

                    mobileAppNotifySentiments.put("print,news_agency,tv,internet", false);
                    // Turning smi off cascades only when social is already off; then send, all and
                    // the three sentiments go off and every topic is set to false.
                    if(!settingsArray[socialNotificationSwitchInt]){
                        settingsArray[sendNotificationSwitchInt] = false;
                        settingsArray[allNotificationSwitchInt] = false;
                        settingsArray[positiveNotificationSwitchInt] = false;
                        settingsArray[neutralNotificationSwitchInt] = false;
                        settingsArray[negativeNotificationSwitchInt] = false;

                        mobileAppNotifySentiments.put("positive", false);
                        mobileAppNotifySentiments.put("negative", false);
                        mobileAppNotifySentiments.put("neutral", false);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), false);
                        }
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };

        // Works like the smi listener with the roles of smi and social swapped.
        socialNotificationSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if(isChecked){
                    settingsArray[socialNotificationSwitchInt] = true;
                    settingsArray[sendNotificationSwitchInt] = true;

                    mobileAppNotifySentiments.put("social", true);
                    if(!settingsArray[positiveNotificationSwitchInt] && !settingsArray[neutralNotificationSwitchInt] &&
                            !settingsArray[negativeNotificationSwitchInt]) {
                        settingsArray[allNotificationSwitchInt] = true;
                        settingsArray[positiveNotificationSwitchInt] = true;
                        settingsArray[neutralNotificationSwitchInt] = true;
                        settingsArray[negativeNotificationSwitchInt] = true;

                        mobileAppNotifySentiments.put("positive", true);
                        mobileAppNotifySentiments.put("negative", true);
                        mobileAppNotifySentiments.put("neutral", true);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), true);
                        }
                    }
                } else {
                    settingsArray[socialNotificationSwitchInt] = false;

                    mobileAppNotifySentiments.put("social", false);
                    if(!settingsArray[smiNotificationSwitchInt]){
                        settingsArray[sendNotificationSwitchInt] = false;
                        settingsArray[allNotificationSwitchInt] = false;
                        settingsArray[positiveNotificationSwitchInt] = false;
                        settingsArray[neutralNotificationSwitchInt] = false;
                        settingsArray[negativeNotificationSwitchInt] = false;

                        mobileAppNotifySentiments.put("positive", false);
                        mobileAppNotifySentiments.put("negative", false);
                        mobileAppNotifySentiments.put("neutral", false);

                        for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                            settingsTopics.put(entry.getKey(), false);
                        }
                    }
                }
                setSettingsArray();
                new ProgressTask(activity).execute();
            }
        };
        // This first call must come after every listener field is assigned, because it attaches
        // those fields; calling it earlier would attach nulls. It draws the stored state and fills
        // in missing topics.
        setSettingsArray();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is reported again each time the activity comes back to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, viewTitle, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen; super is still called with the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws every switch from settingsArray and settingsTopics, passes both back to
     * MyApplication, and leaves the listeners attached.
     */
    private void setSettingsArray(){
        // Listeners are detached first because setChecked fires OnCheckedChangeListener when the
        // state changes, which would rerun the cascades and start one POST for each redrawn
        // switch.
        sendNotificationSwitch.setOnCheckedChangeListener(null);
        allNotificationSwitch.setOnCheckedChangeListener(null);
        positiveNotificationSwitch.setOnCheckedChangeListener(null);
        neutralNotificationSwitch.setOnCheckedChangeListener(null);
        negativeNotificationSwitch.setOnCheckedChangeListener(null);
        smiNotificationSwitch.setOnCheckedChangeListener(null);
        socialNotificationSwitch.setOnCheckedChangeListener(null);

        // Derives the all flag. For example, unchecking positive clears all; checking positive
        // again makes all three sentiments true, so all is set here and its switch shows as on.
        if(settingsArray[positiveNotificationSwitchInt] && settingsArray[neutralNotificationSwitchInt] &&
                settingsArray[negativeNotificationSwitchInt]){
            settingsArray[allNotificationSwitchInt] = true;
        }

        sendNotificationSwitch.setChecked(settingsArray[sendNotificationSwitchInt]);
        allNotificationSwitch.setChecked(settingsArray[allNotificationSwitchInt]);
        positiveNotificationSwitch.setChecked(settingsArray[positiveNotificationSwitchInt]);
        neutralNotificationSwitch.setChecked(settingsArray[neutralNotificationSwitchInt]);
        negativeNotificationSwitch.setChecked(settingsArray[negativeNotificationSwitchInt]);
        smiNotificationSwitch.setChecked(settingsArray[smiNotificationSwitchInt]);
        socialNotificationSwitch.setChecked(settingsArray[socialNotificationSwitchInt]);


        ((MyApplication) activity.getApplication()).setSettingsArray(settingsArray);

        // Reattached only after the redraw, so only user taps reach the listeners.
        sendNotificationSwitch.setOnCheckedChangeListener(sendNotificationSwitchChangeListener);
        allNotificationSwitch.setOnCheckedChangeListener(allNotificationSwitchChangeListener);
        positiveNotificationSwitch.setOnCheckedChangeListener(positiveNotificationSwitchChangeListener);
        neutralNotificationSwitch.setOnCheckedChangeListener(neutralNotificationSwitchChangeListener);
        negativeNotificationSwitch.setOnCheckedChangeListener(negativeNotificationSwitchChangeListener);
        smiNotificationSwitch.setOnCheckedChangeListener(smiNotificationSwitchChangeListener);
        socialNotificationSwitch.setOnCheckedChangeListener(socialNotificationSwitchChangeListener);

        // Each topic switch gets the same detach, set and reattach treatment as the fixed
        // switches.
        for(int i = 0; i < topics.size(); i++){
            topicSwitch.get(i).setOnCheckedChangeListener(null);

            // Uses the stored value when the id is known; get unboxes a Boolean, so a null stored
            // value would throw NullPointerException.
            if(settingsTopics.containsKey(topics.get(i).getId())) {
                topicSwitch.get(i).setChecked(settingsTopics.get(topics.get(i).getId()));
            } else {
                // An unknown topic id is shown as off and added as false, so it is sent in
                // topicsUnsent.
                topicSwitch.get(i).setChecked(false);
                settingsTopics.put(topics.get(i).getId(), false);
            }
            topicSwitch.get(i).setOnCheckedChangeListener(topicNotificationSwitchChangeListeners.get(i));
        }
        ((MyApplication) activity.getApplication()).setSettingsTopics(settingsTopics);
    }

    /**
     * Sends the current settings in the background while a modal progress dialog blocks the
     * screen; it reads the outer activity's maps directly.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        private AppCompatActivity activity;
        private Context context;

        /**
         * The dialog is built here, on the thread that creates the task, before execute is called.
         */
        public ProgressTask(AppCompatActivity activity) {
            this.activity = activity;
            context = activity;
            dialog = new ProgressDialog(context);
            // The dialog cannot be cancelled, so the user cannot dismiss it while the request is
            // running.
            dialog.setCancelable(false);
        }

        protected void onPreExecute(){
            dialog.setMessage("Загрузка");
            dialog.show();
        }

        /**
         * Dismisses the dialog only if it is still showing; success is not read, and
         * doInBackground returns null in every path.
         */
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected Boolean doInBackground(final String... args) {
            String getResponse = "";
            // When no access token is stored, the header becomes just "Bearer ".
            String accessToken = sPref.getString("accessToken", "");

            // When the device token is null, it is replaced with an empty string, so appId is sent
            // empty.
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            if(deviceToken == null){
                deviceToken = "";
            }

            String notifyStr = "";
            // Joins the true keys with commas. With positive, neutral and social true and the
            // others false, the result holds those three names, in whatever order the HashMap
            // iterates.
            for(Map.Entry<String,Boolean> entry : mobileAppNotifySentiments.entrySet()) {
                if(entry.getValue()) {
                    if(!notifyStr.isEmpty()) {
                        notifyStr += ",";
                    }
                    notifyStr += entry.getKey();
                }
            }

            Log.i("SettingsActivity", "notifyStr = " + notifyStr);

            // Collects the disabled topics instead of the enabled ones; with topics a=false,
            // b=true, c=false the result is "a" and "c" joined by a comma in map order.
            String exceptTopicsStr = "";
            for(Map.Entry<String,Boolean> entry : settingsTopics.entrySet()) {
                if(!entry.getValue()) {
                    if(!exceptTopicsStr.isEmpty()) {
                        exceptTopicsStr += ",";
                    }
                    exceptTopicsStr += entry.getKey();
                }
            }
            try {
                // The endpoint comes from Urls.getSETTING_URL for this activity.
                URL obj = new URL(new Urls().getSETTING_URL(activity));
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Authorization", "Bearer " + accessToken);

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                // Builds a form-style body; the login is passed through URLEncoder, and the other
                // values are appended as built above.
                StringBuilder data = new StringBuilder();
                data.append("login=").append(URLEncoder.encode(((MyApplication) activity.getApplication()).getLogin(), "UTF-8"));
                data.append("&appId=").append(deviceToken);
                data.append("&os=android");
                data.append("&topicsUnsent=").append(exceptTopicsStr);
                data.append("&settings=").append(notifyStr);

                writer.write(data.toString());

                writer.flush();
                // The writer and stream are closed so the body is complete before getResponseCode
                // waits for the server's reply.
                writer.close();
                os.close();

                Log.i("SettingsActivity", "requestresult = " + data.toString());

                int responseCode = con.getResponseCode();

                // A 401 logs the user out and closes the screen. Execution then continues to
                // disconnect without reading a body.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i("MediaTypeActivity", "HTTP_UNAUTHORIZED");
                    ((MyApplication) activity.getApplication()).logOut(false);
                    finish();
                }

                // The response body is read and logged only on 200; any other code leaves
                // getResponse empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        getResponse += inputLine;
                    }
                    in.close();
                }
                con.disconnect();
                Log.i("MediaTypeActivity", "response = " + getResponse);
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final ProtocolException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            // Returns null whatever the outcome, so the result carries no success information.
            return null;
        }
    }
}
