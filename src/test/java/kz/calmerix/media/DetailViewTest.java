/*
 * Checks the detail screen for a document picked from a topic's list. It covers the shown fields,
 * the link's click and long click, the duplicate buttons, the read mark and sharing, and that the
 * type icon and sentiment dot follow the document. ICONS and DOTS give the drawable each field
 * value should show. open() follows a row click to the started DetailViewActivity.
 */
package kz.calmerix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kz.calmerix.media.documentlist.SelectionTabBarActivity;
import kz.calmerix.media.model.AlemDocument;

public class DetailViewTest extends AppDriver {

    /**
     * Keys are mediaType values for mass media and domain values for social documents.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();
    private static final Map<String, Integer> DOTS = new HashMap<>();

    static {
        ICONS.put("print", R.drawable.print_icon);
        ICONS.put("news_agency", R.drawable.news_agency_icon);
        ICONS.put("tv", R.drawable.tv_icon);
        ICONS.put("internet", R.drawable.internet_icon);
        ICONS.put("instagram.com", R.drawable.instagram_icon);
        ICONS.put("vk.com", R.drawable.vk_icon);
        ICONS.put("facebook.com", R.drawable.facebook_icon);
        ICONS.put("twitter.com", R.drawable.twitter_icon);
        DOTS.put("positive", R.drawable.rounded_view_positive);
        DOTS.put("neutral", R.drawable.rounded_view_neutral);
        DOTS.put("negative", R.drawable.rounded_view_negative);
        DOTS.put("undefined", R.drawable.rounded_view_undefined);
    }

    /**
     * The click starts the activity from the tab activity, so the intent is read from it and not
     * from the fragment.
     */
    private static DetailViewActivity open(SelectionTabBarActivity documents, ListView list, int position) {
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(documents).getNextStartedActivity();
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    /** The position of the first document with two duplicates. */
    private static int withDuplicates(ListView list) {
        int position = 0;
        while (((AlemDocument) list.getAdapter().getItem(position)).childrenCount < 2) {
            position++;
        }
        return position;
    }

    private static int color(View view) {
        // The background must be a GradientDrawable; its default color is what the dot shows.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void showsTheDocumentItsLinksAndMarksItRead() throws Exception {
        SelectionTabBarActivity documents = openTopic(signIn().get(), true, 0).get();
        ListView list = page(documents, 0);
        // At least two duplicates are needed because a later check clicks a duplicate and compares
        // it with childrenDomain entry 1.
        int position = withDuplicates(list);
        AlemDocument document = (AlemDocument) list.getAdapter().getItem(position);
        DetailViewActivity detail = open(documents, list, position);

        // The title is shown after four leading spaces.
        assertEquals("    " + document.title, detail.titleTV.getText().toString());
        assertEquals(document.text, shadowOf(detail.descWV).getLastLoadDataWithBaseURL().data);
        assertEquals(document.domain, detail.domainDateTV.getText().toString());
        // Formatted in UTC, so date 0 reads "01.01.1970, 00:00".
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(format.format(new Date(document.date)), detail.dateTV.getText().toString());
        assertEquals(document.url, detail.linkButton.getText().toString());
        LinearLayout root = detail.rootLinearLayout;
        for (int i = 0; i < document.childrenCount; i++) {
            // Duplicate buttons are the last childrenCount children of the root, in order; with 10
            // children and 2 duplicates, these are children 8 and 9.
            View duplicate = root.getChildAt(root.getChildCount() - document.childrenCount + i);
            assertEquals(document.childrenDomain.get(i), ((Button) duplicate).getText().toString());
        }
        // Opening the document marks its id read in the application.
        assertTrue(app.hasReadDocument(document.id));

        detail.linkButton.performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(document.url, view.getDataString());

        // A long click copies the URL to the clipboard and shows a toast.
        detail.linkButton.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(document.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());

        // The last child is compared with entry 1, which is the last duplicate when the document
        // has two.
        Button duplicate = (Button) detail.rootLinearLayout.getChildAt(detail.rootLinearLayout.getChildCount() - 1);
        duplicate.performClick();
        assertEquals(document.childrenDomain.get(1), shadowOf(detail).getNextStartedActivity().getDataString());

        // The menu lives on appcompat's action bar Toolbar, found by its library id.
        Toolbar bar = detail.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem share = bar.getMenu().findItem(R.id.share);
        assertEquals("Поделиться", share.getTitle().toString());
        detail.onOptionsItemSelected(share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The chooser carries the SEND intent as EXTRA_INTENT. Its text is the title, text and URL
        // separated by blank lines.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(document.title + "\n\n" + document.text + "\n\n" + document.url,
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(document.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void iconsFollowTheMediaTypeAndDotsTheSentiment() throws Exception {
        MediaTypeActivity overview = signIn().get();
        SelectionTabBarActivity media = openTopic(overview, true, 0).get();
        ListView list = page(media, 0);
        for (int i = 0; i < 8; i++) {
            AlemDocument document = (AlemDocument) list.getAdapter().getItem(i);
            DetailViewActivity detail = open(media, list, i);
            assertEquals(ICONS.get(document.mediaType).intValue(),
                    shadowOf(detail.mediaTypeImage.getDrawable()).getCreatedFromResId());
            // The expected color is read from the drawable resource, so the test holds if the
            // palette changes.
            assertEquals(((GradientDrawable) app.getDrawable(DOTS.get(document.sentiment))).getColor().getDefaultColor(),
                    color(detail.dotLL));
        }
        SelectionTabBarActivity social = openTopic(overview, false, 0).get();
        list = page(social, 0);
        for (int i = 0; i < 4; i++) {
            AlemDocument document = (AlemDocument) list.getAdapter().getItem(i);
            ImageView icon = open(social, list, i).mediaTypeImage;
            // Social documents get their icon from domain, not from mediaType.
            assertEquals(ICONS.get(document.domain).intValue(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
