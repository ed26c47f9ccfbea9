/*
 * Shows one article passed in the launching intent as a serialized AlemDocument under the key
 * "AlemDocument": title, source domain, UTC timestamp, sentiment dot, media-type icon, HTML body
 * in a WebView, the article link, and one extra link button per child domain. All setup happens in
 * onCreate, which reads the document once and fills the views. Each link button opens its URL in
 * another app on tap and copies it on long press. Opening the screen also marks the document as
 * read through the application object. The menu shares title, body and link as plain text, and the
 * up arrow closes the screen.
 */
package kz.calmerix.media;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kz.calmerix.media.model.AlemDocument;

public class DetailViewActivity extends AppCompatActivity{

    TextView titleTV, dateTV, domainDateTV;
    WebView descWV;
    ImageView mediaTypeImage;
    /**
     * Set once from the intent extra and read by every later step and listener, so a launch
     * without the extra fails with a NullPointerException at the first use of a field.
     */
    AlemDocument document;
    /**
     * Anonymous listeners use this reference to reach the Activity for the clipboard service and
     * toasts.
     */
    AppCompatActivity activity;
    SharedPreferences sPref;
    Button linkButton;
    LinearLayout dotLL;
    LinearLayout rootLinearLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Screen name reported to analytics each time the screen resumes.
     */
    String viewTitle = "DetailView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailview);
        document = (AlemDocument) getIntent().getSerializableExtra("AlemDocument");
        activity = this;

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        mediaTypeImage = findViewById(R.id.mediaTypeImage);
        domainDateTV = findViewById(R.id.domainDateTV);
        dateTV = findViewById(R.id.dateTV);
        linkButton = findViewById(R.id.linkButton);
        titleTV = findViewById(R.id.titleTV);
        dotLL = findViewById(R.id.dotLL);
        descWV = findViewById(R.id.descWV);
        rootLinearLayout = findViewById(R.id.rootLinearLayout);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setTitle("Статья");
        }

        // The four leading spaces indent the first line of the title.
        titleTV.setText("    " + document.title);
        linkButton.setText(document.url);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(document.url));
                startActivity(i);
            }
        });
        linkButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Copies the article URL as plain text with no label, then shows a long "copied"
                // toast. Returning true consumes the long press, so a tap does not also fire.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, document.url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Скопировано", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        // The charset in the MIME type is what lets non-ASCII article text render correctly. The
        // text is plain HTML, not URL-encoded, so '#' and '%' in it are shown as they are.
        descWV.loadDataWithBaseURL(null, document.text, "text/html; charset=utf-8", "utf-8", null);

        // The pattern gives day.month.year followed by 24-hour time. With the zone fixed to UTC,
        // the same document shows the same text on every device, whatever zone the device is set
        // to.
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(document.date);
        domainDateTV.setText(document.domain);
        dateTV.setText(outputFormat.format(date));

        // The comparisons ignore case. A value matching none of the four keeps the dot's
        // background from the layout, and a null sentiment throws here.
        if (document.sentiment.equalsIgnoreCase("NEGATIVE"))
            dotLL.setBackgroundResource(R.drawable.rounded_view_negative);
        if (document.sentiment.equalsIgnoreCase("POSITIVE"))
            dotLL.setBackgroundResource(R.drawable.rounded_view_positive);
        if (document.sentiment.equalsIgnoreCase("NEUTRAL"))
            dotLL.setBackgroundResource(R.drawable.rounded_view_neutral);
        if (document.sentiment.equalsIgnoreCase("UNDEFINED"))
            dotLL.setBackgroundResource(R.drawable.rounded_view_undefined);

        // Each media type picks its icon. A type matching none of the checks keeps the image set
        // in the layout.
        if (document.mediaType.equalsIgnoreCase("news_agency"))
            mediaTypeImage.setImageResource(R.drawable.news_agency_icon);

        if (document.mediaType.equalsIgnoreCase("print"))
            mediaTypeImage.setImageResource(R.drawable.print_icon);

        if (document.mediaType.equalsIgnoreCase("internet"))
            mediaTypeImage.setImageResource(R.drawable.internet_icon);

        if (document.mediaType.equalsIgnoreCase("tv"))
            mediaTypeImage.setImageResource(R.drawable.tv_icon);

        // Social posts are told apart by domain. Only these four domains change the icon; any
        // other social domain keeps the layout's image.
        if (document.mediaType.equalsIgnoreCase("social")) {
            if (document.domain.equalsIgnoreCase("instagram.com"))
                mediaTypeImage.setImageResource(R.drawable.instagram_icon);
            if (document.domain.equalsIgnoreCase("vk.com"))
                mediaTypeImage.setImageResource(R.drawable.vk_icon);
            if (document.domain.equalsIgnoreCase("facebook.com"))
                mediaTypeImage.setImageResource(R.drawable.facebook_icon);
            if (document.domain.equalsIgnoreCase("twitter.com"))
                mediaTypeImage.setImageResource(R.drawable.twitter_icon);
        }

        ((MyApplication)getApplication()).setHasReadDocument(document.id);
        // Older platforms get a shortened link text
        if (android.os.Build.VERSION.SDK_INT < 21 && document.url.length() > 33)
            linkButton.setText(document.url.substring(0, 33) + "...");
        else
            linkButton.setText(document.url);
        // A view keeps one click listener and one long-click listener, so these replace the ones
        // set above with the same behaviour.
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(document.url));
                startActivity(i);
            }
        });
        linkButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, document.url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Скопировано", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        // Dims the link text to alpha 0x7e while a finger is down and restores full alpha on
        // release or cancel. Returning false leaves the event unconsumed, so click and long-click
        // still fire.
        linkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button)v).setTextColor(0x7e3373b7);
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((Button)v).setTextColor(0xff3373b7);
                }
                return false;
            }
        });
        // Adds one flat, text-only button per child-domain entry below the existing content, in
        // list order. An empty list adds nothing.
        for(int i = 0; i <  document.childrenDomain.size(); i++) {

            Button newBtn = new Button(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins here are in pixels, not dp, so the gap shrinks in physical size on denser
            // screens.
            params.setMargins(0, 5, 0, 5);
            newBtn.setLayoutParams(params);
            newBtn.setTextColor(Color.parseColor("#3373B7"));
            newBtn.setText(document.childrenDomain.get(i));
            newBtn.setPadding(0, 0, 0, 0);
            newBtn.setMinimumHeight(0);
            newBtn.setAllCaps(false);
            newBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Long URLs stay on one left-aligned line, cut with an ellipsis at the end.
            newBtn.setGravity(Gravity.LEFT);
            newBtn.setSingleLine();
            newBtn.setEllipsize(TextUtils.TruncateAt.END);
            GradientDrawable myGrad = new GradientDrawable();
            // 0xFFFFFF has an alpha of zero, so the fill is transparent and the button shows only
            // its text.
            myGrad.setColor(0xFFFFFF);
            myGrad.setStroke(0, 0);
            newBtn.setBackground(myGrad);

            newBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The button's own text is the URL to open, so no per-button variable has to
                    // be captured.
                    String url = (String) ((Button) v).getText();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
            newBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String url = (String) ((Button) v).getText();
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "Скопировано", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
            newBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((Button)v).setTextColor(0x7e3373b7);
                    } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((Button)v).setTextColor(0xff3373b7);
                    }
                    return false;
                }
            });
            // Each button is appended to the root layout, after everything the layout already
            // holds.
            rootLinearLayout.addView(newBtn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, viewTitle, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detailview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The action-bar up arrow closes this screen and returns to whatever screen launched
            // it.
            case android.R.id.home:
                finish();
                break;
            case R.id.share:
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                // The shared text is the title, a blank line, the stored body as it is (HTML
                // included), a blank line, and the URL.
                String sharedString = document.title + "\n\n" + document.text + "\n\n" + document.url;

                share.putExtra(Intent.EXTRA_SUBJECT, document.title);
                share.putExtra(Intent.EXTRA_TEXT, sharedString);
                startActivity(Intent.createChooser(share, "Поделиться"));
                break;
        }
        // Returns true for every item, so even unhandled ids count as consumed.
        return true;
    }
}
