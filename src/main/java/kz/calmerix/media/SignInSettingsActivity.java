/*
 * Lets the user enter a server IP address and port. The fields are prefilled from default
 * preferences. Save checks that both are non-empty and that the IP is a dotted IPv4 quad, then
 * writes ipadress, port and a derived BASE_URL and closes. Cancel deletes those same three keys
 * and closes. Both buttons share a touch effect that changes their colours while pressed, and each
 * resume reports the screen to Firebase Analytics.
 */
package kz.calmerix.media;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInSettingsActivity extends AppCompatActivity {

    AppCompatActivity activity;
    Button bSave;
    Button bCancel;
    EditText etIpadress;
    EditText etPort;
    SharedPreferences sPref;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Screen name sent to Firebase Analytics in onResume.
     */
    String viewTitle = "SignInSetting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signinsettings);
        this.activity = this;
        bSave = findViewById(R.id.bSave);
        bCancel = findViewById(R.id.bCancel);
        etIpadress = findViewById(R.id.etIpadress);
        etPort = findViewById(R.id.etPort);
        // This reads the same default preferences file that MyApplication uses, so these keys sit
        // beside the session keys; removeAll does not delete them.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setTitle("Настройки");
        }

        if (sPref.contains("ipadress")) {
            etIpadress.setText(sPref.getString("ipadress", ""));
        }

        if (sPref.contains("port")) {
            etPort.setText(sPref.getString("port", ""));
        }

        // Returning false leaves the touch event unconsumed, so the click listener below still
        // fires after this visual feedback.
        bSave.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button btn = (Button) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The pressed text colour differs from the release colour only in its alpha
                    // byte; the white background set here is not changed back on release.
                    btn.setTextColor(0x7E3373B7);
                    btn.setBackgroundColor(0xFFFFFFFF);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btn.setTextColor(0xFF3373B7);
                }
                return false;
            }
        });

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("SignInSettingsActivity", "onClick");
                // Emptiness is checked before the regex, and both failures show the same message
                // and keep the screen open without saving.
                if (etIpadress.getText().toString().isEmpty() || etPort.getText().toString().isEmpty()
                ) {
                    Toast.makeText(activity, "Не правильный ip/port", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the IP is pattern-checked; the port is accepted as any non-empty text.
                if (!isValidIP(etIpadress.getText().toString())) {
                    Toast.makeText(activity, "Не правильный ip/port", Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences.Editor e = sPref.edit();
                e.putString("ipadress", etIpadress.getText().toString());
                e.putString("port", etPort.getText().toString());
                   e.putString("BASE_URL", "http://" + etIpadress.getText().toString() + ":" + etPort.getText().toString());
                e.apply();
                activity.finish();
            }
        });


        bCancel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button btn = (Button) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn.setTextColor(0x7E3373B7);
                    btn.setBackgroundColor(0xFFFFFFFF);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btn.setTextColor(0xFF3373B7);
                }
                return false;
            }
        });

        // Cancel does more than dismiss: it deletes the saved ip, port and BASE_URL, so the next
        // opening shows empty fields.
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor e = sPref.edit();
                e.remove("ipadress");
                e.remove("port");
                e.remove("BASE_URL");
                e.apply();
                activity.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null as the class override makes Firebase record this activity's own class name
        // alongside viewTitle.
        mFirebaseAnalytics.setCurrentScreen(this, viewTitle, null /* class override */);
    }

    private boolean isValidIP(String ip) {
        Matcher matcher = PATTERN.matcher(ip);
        return matcher.matches();
    }

    /**
     * Anchored to four dot-separated octets; [01]?\d\d? covers 0–199 (it also allows leading zeros
     * such as 007), 2[0-4]\d covers 200–249 and 25[0-5] covers 250–255, so an octet of 255 passes
     * and 256 fails every branch.
     */
    private static final Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Returns true for every menu item, so all items count as handled; only Home closes the
     * screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
