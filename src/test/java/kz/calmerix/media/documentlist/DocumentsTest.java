/*
 * Robolectric tests of a topic's document list, driven by AppDriver's signIn(), openTopic(...),
 * page(...), idle() and runBackground() against the server AppDriver starts. They check that the
 * four pager pages filter by sentiment and run newest first, and that a row shows its document's
 * fields and stops looking new once opened. They also check that scrolling to the last row loads
 * more rows, that pull-to-refresh starts over, and that a load overtaken by a resume or a refresh
 * adds no rows.
 */
package kz.calmerix.media.documentlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kz.calmerix.media.AppDriver;
import kz.calmerix.media.DetailViewActivity;
import kz.calmerix.media.R;
import kz.calmerix.media.model.AlemDocument;

public class DocumentsTest extends AppDriver {

    /**
     * Reads the model object straight from the adapter, so checks on it test what the list holds
     * rather than what the row displays.
     */
    private static AlemDocument document(ListView list, int position) {
        return (AlemDocument) list.getAdapter().getItem(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row for the position and reads its colour. The cast throws ClassCastException
     * if the row's background is not a plain ColorDrawable.
     */
    private static int background(ListView list, int position) {
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    @Test
    public void eachPageListsItsSentimentNewestFirst() throws Exception {
        SelectionTabBarActivity documents = openTopic(signIn().get(), true, 0).get();
        assertEquals("Нефть и газ", documents.getTitle().toString());
        ViewPager pager = documents.findViewById(R.id.viewPager);
        // Index 0 is the unfiltered page, and null there skips the sentiment check for its rows.
        String[] sentiments = {null, "positive", "neutral", "negative"};
        String[] titles = {"Вся выборка", "Позитивные", "Нейтральные", "Негативные"};
        for (int number = 0; number < 4; number++) {
            assertEquals(titles[number], pager.getAdapter().getPageTitle(number).toString());
            ListView list = page(documents, number);
            // The expected counts follow from the server's data: 30 rows on the whole-selection
            // page and 9 on each sentiment page.
            assertEquals(number == 0 ? 30 : 9, list.getAdapter().getCount());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                AlemDocument document = document(list, i);
                assertFalse(document.mediaType.equals("social"));
                if (sentiments[number] != null) {
                    assertEquals(sentiments[number], document.sentiment);
                }
                if (i > 0) {
                    // Dates are epoch milliseconds. Equal neighbours pass, so only an older row
                    // placed above a newer one fails.
                    assertTrue(document(list, i - 1).date >= document.date);
                }
            }
        }
    }

    @Test
    public void rowsShowTheDocumentAndWhetherItIsNew() throws Exception {
        ActivityController<SelectionTabBarActivity> controller = openTopic(signIn().get(), true, 0);
        SelectionTabBarActivity documents = controller.get();
        ListView list = page(documents, 0);
        AlemDocument first = document(list, 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.title, text(row, R.id.titleTV));
        assertEquals(first.highlight, text(row, R.id.descTV));
        // Relies on the first document having no duplicates. The loop below depends on some later
        // document having them, or getItem goes past the end.
        assertEquals("Дубликатов: нет", text(row, R.id.duplicateTV));
        assertEquals(first.domain, text(row, R.id.domainTV));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        // Rows are expected to show the date in UTC. For example, a date of 0 must read
        // 01.01.1970, 00:00.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(format.format(new Date(first.date)), text(row, R.id.dateTV));
        int withDuplicates = 0;
        while (document(list, withDuplicates).childrenCount == 0) {
            withDuplicates++;
        }
        assertEquals("Дубликатов: " + document(list, withDuplicates).childrenCount,
                text(list.getAdapter().getView(withDuplicates, null, list), R.id.duplicateTV));
        // An unopened document's row is light blue (0xFFD4E8FC); after it is opened it is white.
        assertEquals(0xFFD4E8FC, background(list, 0));

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(documents).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first.id, ((AlemDocument) opened.getSerializableExtra("AlemDocument")).id);
        controller.pause();
        Robolectric.buildActivity(DetailViewActivity.class, opened).setup();
        controller.resume();
        idle();
        // The list is fetched again after the resume. The opened document stays first but turns
        // white while row 1 stays blue, so only the opened one stops being shown as new.
        list = page(documents, 0);
        assertEquals(first.id, document(list, 0).id);
        assertEquals(0xFFFFFFFF, background(list, 0));
        assertEquals(0xFFD4E8FC, background(list, 1));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndRefreshStartsOver() throws Exception {
        ListView list = page(openTopic(signIn().get(), true, 0).get(), 0);
        assertEquals(30, list.getAdapter().getCount());
        // Selecting the last of the 30 rows starts the next load; with the server's data it adds 6
        // rows, 36 in all.
        list.setSelection(29);
        idle();
        assertEquals(36, list.getAdapter().getCount());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout has no public way to fire its listener, so the test reads the private
        // mListener field by reflection. The test depends on that field name in the support
        // library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        // The refresh goes back to the first page, so the count drops to 30 and the spinner is off
        // again.
        assertEquals(30, list.getAdapter().getCount());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aLoadOvertakenByAResumeOrARefreshIsDropped() throws Exception {
        ActivityController<SelectionTabBarActivity> controller = openTopic(signIn().get(), true, 0);
        ListView list = page(controller.get(), 0);
        String first = document(list, 0).id;
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        runBackground();
        // After only the main looper and runBackground(), the count is still 30, so the scroll's
        // load has not been applied when the pause and resume follow.
        assertEquals(30, list.getAdapter().getCount());
        controller.pause().resume();
        idle();
        // The overtaken load must not append its rows: the count stays 30 and the first document
        // is unchanged.
        assertEquals(30, list.getAdapter().getCount());
        assertEquals(first, document(list, 0).id);

        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertEquals(30, list.getAdapter().getCount());
    }
}
