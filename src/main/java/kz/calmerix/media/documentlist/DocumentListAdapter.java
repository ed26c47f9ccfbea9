/*
 * Renders documents as list rows: title, highlight, duplicate count, domain, a UTC timestamp, a
 * sentiment-colored dot, and a background that marks the row as new. To decide "new", the document
 * date is compared with the last-seen time that the application stores per topic for the current
 * media or social mode, plus six hours. Unread documents newer than that get a light blue
 * background and all others get white. The adapter works on the caller's list directly, so the
 * owning fragment changes that list and calls notifyDataSetChanged to refresh the rows.
 */
package kz.calmerix.media.documentlist;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kz.calmerix.media.MyApplication;
import kz.calmerix.media.R;
import kz.calmerix.media.Urls;
import kz.calmerix.media.model.AlemDocument;

public class DocumentListAdapter extends BaseAdapter {
    FragmentActivity ctx;
    LayoutInflater lInflater;
    List<AlemDocument> objects;

    DocumentListAdapter(FragmentActivity context, List<AlemDocument> list) {
        ctx = context;
        objects = list;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are tied to the current order of the list.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_documentlist, parent, false);
        }

        AlemDocument t = getDocument(position);

        ((TextView) view.findViewById(R.id.titleTV)).setText(t.title);
        ((TextView) view.findViewById(R.id.descTV)).setText(t.highlight);

        // Example: childrenCount 3 shows "Дубликатов: 3"; zero or less shows the "нет" text.
        if (t.childrenCount > 0) {
            ((TextView) view.findViewById(R.id.duplicateTV)).setText("Дубликатов: " + String.valueOf(t.childrenCount));
        } else {
            ((TextView) view.findViewById(R.id.duplicateTV)).setText("Дубликатов: нет");
        }

        ((TextView) view.findViewById(R.id.domainTV)).setText(t.domain);

        // A new formatter is built for each row and pinned to UTC, so the shown time does not
        // follow the device zone. For example, a date of 0 renders as 01.01.1970, 00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(t.date);
        String dateFormatted = formatter.format(date);
        ((TextView) view.findViewById(R.id.dateTV)).setText(dateFormatted);

        // The four checks compare without regard to case, so "Negative" and "NEGATIVE" both pick
        // the negative dot.
        if (t.sentiment.equalsIgnoreCase("NEGATIVE"))
            view.findViewById(R.id.dotLL).setBackgroundResource(R.drawable.rounded_view_negative);

        if (t.sentiment.equalsIgnoreCase("POSITIVE"))
            view.findViewById(R.id.dotLL).setBackgroundResource(R.drawable.rounded_view_positive);

        if (t.sentiment.equalsIgnoreCase("NEUTRAL"))
            view.findViewById(R.id.dotLL).setBackgroundResource(R.drawable.rounded_view_neutral);

        if (t.sentiment.equalsIgnoreCase("UNDEFINED"))
            view.findViewById(R.id.dotLL).setBackgroundResource(R.drawable.rounded_view_undefined);

        // Stays 0 when no last-seen time is stored for the selected topic, so any unread document
        // with a positive date counts as new.
        long lastD = 0;
        if (((MyApplication)ctx.getApplication()).isSocialOrMedia() == MyApplication.MEDIA) {
            Map<String, Long> hm = ((MyApplication)ctx.getApplication()).getLastSeenMediaDocument();
            if (hm.containsKey(((MyApplication)ctx.getApplication()).getSelectedTopicId())) {
                Log.i("DocumentListAdapter","lastD = " + hm.get(((MyApplication)ctx.getApplication()).getSelectedTopicId()));
                // Example: a stored last-seen time of 1,000,000 ms gives lastD = 1,000,000 +
                // 21,600,000 = 22,600,000, so only unread documents dated after that are
                // highlighted.
                lastD = hm.get(((MyApplication)ctx.getApplication()).getSelectedTopicId()) + Urls.SIX_HOUR;
            }
        }
        if (((MyApplication)ctx.getApplication()).isSocialOrMedia() == MyApplication.SOCIAL) {
            Map<String, Long> hm = ((MyApplication)ctx.getApplication()).getLastSeenSocialDocument();
            if (hm.containsKey(((MyApplication)ctx.getApplication()).getSelectedTopicId())) {
                lastD = hm.get(((MyApplication)ctx.getApplication()).getSelectedTopicId()) + Urls.SIX_HOUR;
            }
        }

        // Both conditions must hold, so a read document is white whatever its date. The background
        // is set in both branches because rows are recycled and would otherwise keep the previous
        // document's color.
        if (!t.hasRead && t.date > lastD) {
            Log.i("DocumentListAdapter", String.valueOf(t.date) + " > " + String.valueOf(lastD));
            view.setBackgroundColor(Color.parseColor("#d4e8fc"));
        } else {
            Log.i("DocumentListAdapter", String.valueOf(t.date) + " < " + String.valueOf(lastD));
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        return view;
    }

    // документ по позиции
    AlemDocument getDocument(int position) {
        // Casts the element returned by getItem; a position outside the list throws from List.get.
        return ((AlemDocument) getItem(position));
    }
}
