/*
 * Shows one sentiment tab of the selected topic's documents, fetched page by page from the server
 * into documentList, which it shares with a DocumentListAdapter. onCreateView maps the page number
 * argument to a sentiment literal that is spliced into the request JSON, zeroes the selected
 * topic's media or social count, and wires item clicks, paging when the list is scrolled to its
 * end, and pull-to-refresh. Each load runs in a ProgressTask. Its constructor sets isLoading and
 * records the task in progressTask, doInBackground posts the query for pageNum and parses
 * documents into its own list, and onPostExecute appends them on the UI thread, clears isLoading
 * and stops paging after an empty page. onResume restarts from page 1, and onPause clears the list
 * and cancels a running load, so the list is rebuilt each time the fragment comes back.
 */
package kz.calmerix.media.documentlist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kz.calmerix.media.DetailViewActivity;
import kz.calmerix.media.MyApplication;
import kz.calmerix.media.R;
import kz.calmerix.media.Urls;
import kz.calmerix.media.model.AlemDocument;
import kz.calmerix.media.model.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentListPageFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the page number and onCreateView reads it back.
     */
    private static String ARG_PAGE_NUMBER = "ARG_PAGE_NUMBER";

    private SwipeRefreshLayout swipeContainer;
    private List<AlemDocument> documentList = new ArrayList<>();

    /**
     * Passing the page number through the arguments bundle lets it survive when the framework
     * recreates the fragment.
     */
    public static DocumentListPageFragment newInstance(int pageNumber) {
        DocumentListPageFragment pageFragment = new DocumentListPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_PAGE_NUMBER, pageNumber);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    ListView lvMain;
    DocumentListAdapter documentListAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Page number, starting at 1, that the next ProgressTask requests. It is incremented before a
     * scroll load and reset to 1 on refresh and resume.
     */
    int pageNum = 1;

    /**
     * Raw JSON text, not a Java value: "null" sends JSON null to request all documents, and the
     * other values carry their own quotes. onResume also compares it to choose the analytics
     * screen name.
     */
    private String sentiment = "null";
    /**
     * Whether the next task shows the blocking progress dialog. Refresh turns it off because the
     * swipe indicator is already showing, and onPostExecute turns it back on.
     */
    Boolean showDialog = true;

    /**
     * Blocks a second task while one runs. canLoadMore turns false after an empty page, so
     * scrolling stops requesting more.
     */
    boolean isLoading = false;
    boolean canLoadMore = true;
    /**
     * The most recently constructed task, kept so that refresh and pause can cancel it.
     */
    private ProgressTask progressTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documentlistpage, container, false);

        lvMain = view.findViewById(R.id.listView);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // If the number matches none of the four checks below, sentiment keeps its initial "null".
        int pageNumber = getArguments().getInt(ARG_PAGE_NUMBER, MyApplication.NONE);
        if (pageNumber == MyApplication.ALL_DOCUMENTS) {
            sentiment = "null";
        }
        if (pageNumber == MyApplication.POSITIVE_DOCUMENTS) {
            sentiment = "\"positive\"";
        }
        if (pageNumber == MyApplication.NEUTRAL_DOCUMENTS) {
            sentiment = "\"neutral\"";
        }
        if (pageNumber == MyApplication.NEGATIVE_DOCUMENTS) {
            sentiment = "\"negative\"";
        }

        // Opening the list counts as viewing the topic: its counter for the current mode is set to
        // zero and the list is stored back in the application.
        int topicIndex = ((MyApplication)getActivity().getApplication()).getSelectedTopicIndex();
        List<Topic> topics = ((MyApplication)getActivity().getApplication()).getTopics();
        if (((MyApplication)getActivity().getApplication()).isSocialOrMedia() == MyApplication.MEDIA) {
            topics.get(topicIndex).setMediaCount(0);
            ((MyApplication)getActivity().getApplication()).setTopics(topics);
        }

        if (((MyApplication)getActivity().getApplication()).isSocialOrMedia() == MyApplication.SOCIAL) {
            topics.get(topicIndex).setSocialCount(0);
            ((MyApplication)getActivity().getApplication()).setTopics(topics);
        }

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("TopicListActivity", "itemClick: position = " + i + ", id = " + l);

                Intent myIntent = new Intent(getActivity(), DetailViewActivity.class);
                // The click position indexes documentList directly; this matches the rows because
                // the adapter shows that same list.
                AlemDocument alemDocument = documentList.get(i);
                myIntent.putExtra("AlemDocument", alemDocument);
                startActivity(myIntent);
            }
        });

        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. Example: first 20 + visible 10 == total 30.
                // The size check over 6 also keeps an empty list, where 0 + 0 == 0, from
                // requesting page 2.
                if (firstVisibleItem + visibleItemCount == totalItemCount && canLoadMore == true && isLoading == false) {
                    // last item is showing, fetch new content
                    if (documentList.size()>6) {
                        Log.i("MediaTypeActivity", "onScroll = " + sentiment);
                        // pageNum is raised before the task starts because doInBackground reads
                        // the field when it builds the URL.
                        pageNum = pageNum + 1;
                        new ProgressTask(getActivity(), lvMain).execute();
                    }
                }
            }
        });



        documentListAdapter = new DocumentListAdapter(getActivity(), documentList);
        lvMain.setAdapter(documentListAdapter);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging is reset and the rows are cleared right away, so an empty list shows
                // while page 1 reloads.
                pageNum = 1;
                showDialog = false;
                canLoadMore = true;
                documentList.clear();
                documentListAdapter.notifyDataSetChanged();
                // A load still running is for the list just cleared: it is dropped.
                if (isLoading) progressTask.cancel(false);
                // Constructed after the cancel, so that progressTask then points at this new task.
                new ProgressTask(getActivity(), lvMain).execute();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        Log.i("MediaTypeActivity", "onCreateView = " + sentiment);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each sentiment literal reports its own analytics screen name.
        if (sentiment.equalsIgnoreCase("null")) mFirebaseAnalytics.setCurrentScreen(getActivity(), "Вся выборка", null /* class override */);
        if (sentiment.equalsIgnoreCase("\"positive\"")) mFirebaseAnalytics.setCurrentScreen(getActivity(), "Позитивные", null /* class override */);
        if (sentiment.equalsIgnoreCase("\"neutral\"")) mFirebaseAnalytics.setCurrentScreen(getActivity(), "Нейтральные", null /* class override */);
        if (sentiment.equalsIgnoreCase("\"negative\"")) mFirebaseAnalytics.setCurrentScreen(getActivity(), "Негативные", null /* class override */);

        Log.i("MediaTypeActivity", "onResume = " + sentiment);
        // Each resume reloads from page 1, even if the list already held pages.
        pageNum = 1;
        canLoadMore = true;
        documentList.clear();
        documentListAdapter.notifyDataSetChanged();
        // Normally runs because onPause clears isLoading when it cancels a task.
        if (isLoading == false) {
            new ProgressTask(getActivity(), lvMain).execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        documentList.clear();
        documentListAdapter.notifyDataSetChanged();
        // The running load is for the list just cleared; onResume starts over from page 1.
        if (isLoading) {
            progressTask.cancel(false);
            // Cleared here because a cancelled task runs onCancelled instead of onPostExecute,
            // which is where the flag is normally reset.
            isLoading = false;
        }
    }

    /**
     * Runs one page request. The constructor runs on the caller's thread and marks the fragment
     * busy, doInBackground does the network call and the parsing, and onPostExecute or onCancelled
     * then run on the UI thread.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog dialog;
        private FragmentActivity activity;
        private Context context;
        private ListView lv;
        // Filled on the background thread and handed to documentList on the UI thread.
        private List<AlemDocument> loaded = new ArrayList<>();
        /**
         * Set when the server returns an empty data array, so nothing lies beyond this page.
         */
        private boolean lastPage = false;

        public ProgressTask(FragmentActivity activity, ListView lv) {
            this.activity = activity;
            this.context = activity;
            this.lv = lv;

            dialog = new ProgressDialog(context);
            // Not cancelable, so the user can't dismiss the dialog while the page loads.
            dialog.setCancelable(false);
            // Set as soon as a task exists, so onScroll stops starting tasks and the cancel in
            // onRefresh and onPause reaches the newest task.
            isLoading = true;
            progressTask = this;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Загрузка");

            if (showDialog == true) {
                dialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the dialog is closed here. isLoading is
            // left to whoever cancelled the task.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Once the activity is destroyed, the results are dropped and no views are touched.
            if (activity.isDestroyed()) { return; }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The append is done here rather than in doInBackground, so documentList, which the
            // adapter shares, only changes on the UI thread.
            documentList.addAll(loaded);
            if (lastPage) {
                canLoadMore = false;
            }

            // Only the unfiltered tab records the view time, and only when something has loaded;
            // both mode branches store the current time.
            if (sentiment.equalsIgnoreCase("null")) {
                if (documentList.size()>0) {
                    if (((MyApplication)activity.getApplication()).isSocialOrMedia() == MyApplication.MEDIA) {
                        ((MyApplication)activity.getApplication()).setLastDate(System.currentTimeMillis());
                    }

                    if (((MyApplication)activity.getApplication()).isSocialOrMedia() == MyApplication.SOCIAL) {
                        ((MyApplication)activity.getApplication()).setLastDate(System.currentTimeMillis());
                    }
                }
            }

            documentListAdapter.notifyDataSetChanged();
            // Stops the swipe indicator whether this load came from refresh, resume or scrolling.
            swipeContainer.setRefreshing(false);
            isLoading = false;
            showDialog = true;
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // The token and topic id are read when the task runs, not when it is constructed.
            String Authorization = ((MyApplication)activity.getApplication()).getAccessToken();
            String topicid = ((MyApplication)activity.getApplication()).getSelectedTopicId();

            try {
                // Example: pageNum 2 and topic id 7 append
                // ?id=7&newsbreakId=undefined&pageNum=2&numRows=30, so each page asks for 30 rows.
                URL url = new URL(new Urls().getDOCUMENTS_URL(activity).concat("?id=" + topicid + "&newsbreakId=undefined&pageNum=" + String.valueOf(pageNum) + "&numRows=30"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                String responseString = "";
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Authorization", "Bearer " + Authorization);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The window ends now and starts MONTHS_BEFORE milliseconds earlier; both ends are
                // sent as epoch milliseconds.
                Long startDate = System.currentTimeMillis() - Urls.MONTHS_BEFORE;
                Long endDate = System.currentTimeMillis();

                Log.i("MediaTypeActivity", "urladress = " + url.toString());
                Log.i("MediaTypeActivity", "startDate = " + startDate.toString());
                Log.i("MediaTypeActivity", "endDate = " + endDate.toString());

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // The body is built by concatenation, so sentiment and the media type list text go
                // in unquoted and must already be valid JSON.
                sb.append("{\"endDate\":" + endDate.toString() + ",\"startDate\":" + startDate.toString() + "," +
                        "\"ordering\": \"DATE_DESC\", \"mediaTypeList\":" + ((MyApplication)activity.getApplication()).getMediaTypeList() + ", \"notVerificationStatusList\": [\"deleted\", \"old\", \"duplicate\", \"nonrelevant\"], \"documentStatusList\": [\"active\"], \"sentiment\":" + sentiment + "," +
                        "\"geoposition\": \"kz\"}");
                writer.write(sb.toString());
                writer.flush();
                writer.close();
                outputStream.close();

                Log.i("MediaTypeActivity", "requestresult = " + sb.toString());
                int responseCode = urlConnection.getResponseCode();
                String line;

                // A 401 logs the user out and finishes the activity. The empty response then fails
                // to parse, so no documents are added.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i("MediaTypeActivity", "HTTP_UNAUTHORIZED");
                    ((MyApplication)activity.getApplication()).logOut(false);
                    activity.finish();
                }
                // Only a 200 body is read; any other code leaves responseString empty, the JSON
                // parse throws, and the page ends with nothing loaded.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new
                            InputStreamReader(urlConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        responseString += line;
                    }
                    br.close();
                }

                Log.i("MediaTypeActivity", "getURL = " + urlConnection.getURL().toString());
                urlConnection.disconnect();
                Log.i("MediaTypeActivity", "response = " + responseString);

                JSONObject jsonObject = new JSONObject(responseString);
                // The documents sit in the "data" array inside the top-level "data" object.
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("data");

                // Only an empty page stops paging; a short page that is not empty still allows
                // another request.
                if (jsonArray.length()==0) {
                    lastPage = true;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectDocument = jsonArray.getJSONObject(i);
                    // Each array element is parsed into an AlemDocument using the activity.
                    AlemDocument alemDocument = new AlemDocument(jsonObjectDocument, activity);
                    loaded.add(alemDocument);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
