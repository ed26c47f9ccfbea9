/*
 * Sign-in screen that starts a login in a hidden WebView and moves to MediaTypeActivity once an
 * access token exists. On start it asks for privacy-policy consent until accepted, and it skips
 * straight ahead when stored preferences already hold a non-empty accessToken and login. A tap on
 * the login button posts the URL-encoded credentials to the sign-in URL. The WebViewClient takes
 * the token from redirect URLs and stores it in MyApplication. The progress dialog doubles as the
 * "request in flight" flag: page starts show it, and both the first page finish and the 30-second
 * timeout runnable act only while it is showing.
 */
package kz.calmerix.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity{

    Button bLogin;
    EditText etLogin, etPass;
    SharedPreferences sPref;
    WebView webview;
    ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    String viewTitle = "SignIn";
    AppCompatActivity activity;

    private Handler handler = new Handler();
    // Gives up on the sign-in request if the progress dialog is still showing
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()){
                webviewSuccess = false;
                Toast.makeText(activity, "Не удалось подключиться", Toast.LENGTH_LONG).show();
                webview.stopLoading();
            }
        }
    };

    public boolean webviewSuccess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        bLogin = findViewById(R.id.bLogin);
        etLogin = findViewById(R.id.etLogin);
        etPass = findViewById(R.id.etPass);
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        webview = findViewById(R.id.webView);
        progressDialog =  new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The view ends up INVISIBLE, so it still takes layout space but is never drawn, while it
        // loads the sign-in pages in the background.
        webview.setVisibility(View.GONE);
        webview.setVisibility(View.INVISIBLE);

        // The consent dialog appears on every launch until "agree" stores the flag.
        if (!sPref.getBoolean("is_privacy_policy_accepted", false)) {
            showDialog(activity, null, getText(R.string.privacy_policy));
        }

        setTitle("");
        getSupportActionBar().setElevation(0);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Both keys must exist and be non-empty to skip sign-in. finish() removes this screen from
        // the back stack.
        if (sPref.contains("accessToken") && sPref.contains("login")) {
            if (!sPref.getString("accessToken", "").isEmpty() && !sPref.getString("login", "").isEmpty()){
                Intent intent = new Intent(MainActivity.this, MediaTypeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
            Log.i("MainActivity", "login = "+ sPref.getString("login", ""));

        }
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                // Returning false lets the WebView load the URL itself. handleUrl only inspects
                // the URL.
                return false;
            }
            @TargetApi(29)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                handleUrl(request.getUrl().toString());
                return false;
            }
            private void handleUrl(String url) {
                Log.i("MainActivity", "handleUrl Uri = " + withoutToken(url));
                if (url.contains("access_token")){
                    // Offset 13 is the length of "access_token" plus '='. For
                    // "...#access_token=abc&token_type=bearer" this yields "abc". If "&token_type"
                    // is absent, indexOf returns -1 and substring throws.
                    String token = url.substring(url.indexOf("access_token") + 13, url.indexOf("&token_type"));
                    ((MyApplication)activity.getApplication()).setAccessToken(token);
                }
                if (url.contains("error=bad_credentials")){
                    Toast.makeText(activity, "Не правильный логин/пароль", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("MainActivity", "onPageStarted Uri = " + withoutToken(url));
                super.onPageStarted(view, url, favicon);
                // Runs for every page start, redirects included, so the dialog is shown again on
                // each hop.
                if (progressDialog != null) {
                    progressDialog.setMessage("Загрузка");
                    progressDialog.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("MainActivity", "onPageFinished Uri = " + withoutToken(url));
                try {
                    // Only the first finish after the dialog appears is acted on. Navigation goes
                    // ahead only if handleUrl stored a non-empty token; any exception thrown here
                    // is printed, not raised.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        if (!((MyApplication)activity.getApplication()).getAccessToken().isEmpty()) {
                            Intent intent = new Intent(activity, MediaTypeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            finish();
                        }

                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAppCacheEnabled(true);
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty login or password makes the tap do nothing.
                if (etLogin.getText().toString().isEmpty() || etPass.getText().toString().isEmpty()){
                    return;
                }
                ((MyApplication)activity.getApplication()).setLogin(etLogin.getText().toString());
                // Clearing cookies and cache means the post starts without session state left by
                // an earlier attempt.
                CookieSyncManager.createInstance(activity);
                CookieManager.getInstance().removeAllCookie();
                webview.stopLoading();
                webview.clearCache(true);
                String postData ="";
                try {
                    // Encoding keeps '&' or '=' in the input from splitting fields: a password
                    // "a&b" is sent as "a%26b". UTF-8 is always supported, so postData stays empty
                    // only in theory.
                    postData = "username=" + URLEncoder.encode(etLogin.getText().toString(), "UTF-8") +
                            "&password=" + URLEncoder.encode(etPass.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The timeout is 30 s. A tap replaces the check that an earlier tap posted, so
                // that one cannot end this attempt early.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 30000);

                // The encoded body is pure ASCII, so getBytes with the default charset yields the
                // same bytes as UTF-8.
                webview.postUrl(new Urls().getSIGN_IN_URL(activity), postData.getBytes());
            }
        });
        // Fetches the Firebase instance token and writes it to the log.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i("MainActivity", "getToken = "+ token);
    }

    /** The sign-in redirect URL carries the access token, which must not reach the system log. */
    private static String withoutToken(String url) {
        // Replaces the token value up to the next '&'. For example,
        // "x#access_token=abc&token_type=bearer" becomes "x#access_token=***&token_type=bearer".
        return url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    /**
     * "Agree" stores the consent flag. "Disagree", or back, which works because the builder stays
     * cancelable, cancels the dialog, and the cancel listener then finishes the activity with
     * RESULT_CANCELED.
     */
    public void showDialog(Activity activity, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (title != null) builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton("Согласен", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sPref.edit().putBoolean("is_privacy_policy_accepted", true).apply();
            }
        });
        builder.setNegativeButton("Не согласен", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, viewTitle, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item opens a screen; true is returned for every item.
        if (item.getItemId() == R.id.setting)
            startActivity(new Intent(activity, SignInSettingsActivity.class));
        return true;
    }
}
