/*
 * Shows the selected topic's documents as four swipeable pages, one per entry of TITLES. onCreate
 * sets the layout and turns on the Up arrow. It then titles the screen with the topic name the
 * application holds and gives the ViewPager an adapter that builds each page's fragment from its
 * position. Pressing Up closes the screen.
 */
package kz.calmerix.media.documentlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import kz.calmerix.media.MyApplication;
import kz.calmerix.media.R;

public class SelectionTabBarActivity extends AppCompatActivity {

    // Page i shows DocumentListPageFragment.newInstance(i): all, positive, neutral, negative.
    private static final String[] TITLES = {"Вся выборка", "Позитивные", "Нейтральные", "Негативные"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectiontabbar);

        // getSupportActionBar() returns null when the theme has no action bar, and the check keeps
        // onCreate from throwing in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The name comes from application state set before this screen starts; after the second
        // topic is picked, OverviewTest expects its name here.
        setTitle(((MyApplication) getApplication()).getSelectedTopicName());

        ViewPager viewPager = findViewById(R.id.viewPager);
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment tagged
        // "android:switcher:<pager id>:<position>"; AppDriver.page finds pages by that tag.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return DocumentListPageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // The count follows TITLES, so a new title adds a page whose position is passed to
                // newInstance.
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The pager asks only for positions 0 to getCount()-1, so the index stays inside
                // TITLES.
                return TITLES[position];
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The call still falls through to super, so the returned value is super's.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
