/*
 * Checks the overview's new-mention badges, the per-mode topic list counts, sign-out on an unknown
 * token, and that opening and leaving a topic marks it seen. badge() renders a count view as its
 * text, or "hidden" when it is not visible. topicRows() renders the topic list as "name=count;"
 * entries.
 */
package kz.calmerix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import kz.calmerix.media.documentlist.SelectionTabBarActivity;
import kz.calmerix.media.model.Topic;

public class OverviewTest extends AppDriver {

    // The stand-in's data for analyst in the last 30 days: topics 101, 102, 103 have 36, 6, 2 mass
    // media and 8, 3, 1 social documents.
    private static String badge(MediaTypeActivity overview, int id) {
        TextView badge = overview.findViewById(id);
        // Both INVISIBLE and GONE read as "hidden".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
    }

    private static String topicRows(TopicListActivity topicList) {
        ListView list = topicList.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds each row fresh, so rows can be read without the list being
            // laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView count = row.findViewById(R.id.countTV);
            rows.append(((TextView) row.findViewById(R.id.topicTV)).getText()).append('=')
                    .append(count.getVisibility() == View.VISIBLE ? count.getText() : "hidden").append(';');
        }
        return rows.toString();
    }

    @Test
    public void overviewShowsTheNewMentionsOfAllTopics() throws Exception {
        MediaTypeActivity overview = signIn().get();
        // 44 is 36 + 6 + 2 and 12 is 8 + 3 + 1, summed over the three topics.
        assertEquals("44", badge(overview, R.id.mediaCountTV));
        assertEquals("12", badge(overview, R.id.socialCountTV));
        assertEquals(3, app.getTopics().size());
        assertEquals("Нефть и газ", app.getTopics().get(0).getName());
    }

    @Test
    public void aTopicLastSeenLaterThanNowCountsNone() throws Exception {
        signIn();
        Map<String, Long> future = new HashMap<>();
        for (Topic topic : app.getTopics()) {
            // A day (86400000 ms) ahead for every topic, set for mass media only, so the media
            // badge hides while the social one stays at 12.
            future.put(topic.getId(), System.currentTimeMillis() + 86400000L);
        }
        app.setLastSeenMediaDocument(future);
        // A fresh overview asks the server again, now using the future times.
        MediaTypeActivity overview = Robolectric.buildActivity(MediaTypeActivity.class).setup().get();
        idle();
        assertEquals("hidden", badge(overview, R.id.mediaCountTV));
        assertEquals("12", badge(overview, R.id.socialCountTV));
    }

    @Test
    public void anUnknownTokenLogsOut() throws Exception {
        signIn();
        // A token the server does not know: the overview must finish, start MainActivity and clear
        // the token.
        app.setAccessToken("expired");
        MediaTypeActivity overview = Robolectric.buildActivity(MediaTypeActivity.class).setup().get();
        idle();
        assertTrue(overview.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", app.getAccessToken());
    }

    @Test
    public void tilesOpenTheTopicListInTheirMode() throws Exception {
        MediaTypeActivity overview = signIn().get();
        overview.findViewById(R.id.mediaLinearLayout).performClick();
        TopicListActivity media = next(overview, TopicListActivity.class).get();
        assertEquals("Масс-медиа", media.getTitle().toString());
        // Rows come in topic order with each topic's mass media count.
        assertEquals("Нефть и газ=36;Банки=6;Транспорт=2;", topicRows(media));

        overview.findViewById(R.id.socialLinearLayout).performClick();
        TopicListActivity social = next(overview, TopicListActivity.class).get();
        assertEquals("Социальные сети", social.getTitle().toString());
        assertEquals("Нефть и газ=8;Банки=3;Транспорт=1;", topicRows(social));
    }

    @Test
    public void aTopicOpenedAndLeftCountsAsSeen() throws Exception {
        ActivityController<MediaTypeActivity> overview = signIn();
        overview.get().findViewById(R.id.mediaLinearLayout).performClick();
        // Pausing here mirrors a real screen change. The last-seen checks come only after the
        // topic list resumes.
        overview.pause();
        ActivityController<TopicListActivity> topicList = next(overview.get(), TopicListActivity.class);
        ((ListView) topicList.get().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        topicList.pause();
        SelectionTabBarActivity documents = next(topicList.get(), SelectionTabBarActivity.class).get();
        assertEquals("102", app.getSelectedTopicId());
        assertEquals("Банки", documents.getTitle().toString());

        // The one-second slack allows for clock steps between reading the time and recording it.
        long beforeLeaving = System.currentTimeMillis();
        shadowOf(documents).clickMenuItem(android.R.id.home);
        assertTrue(documents.isFinishing());
        topicList.resume();
        assertTrue(app.getLastSeenMediaDocument().get("102") >= beforeLeaving - 1000);
        assertEquals(0, app.getTopics().get(1).getMediaCount());

        topicList.pause();
        overview.resume();
        idle();
        // 38 is 44 minus the 6 of topic 102, which now counts as seen; the social badge is
        // unaffected.
        assertEquals("38", badge(overview.get(), R.id.mediaCountTV));
        assertEquals("12", badge(overview.get(), R.id.socialCountTV));
    }
}
