/*
 * Feeds a list view with topics: each row shows the topic name and, depending on whether the
 * application is in media or social mode, that topic's media or social count, hidden when it is
 * zero. getView reuses a recycled row when one is passed in, reads the topic through getTopic and
 * asks the application object for the current mode on each row.
 */
package kz.calmerix.media;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import kz.calmerix.media.model.Topic;

public class TopicListAdapter extends BaseAdapter {
    AppCompatActivity ctx;
    LayoutInflater lInflater;
    /**
     * Holds the caller's list by reference, so changes made to that list show up after
     * notifyDataSetChanged.
     */
    List<Topic> objects;

    TopicListAdapter(AppCompatActivity context, List<Topic> list) {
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
        // The position serves as the id, so an id only identifies a topic while the list order
        // stays the same.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_topiclistitem, parent, false);
        }

        Topic t = getTopic(position);

        ((TextView) view.findViewById(R.id.topicTV)).setText(t.name);

        // INVISIBLE keeps the space the count takes in the layout. VISIBLE must be set in the
        // other branch because a recycled row may have been hidden for an earlier topic with a
        // zero count.
        if (((MyApplication)ctx.getApplication()).isSocialOrMedia() == MyApplication.MEDIA) {
            ((TextView) view.findViewById(R.id.countTV)).setText(String.valueOf(t.getMediaCount()));
            if (t.getMediaCount() == 0) {
                view.findViewById(R.id.countTV).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.countTV).setVisibility(View.VISIBLE);
            }
        }

        // Handles the social count the same way.
        if (((MyApplication)ctx.getApplication()).isSocialOrMedia() == MyApplication.SOCIAL) {
            ((TextView) view.findViewById(R.id.countTV)).setText(String.valueOf(t.getSocialCount()));
            if (t.getSocialCount() == 0) {
                view.findViewById(R.id.countTV).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.countTV).setVisibility(View.VISIBLE);
            }
        }


        return view;
    }

    // тема по позиции
    Topic getTopic(int position) {
        // Casts the element returned by getItem; a position outside the list throws from List.get.
        return ((Topic) getItem(position));
    }
}
