/*
 * Exercises the notification settings screen. It covers a row per topic, how the switches set each
 * other, what is posted to the server, sign-out, and the push token service. open() reaches the
 * screen through the overview's menu. states() renders the seven switches and the three topic
 * switches as a digit string, so each check compares a whole state at once.
 */
package kz.calmerix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class SettingsTest extends AppDriver {

    /**
     * Order matters: the first seven digits of states() follow this array.
     */
    private static final int[] SWITCHES = {R.id.sendNotificationSwitch, R.id.allNotificationSwitch,
            R.id.positiveNotificationSwitch, R.id.neutralNotificationSwitch, R.id.negativeNotificationSwitch,
            R.id.smiNotificationSwitch, R.id.socialNotificationSwitch};

    private SettingsActivity open() throws Exception {
        MediaTypeActivity overview = signIn().get();
        Toolbar bar = overview.findViewById(android.support.v7.appcompat.R.id.action_bar);
        overview.onOptionsItemSelected(bar.getMenu().findItem(R.id.setting));
        return next(overview, SettingsActivity.class).get();
    }

    private static Switch topic(SettingsActivity settings, int index) {
        // Topic rows start at child 3 of the root, so topic 0 is child 3.
        return settings.rootLinearLayout.getChildAt(3 + index).findViewById(R.id.topicNotificationSwitch);
    }

    /** The seven switches, then the three topics', as 1 (on) and 0 (off): "1111111 111". */
    private static String states(SettingsActivity settings) {
        StringBuilder states = new StringBuilder();
        for (int id : SWITCHES) {
            states.append(((Switch) settings.findViewById(id)).isChecked() ? '1' : '0');
        }
        states.append(' ');
        for (int i = 0; i < 3; i++) {
            states.append(topic(settings, i).isChecked() ? '1' : '0');
        }
        return states.toString();
    }

    private static void toggle(SettingsActivity settings, int id) {
        // idle() runs the posting task and its result before the next assertion.
        settings.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aRowPerTopicAndEveryChangeIsPosted() throws Exception {
        SettingsActivity settings = open();
        for (int i = 0; i < 3; i++) {
            TextView name = settings.rootLinearLayout.getChildAt(3 + i).findViewById(R.id.topicTextView);
            assertEquals(app.getTopics().get(i).getName(), name.getText().toString());
        }
        // Everything starts off for a new sign-in.
        assertEquals("0000000 000", states(settings));

        topic(settings, 0).performClick();
        idle();
        // Turning on one topic turns on all seven switches but leaves the other topics off.
        assertEquals("1111111 100", states(settings));
        // The server keeps the last posted settings per login. topicsUnsent lists the ids of the
        // topics left off, here the second and third.
        Map<String, String> posted = server.getMobileSettings(LOGIN);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), posted.get("appId"));
        assertEquals("android", posted.get("os"));
        assertEquals(new HashSet<>(Arrays.asList("102", "103")),
                new HashSet<>(Arrays.asList(posted.get("topicsUnsent").split(","))));
        assertTrue(Arrays.asList(posted.get("settings").split(",")).containsAll(
                Arrays.asList("positive", "neutral", "negative", "social", "print", "news_agency", "tv")));
    }

    @Test
    public void cascadeRules() throws Exception {
        SettingsActivity settings = open();
        // The send switch turns everything on, topics included, and off again.
        toggle(settings, R.id.sendNotificationSwitch);
        assertEquals("1111111 111", states(settings));
        toggle(settings, R.id.sendNotificationSwitch);
        assertEquals("0000000 000", states(settings));

        toggle(settings, R.id.allNotificationSwitch);
        toggle(settings, R.id.positiveNotificationSwitch);
        toggle(settings, R.id.neutralNotificationSwitch);
        // With everything on after "all", positive and neutral are turned off, which also turns
        // "all" off.
        assertEquals("1000111 111", states(settings));
        // Turning off the last sentiment turns everything off, and an empty settings list is
        // posted.
        toggle(settings, R.id.negativeNotificationSwitch);
        assertEquals("0000000 000", states(settings));
        assertEquals("", server.getMobileSettings(LOGIN).get("settings"));

        topic(settings, 1).performClick();
        idle();
        toggle(settings, R.id.smiNotificationSwitch);
        // With one topic on, turning off mass media leaves social on.
        assertEquals("1111101 010", states(settings));
        toggle(settings, R.id.socialNotificationSwitch);
        // Turning off the last source turns everything off.
        assertEquals("0000000 000", states(settings));

        topic(settings, 2).performClick();
        idle();
        topic(settings, 2).performClick();
        idle();
        // A topic turned on and off again leaves everything off.
        assertEquals("0000000 000", states(settings));

        toggle(settings, R.id.negativeNotificationSwitch);
        // From all-off, one sentiment turns on send, that sentiment, both sources and every topic.
        assertEquals("1000111 111", states(settings));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A new activity shows the same states, so they outlive the activity.
        assertEquals("1000111 111", states(again));
        toggle(again, R.id.neutralNotificationSwitch);
        // The posted set names the sentiments that are on plus social and each mass media type.
        assertEquals(new HashSet<>(Arrays.asList("neutral", "negative", "social", "print", "news_agency", "tv", "internet")),
                new HashSet<>(Arrays.asList(server.getMobileSettings(LOGIN).get("settings").split(","))));
    }

    @Test
    public void exitSignsOut() throws Exception {
        SettingsActivity settings = open();
        settings.exitLL.performClick();
        // The latest Dialog is the exit confirmation; its positive button signs out.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", app.getAccessToken());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("accessToken"));
        // Sign-out removes both the token and the stored topics from preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("topics"));
    }

    @Test
    public void aNewPushTokenIsLogged() {
        // The manifest must route this action to MyFirebaseInstanceIDService, which logs the token
        // under tag MyFIDService on start.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("MyFIDService").get(0).msg);
    }
}
