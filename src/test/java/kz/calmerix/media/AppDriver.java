package kz.calmerix.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

import kz.calmerix.media.documentlist.SelectionTabBarActivity;
import monitoring.MonitoringServer;

/**
 * Drives the app as a user does, against the stand-in server in stubs/server. AsyncTasks wait in
 * a queue that idle() works off between the main looper's turns, as a background thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public abstract class AppDriver {

    /**
     * The account the server accepts; SignInTest expects any other password to be refused.
     */
    public static final String LOGIN = "analyst";
    public static final String PASSWORD = "analyst2025";

    /**
     * Static so the static helpers can reach it. It outlives each test, hence the clear() in
     * startServer.
     */
    private static final Queue<Runnable> BACKGROUND = new ArrayDeque<>();

    protected MonitoringServer server;
    protected MyApplication app;

    @Before
    public void startServer() throws Exception {
        // Work left from an earlier test would otherwise run against a server that has already
        // stopped.
        BACKGROUND.clear();
        // Every AsyncTask's background work is queued here instead of running on another thread.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND::add);
        // Port 0 lets the OS pick a free port; getPort() returns the chosen one.
        server = new MonitoringServer().start(0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume so its views and click
        // handlers exist.
        SignInSettingsActivity settings = Robolectric.buildActivity(SignInSettingsActivity.class).setup().get();
        settings.etIpadress.setText("127.0.0.1");
        settings.etPort.setText(String.valueOf(server.getPort()));
        settings.bSave.performClick();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void idle() {
        // The main looper runs first, so posted work can start AsyncTasks. Each queued task then
        // runs and the looper idles again to deliver its result. The loop goes on while results
        // keep starting new tasks; for example, a load whose result starts a second load takes two
        // turns.
        shadowOf(Looper.getMainLooper()).idle();
        while (!BACKGROUND.isEmpty()) {
            BACKGROUND.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the waiting background work alone; what it hands the main thread waits for idle(). */
    public static void runBackground() {
        while (!BACKGROUND.isEmpty()) {
            BACKGROUND.poll().run();
        }
    }

    /** Starts the launcher activity that the manifest names. */
    public MainActivity launch() throws Exception {
        // Takes the launcher from the manifest, so the cast below fails if the launcher is ever
        // anything but MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return main;
    }

    public static void acceptPolicy() {
        // Assumes the newest AlertDialog is the policy dialog that launch() showed.
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void submit(MainActivity main, String login, String password) {
        ((EditText) main.findViewById(R.id.etLogin)).setText(login);
        ((EditText) main.findViewById(R.id.etPass)).setText(password);
        // There is no idle() here, so tests can inspect what the click recorded, or didn't, before
        // anything else runs.
        main.findViewById(R.id.bLogin).performClick();
    }

    /** Does the WebView's part: posts what the app gave postUrl and hands the redirect to its client. */
    public static void answerPost(MainActivity main) throws Exception {
        ShadowPostWebView web = Shadow.extract(main.webview);
        WebViewClient client = shadowOf(main.webview).getWebViewClient();
        // Reports the start before sending, as a real WebView would; noAnswerIn30SecondsGivesUp
        // relies on this call starting the timeout.
        client.onPageStarted(main.webview, web.postUrl, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(web.postUrl).openConnection();
        // Without this the connection would follow the redirect itself, and the Location header
        // could not be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(web.postData);
        }
        String redirect = connection.getHeaderField("Location");
        // Hands over the redirect in WebView's order: override check, page started, page finished.
        client.shouldOverrideUrlLoading(main.webview, redirect);
        client.onPageStarted(main.webview, redirect, null);
        client.onPageFinished(main.webview, redirect);
        idle();
    }

    /** Opens the activity that `from` started last, after checking its class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start, and it gives null when none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the same intent passes its extras to the new activity.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    public ActivityController<MediaTypeActivity> signIn() throws Exception {
        MainActivity main = launch();
        acceptPolicy();
        submit(main, LOGIN, PASSWORD);
        answerPost(main);
        return next(main, MediaTypeActivity.class);
    }

    /** From the overview, a tile and then a topic of the list. */
    public static ActivityController<SelectionTabBarActivity> openTopic(MediaTypeActivity overview, boolean media, int topicIndex) {
        // true opens the mass media tile and false the social one.
        overview.findViewById(media ? R.id.mediaLinearLayout : R.id.socialLinearLayout).performClick();
        TopicListActivity topicList = next(overview, TopicListActivity.class).get();
        ListView list = topicList.findViewById(R.id.listView);
        // A null view is passed, with position and id both set to topicIndex.
        list.performItemClick(null, topicIndex, topicIndex);
        return next(topicList, SelectionTabBarActivity.class);
    }

    /** The document list of one page (0 all, 1 positive, 2 neutral, 3 negative), once loaded. */
    public static ListView page(SelectionTabBarActivity documents, int number) {
        ((ViewPager) documents.findViewById(R.id.viewPager)).setCurrentItem(number);
        // Selecting the page makes the adapter create its fragment, and idle() lets its load
        // finish.
        idle();
        // Uses FragmentPagerAdapter's tag; for page 2 this is "android:switcher:<viewPager id>:2".
        return documents.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + number)
                .getView().findViewById(R.id.listView);
    }
}
