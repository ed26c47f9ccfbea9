/*
 * Covers sign-in end to end. The policy dialog returns until accepted, and declining it closes the
 * app. A good password stores the token and login and skips the form on the next launch, while a
 * wrong password or an empty field does not. The form gives up after 30 silent seconds, and the
 * server address is saved, checked and cleared. prefs() reads the default SharedPreferences the
 * app writes to.
 */
package kz.calmerix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SignInTest extends AppDriver {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void privacyPolicyIsAskedUntilAccepted() throws Exception {
        launch();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getText(R.string.privacy_policy).toString(),
                shadowOf(policy).getMessage().toString());
        acceptPolicy();
        assertTrue(prefs().getBoolean("is_privacy_policy_accepted", false));

        // Clears the first launch's dialog so that only a new one would count.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningThePolicyClosesTheApp() throws Exception {
        MainActivity main = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("is_privacy_policy_accepted", false));
    }

    @Test
    public void signInOpensTheOverviewAndIsRemembered() throws Exception {
        signIn();
        assertFalse(app.getAccessToken().isEmpty());
        assertEquals(app.getAccessToken(), prefs().getString("accessToken", ""));
        assertEquals(LOGIN, prefs().getString("login", ""));
        // No MainActivity log line may contain the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            assertFalse(item.msg, item.msg.contains(app.getAccessToken()));
        }

        MainActivity again = launch();
        // With a stored token the launcher finishes at once and starts the overview.
        assertTrue(again.isFinishing());
        next(again, MediaTypeActivity.class);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MainActivity main = launch();
        acceptPolicy();
        submit(main, LOGIN, "wrong");
        answerPost(main);
        assertEquals("Не правильный логин/пароль", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getAccessToken().isEmpty());
        // null means no activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldPostsNothing() throws Exception {
        MainActivity main = launch();
        acceptPolicy();
        submit(main, LOGIN, "");
        ShadowPostWebView web = Shadow.extract(main.webview);
        // A null postUrl means nothing was posted.
        assertNull(web.postUrl);
    }

    @Test
    public void noAnswerIn30SecondsGivesUp() throws Exception {
        MainActivity main = launch();
        acceptPolicy();
        submit(main, LOGIN, PASSWORD);
        ShadowPostWebView web = Shadow.extract(main.webview);
        // Only the page start is reported, never its finish, so the app's timeout runs.
        shadowOf(main.webview).getWebViewClient().onPageStarted(main.webview, web.postUrl, null);
        // At 29 seconds there is no toast yet; the next second brings the failure toast.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Не удалось подключиться", ShadowToast.getTextOfLatestToast());
        assertFalse(main.webviewSuccess);
    }

    @Test
    public void serverAddressIsSavedCheckedAndCleared() throws Exception {
        MainActivity main = launch();
        acceptPolicy();
        idle();
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem setting = bar.getMenu().findItem(R.id.setting);
        assertEquals("Настройки", setting.getTitle().toString());
        main.onOptionsItemSelected(setting);
        SignInSettingsActivity settings = next(main, SignInSettingsActivity.class).get();
        // The URL is built from the saved IP and port with an http prefix; TOPIC_URL appends
        // "/rest-service/me/topic" to it.
        String saved = "http://127.0.0.1:" + server.getPort();
        assertEquals(saved, prefs().getString("BASE_URL", ""));
        assertEquals(saved + "/rest-service/me/topic", new Urls().getTOPIC_URL(settings));

        // 300 is out of range for an IPv4 part, so the save is refused and BASE_URL and the screen
        // stay as they were.
        settings.etIpadress.setText("300.1.1.1");
        settings.bSave.performClick();
        assertEquals("Не правильный ip/port", ShadowToast.getTextOfLatestToast());
        assertEquals(saved, prefs().getString("BASE_URL", ""));
        assertFalse(settings.isFinishing());

        ShadowToast.reset();
        // Empty fields are refused the same way.
        settings.etIpadress.setText("");
        settings.etPort.setText("");
        settings.bSave.performClick();
        assertEquals("Не правильный ip/port", ShadowToast.getTextOfLatestToast());

        // Cancel removes BASE_URL and closes the screen; a reopened screen shows an empty IP, and
        // no ipadress key is left.
        settings.bCancel.performClick();
        assertFalse(prefs().contains("BASE_URL"));
        assertTrue(settings.isFinishing());
        SignInSettingsActivity reopened = Robolectric.buildActivity(SignInSettingsActivity.class).setup().get();
        assertEquals("", reopened.etIpadress.getText().toString());
        assertNull(prefs().getString("ipadress", null));
    }
}
