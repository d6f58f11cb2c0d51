/*
 * Lets the user pick a destination in four ways: nearby points of interest through native
 * searches, an online geocoding lookup over HTTP, and the favorite and history tables of the local
 * SQLite database. One field, m_view_state, says which screen is showing. Taps and the back key
 * change it and post MSG_REFRESH_ITEM, and the handler then calls RefreshItem to redraw the title,
 * edit row, list adapter and click listener for that state. Searches run on a worker thread
 * through run and GetSearchResult, which hand back the results and the next state in a handler
 * message. Picking a result ends the activity with RESULT_OK and an intent holding lng, lat and
 * addr. Favorites can be multi-selected and deleted through a MultiChoiceBar, and history can be
 * cleared.
 */
package com.jalnedex.mobson.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own Runnable, so each new Thread(thiz) runs one search for whatever state
 * the screen is in when the thread starts.
 */
@SuppressLint({"UseSparseArrays", "HandlerLeak"})
public class SearchActivity extends Activity implements Runnable {
    // some sort of state enum
    enum VIEW_STATE {
        // Choose search method
        VIEW_CHOOSE_METHOD,
        // Show search result of online search
        VIEW_SHOW_ONLINE_RESULT,
        // Show search result of favorite search
        VIEW_SHOW_FAVORITE_RESULT,
        // Show search result of history search
        VIEW_SHOW_HISTORY_RESULT,
        // Show search result of default POI search
        VIEW_SHOW_DEFAULT_POI_RESULT,
        // Show search result of nearby search
        VIEW_SHOW_NEARBY_RESULT,

        // In online search mode
        VIEW_ONLINE_SEARCH,
        // In favorite search mode
        VIEW_FAVORITE_SEARCH,
        // In history search mode
        VIEW_HISTORY_SEARCH,

        // Input keyword for NEARBY search
        VIEW_NEARBY_SEARCH
    }

    // Add some POI name and icon info here
    static final String[] POI_NAME = {
            "tourism",              // tourism
            "sustenance",           // sustenance
            "sport",                // sport
            "transportation",       // transportation
            "shop",                 // shop
            "natural",              // natural
            "park",                 // park
            "healthcare",           // healthcare
            "finance",              // finance
            "entertainment",        // entertainment
            "education",            // education
            "others"                // others
    };

    // POI icon
    static final int[] POI_ICON = {
            R.drawable.interest_icon,
            R.drawable.eat_icon,
            R.drawable.ccommunity_icon,
            R.drawable.transportation_icon,
            R.drawable.shop_icon,
            R.drawable.interest_icon,
            R.drawable.road_icon,
            R.drawable.hospital_icon,
            R.drawable.band_icon,
            R.drawable.entertainment_icon,
            R.drawable.ccommunity_icon,
            R.drawable.place_icon
    };


    // Kinds of message for myHandler. A message's what field holds the ordinal, and handleMessage
    // turns it back into the constant through msg_values.
    public static enum msg_type {
        MSG_REFRESH_ITEM,
    };

    // Cached values array used as the lookup table for msg.what. Every message posted here uses
    // MSG_REFRESH_ITEM, whose ordinal is 0.
    public static msg_type[] msg_values = msg_type.values();

    // position of the chosen POI type
    int poi_option = -1;

    // Read and written on the main thread. A search on a worker thread starts from a copy, and the
    // state it leads to comes back through the handler.
    VIEW_STATE m_view_state = VIEW_STATE.VIEW_CHOOSE_METHOD;
    // Search text. The online search, the nearby keyword search and the combined
    // category-and-keyword search read it. Back from either nearby result screen clears it.
    private EditText m_editText;
    // Shows on the online and nearby screens. A tap only starts a search when the edit text is
    // non-empty.
    private Button m_commit_address;
    // Shared title button. It is labelled Clear on the history result screen and Edit on the
    // favorite result screen, and it gets a new touch listener each time one of those screens is
    // drawn.
    private Button m_title_button;
    private TextView m_title_text;
    private ListView m_listView;
    // Origin for every nearby distance. It is filled once in onCreate from the launching intent.
    private GeoCoord m_now_position = new GeoCoord();
    // Outer reference for the anonymous listeners and inner classes, which need the activity as a
    // Context or as the Runnable to start.
    private SearchActivity thiz = this;
    // Shown when a search starts. The result screens hide it again, and so does the handler when
    // it drops a stale result.
    private ProgressBar m_progress_bar = null;
    // List that the result screens draw and that clicks index by position. The handler replaces it
    // as a whole when a search result arrives, and the favorite delete dialog removes entries from
    // it in place.
    private ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
    // Checked rows of the favorite edit list, keyed by list position. Only whether a key is
    // present matters, because the stored value is always true. It has to be cleared whenever
    // searchResults changes, or the positions would point at other rows.
    private HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();
    // Set only by the Edit button on the favorite result screen. Cancel, a confirmed delete and
    // back each reset it, and the back key checks it to leave edit mode without leaving the
    // screen.
    private boolean m_in_edit_mode = false;		// whether it is in state of edit mode
    private RelativeLayout relativeLayout = null;
    // Bottom bar for edit mode. onCreate adds it hidden behind the list, and the Edit button shows
    // it and wires its four buttons.
    private MultiChoiceBar m_multi_choice_bar = null;

    // Inverts the spherical Mercator projection for a pair of integer database coordinates. Both
    // values are first divided by 1024 and then scaled against 2^21. For example, x = y = 1024 *
    // 2^20 gives 2^20 / 2^21 = 0.5, so Lon = 0.5 * 360 - 180 = 0; sinh(PI * (1 - 1)) = 0, so Lat =
    // atan(0) = 0.
    public static GeoCoord GetGeoCoordFromDBData(int x, int y) {
        double Lon = x / 1024.0;
        Lon = Lon / Math.pow(2, 21) * 360 - 180;
        double n = y / 1024.0;
        int d = n < 0 ? -1 : 1;
        double m = Math.sinh(Math.PI * (1 - 2.0 * n / Math.pow(2, 21)));
        double f = Math.atan(d * m);		//in radian
        double Lat = f * 180.0 / Math.PI;	//in degree

        GeoCoord c = new GeoCoord();
        c.SetValues(Lon, Lat);
        return c;
    }

    /** Calc the distance between two points in METER. ON EARTH ONLY **/
    public static double GetDistanceFromGeoCoord(GeoCoord c1, GeoCoord c2) {
        // Haversine great-circle distance on a sphere of radius R. For two points on the equator
        // one degree of longitude apart, a = 0 and b = PI/180, so d = 2 * asin(sin(b/2)) = b ≈
        // 0.0174533 rad, and times R that is ≈ 111319.49 m.
        double R = 6378137;			                 // Earth's radius in METER. Only valid for Earth
        double rad_lat1 = c1.lat * Math.PI / 180;
        double rad_lat2 = c2.lat * Math.PI / 180;
        double a = rad_lat1 - rad_lat2;
        double b = (c1.lng - c2.lng) * Math.PI / 180;
        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(rad_lat1) * Math.cos(rad_lat2) * Math.pow(Math.sin(b / 2), 2)));
        d = d * R;

        // Rounds to four decimal places of a meter. For example, 111319.490793 m becomes
        // 1113194907.93, which rounds to 1113194908 and divides back to 111319.4908.
        return Math.round(d * 10000) / 10000.0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires the custom-title feature to be requested before setContentView, and its
        // layout can only be set with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.search_activity, null);
        setContentView(relativeLayout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.search_activity_title);

        // A launch without lng or lat extras leaves the origin at 0.0, 0.0, and nearby distances
        // are then measured from there.
        Intent intent = getIntent();
        // get the current longitude and latitude of current position
        m_now_position.SetValues(intent.getDoubleExtra("lng", 0.0),
                intent.getDoubleExtra("lat", 0.0));

        m_listView = (ListView) findViewById(R.id.search_list_view_id);
        m_editText = (EditText) findViewById(R.id.address_edit_id);
        m_commit_address = (Button) findViewById(R.id.commit_address_button_id);
        m_title_button = (Button) findViewById(R.id.search_activity_title_button);
        m_title_text = (TextView) findViewById(R.id.search_activity_title_text);
        m_progress_bar = (ProgressBar) findViewById(R.id.search_progress_bar_id);

        m_multi_choice_bar = new MultiChoiceBar(thiz);
        // Gives the bar a view id so the edit-mode layout can place the list ABOVE it by that id.
        m_multi_choice_bar.getView().setId(R.string.multi_choice_bar_id);
        RelativeLayout.LayoutParams bottom_bar_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottom_bar_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(m_multi_choice_bar.getView(), bottom_bar_layout_params);

        // First draw goes through the handler with no obj. The handler then only calls
        // RefreshItem, and the initial state draws the choose screen.
        Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();

        m_commit_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty edit text starts nothing. Otherwise the worker copies m_view_state when
                // it runs, so the same button does an online, a nearby keyword or a
                // category-and-keyword search depending on the screen.
                if (m_editText.getText().length() > 0) {
                    m_progress_bar.setVisibility(View.VISIBLE);
                    new Thread(thiz).start();
                }
            }
        });

    }

    // The state the search started in picks the query. Each branch moves to the matching SHOW
    // state, so the refresh that follows draws the result. In a state that matches no branch, the
    // list ends up empty and the state is unchanged. The parameter and the list below stand in
    // for the fields, which only the main thread changes: the returned message carries both there.
    private Message GetSearchResult(VIEW_STATE m_view_state) {
        // Built fresh on each call and only handed back in the message, so the field that the
        // adapters are drawing from is never changed from this thread.
        ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
        if (m_view_state == VIEW_STATE.VIEW_ONLINE_SEARCH
                || m_view_state == VIEW_STATE.VIEW_SHOW_ONLINE_RESULT) {

            m_progress_bar.setVisibility(View.VISIBLE);	//loading...

            // Both timeouts are 10000 ms. One limits connecting and the other limits waiting for
            // data on the socket.
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", 10000);	// connect timeout
            client.getParams().setParameter("http.socket.timeout", 10000);		// read timeout

            // The query text is URI-encoded so that spaces and non-ASCII characters reach the
            // service intact. For example, "main st" is sent as "main%20st".
            HttpGet httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?address=" + Uri.encode(m_editText.getText().toString()) + "&sensor=false");

            StringBuilder sb = new StringBuilder();

            try {
                // The body is read one char at a time through a UTF-8 reader until read returns
                // -1, so multi-byte characters in the addresses decode correctly.
                InputStream input = client.execute(httpGet).getEntity().getContent();
                InputStreamReader in = new InputStreamReader(input, "UTF-8");
                int ch;
                while ((ch = in.read()) != -1) {
                    sb.append((char) ch);
                }

                //解析json
                System.out.println(sb.toString());
                // Expects a top-level "results" array. From each element it takes
                // formatted_address as the name and geometry.location lng and lat as the
                // coordinates. A missing key throws JSONException into the catch below.
                JSONObject jsonObject = new JSONObject(sb.toString());
                JSONArray resultsArray = jsonObject.getJSONArray("results");
                int totallen = resultsArray.length();
                for (int i = 0; i < totallen; i++) {
                    String name= resultsArray.getJSONObject(i).getString("formatted_address");
                    double lng=resultsArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                    double lat=resultsArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    System.out.println(name+","+lng+","+lat);
                    SearchResult searchResult = new SearchResult(name, lng, lat);
                    searchResults.add(searchResult);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the catch, so the connection manager is shut down whether the request
            // succeeded or failed.
            client.getConnectionManager().shutdown();

            // The online result state is chosen even after a failure, so the screen still moves on
            // and shows the toast.
            m_view_state = VIEW_STATE.VIEW_SHOW_ONLINE_RESULT;
        } else if (m_view_state == VIEW_STATE.VIEW_FAVORITE_SEARCH
                || m_view_state == VIEW_STATE.VIEW_SHOW_FAVORITE_RESULT) {	// go to favorite database to find Favorite
            SQLiteDatabase db = NavitDatabase.GetDB(this, "Navit");	// open database

            // Columns are asked for in the order address, lng, lat, so indexes 0, 1 and 2 below
            // follow that order.
            Cursor cursor = db.query("favorite", new String[] {"address", "lng", "lat"},
                    null, null, null, null, null);
            int count = cursor.getCount();
            if(count != 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    String addr = cursor.getString(0);
                    // Coordinates are read as text and parsed. A value that does not parse makes
                    // Double.parseDouble throw NumberFormatException, which is not caught here.
                    double lng = Double.parseDouble(cursor.getString(1));
                    double lat = Double.parseDouble(cursor.getString(2));
                    // The cursor moves after each row is read, and the loop runs getCount times,
                    // so it never reads past the last row.
                    cursor.moveToNext();
                    SearchResult searchResult = new SearchResult(addr, lng, lat);
                    searchResults.add(searchResult);
                }
            }
            cursor.close();
            m_view_state = VIEW_STATE.VIEW_SHOW_FAVORITE_RESULT;
        } else if (m_view_state == VIEW_STATE.VIEW_HISTORY_SEARCH
                || m_view_state == VIEW_STATE.VIEW_SHOW_HISTORY_RESULT) {		// go to history database to find History
            SQLiteDatabase db = NavitDatabase.GetDB(this, "Navit");	// open database

            Cursor cursor = db.query("history", new String[] {"address", "lng", "lat"},
                    null, null, null, null, null);
            // Same read as the favorite branch but from the history table. An empty table gives an
            // empty list.
            int count = cursor.getCount();
            if(count != 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    String addr = cursor.getString(0);
                    double lng = Double.parseDouble(cursor.getString(1));
                    double lat = Double.parseDouble(cursor.getString(2));
                    cursor.moveToNext();
                    SearchResult searchResult = new SearchResult(addr, lng, lat);
                    searchResults.add(searchResult);
                }
            }
            cursor.close();
            m_view_state = VIEW_STATE.VIEW_SHOW_HISTORY_RESULT;
        } else if(m_view_state == VIEW_STATE.VIEW_NEARBY_SEARCH && poi_option != -1) {
            // get the search result and update the adapter
            searchResults = GetPoiByCategory(poi_option);
            Log.e("SearchResultSize", "The Size is " + searchResults.size());
            // Fills dis on each POI with its distance in meters from m_now_position, using the
            // same haversine routine. The distance is only set here, after the native search
            // returns.
            int searchCount = searchResults.size();
            for(int i = 0; i < searchCount; i++) {
                GeoCoord c = new GeoCoord();
                c.SetValues(searchResults.get(i).getLongitude(), searchResults.get(i).getLatitude());
                searchResults.get(i).dis = GetDistanceFromGeoCoord(c, m_now_position);
            }

            // SortByDis orders by dis ascending, so the nearest POI comes first.
            Collections.sort(searchResults, new SortByDis());
            // The category search shows in the default POI state, so a later commit from that
            // screen goes to the combined category-and-keyword branch.
            m_view_state = VIEW_STATE.VIEW_SHOW_DEFAULT_POI_RESULT;
        } else if(m_view_state == VIEW_STATE.VIEW_NEARBY_SEARCH && poi_option == -1
                || m_view_state == VIEW_STATE.VIEW_SHOW_NEARBY_RESULT) {
            // get the search result and update the adapter
            searchResults = GetPoiByKeyword(m_editText.getText().toString());
            // The keyword search runs from the nearby screen when no category row was tapped
            // (poi_option == -1), and again when committing from its own result screen.
            int searchCount = searchResults.size();
            for (int i = 0; i < searchCount; i++) {
                GeoCoord c = new GeoCoord();
                c.SetValues(searchResults.get(i).getLongitude(), searchResults.get(i).getLatitude());
                searchResults.get(i).dis = GetDistanceFromGeoCoord(c, m_now_position);
            }

            Collections.sort(searchResults, new SortByDis());
            m_view_state = VIEW_STATE.VIEW_SHOW_NEARBY_RESULT;
        } else if(m_view_state == VIEW_STATE.VIEW_SHOW_DEFAULT_POI_RESULT && poi_option != -1) {
            // get the search result and update the adapter
            searchResults = GetByCategoryAndKeyword(poi_option, m_editText.getText().toString());
            // Keeps the category that was chosen before and narrows it by the current text. The
            // state stays the same, so the title still shows the category name.
            Log.e("SearchResultSize", "The Size is " + searchResults.size());
            int searchCount = searchResults.size();
            for(int i = 0; i < searchCount; i++) {
                GeoCoord c = new GeoCoord();
                c.SetValues(searchResults.get(i).getLongitude(), searchResults.get(i).getLatitude());
                searchResults.get(i).dis = GetDistanceFromGeoCoord(c, m_now_position);
            }

            Collections.sort(searchResults, new SortByDis());
            m_view_state = VIEW_STATE.VIEW_SHOW_DEFAULT_POI_RESULT;
        }
        // arg1 carries the state to switch to and obj carries the list. arg2 is left at 0 here and
        // is filled in by run.
        return Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal(), m_view_state.ordinal(), 0, searchResults);
    }

    // Redraws the screen for m_view_state and must run on the main thread. Each branch sets the
    // title, shows or hides the edit row, title button and bar, installs an adapter and layout,
    // and attaches a new click listener. Result branches read the searchResults field as the
    // handler left it.
    private void RefreshItem() {
        if (m_view_state == VIEW_STATE.VIEW_CHOOSE_METHOD) {
            m_title_text.setText(R.string.search);
            m_editText.setVisibility(View.INVISIBLE);
            m_commit_address.setVisibility(View.INVISIBLE);
            m_title_button.setVisibility(View.INVISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            // The row order Nearby, Online, Favorite, History fixes positions 0 to 3, which the
            // normal-mode click listener maps back to states.
            ArrayList<String> dataList = new ArrayList<String>();
            dataList.add("Nearby");
            dataList.add("Online");
            dataList.add("Favorite");
            dataList.add("History");

            ArrayList<Integer> resourceID = new ArrayList<Integer>();
            resourceID.add(R.drawable.search_nearby);
            resourceID.add(R.drawable.search_online);
            resourceID.add(R.drawable.search_favorite);
            resourceID.add(R.drawable.search_history);

            m_listView.setAdapter(new OptionAdapter(this, dataList, resourceID));

            RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            // No placement rule is set, so the list fills the layout and covers the hidden edit
            // row.
            m_listView.setLayoutParams(layout_param);
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());
        } else if (m_view_state == VIEW_STATE.VIEW_ONLINE_SEARCH) {
            m_title_text.setText(R.string.online_search);
            m_editText.setVisibility(View.VISIBLE);
            m_commit_address.setVisibility(View.VISIBLE);
            m_title_button.setVisibility(View.INVISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            // An empty list replaces whatever the previous screen showed until the first online
            // search returns.
            m_listView.setAdapter(new ItemAdapter(this, new ArrayList<SearchResult>()));

            RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            // Places the list under the edit-and-button row, which is visible on this screen.
            layout_param.addRule(RelativeLayout.BELOW, R.id.online_search_edit_and_button);
            m_listView.setLayoutParams(layout_param);
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());
        } else if (m_view_state == VIEW_STATE.VIEW_FAVORITE_SEARCH) {
            m_title_text.setText(R.string.favorite_search);
            m_editText.setVisibility(View.INVISIBLE);
            m_commit_address.setVisibility(View.INVISIBLE);
            m_title_button.setVisibility(View.INVISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            // No adapter is set in this branch. The previous list stays on screen until the worker
            // started below delivers the favorite rows.
            RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            m_listView.setLayoutParams(layout_param);
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());
            // The favorite screen loads straight away on a worker thread. The handler then switches
            // to the SHOW state and refreshes again.
            new Thread(thiz).start();
        } else if (m_view_state == VIEW_STATE.VIEW_HISTORY_SEARCH) {
            m_title_text.setText(R.string.history_search);
            m_editText.setVisibility(View.INVISIBLE);
            m_commit_address.setVisibility(View.INVISIBLE);
            m_title_button.setVisibility(View.INVISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            m_listView.setLayoutParams(layout_param);

            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());
            // As with favorites, the history table loads at once. The handler then switches to the
            // history result state.
            new Thread(thiz).start();
        } else if(m_view_state == VIEW_STATE.VIEW_SHOW_HISTORY_RESULT) {
            m_title_text.setText(R.string.history_search);
            m_title_button.setVisibility(View.VISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            // The history screen reuses the title button as Clear.
            m_title_button.setText("Clear");

            m_listView.setAdapter(new ItemAdapter(this, searchResults));
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());

            m_title_button.setOnTouchListener(new Button.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release the button's normal color filter is restored, and the history
                    // table is counted. The confirm dialog only opens when at least one row
                    // exists, so an empty table makes Clear do nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getBackground().setColorFilter(new ColorMatrixColorFilter(NavitGraphics.BT_NOT_SELECTED));
                        v.setBackgroundDrawable(v.getBackground());

                        SQLiteDatabase db = NavitDatabase.GetDB(thiz, "Navit");	// open database
                        Cursor cursor = db.query("history", new String[] {"address", "lng", "lat"},
                                null, null, null, null, null);
                        int count = cursor.getCount();
                        cursor.close();
                        if(count > 0) {
                            showDialog();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getBackground().setColorFilter(new ColorMatrixColorFilter(NavitGraphics.BT_SELECTED));
                        v.setBackgroundDrawable(v.getBackground());
                    }
                    // Returning false leaves the event unconsumed, so the button's normal touch
                    // handling still runs after the color change.
                    return false;
                }
            });
        } else if (m_view_state == VIEW_STATE.VIEW_SHOW_ONLINE_RESULT) {
            m_title_text.setText(R.string.online_search);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            m_listView.setAdapter(new ItemAdapter(this, searchResults));
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());

            m_progress_bar.setVisibility(View.INVISIBLE);
            // An empty result, including one left by a failed request, shows a short toast near
            // the bottom of the screen, moved by a y offset of -100 from there.
            if (searchResults.size() == 0) {
                // gives alert about no result..
                Toast toast  = Toast.makeText(this, "No result!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -100);
                toast.show();
            }
        } else if(m_view_state == VIEW_STATE.VIEW_SHOW_DEFAULT_POI_RESULT) {
            // poi_option is the row position tapped in the POI list, which is built from POI_NAME,
            // so it is a valid index from 0 to 11 here.
            m_title_text.setText(POI_NAME[poi_option]);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);
            // get the result and update listViewAdapter
            m_listView.setAdapter(new PoiResultItemAdapter(this, searchResults));
            m_progress_bar.setVisibility(View.INVISIBLE);
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());

            if (searchResults.size() == 0) {
                // gives alert about no result..
                Toast toast  = Toast.makeText(this, "No result!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -100);
                toast.show();
            }
        } else if (m_view_state == VIEW_STATE.VIEW_SHOW_FAVORITE_RESULT) {
            m_title_text.setText(R.string.favorite_search);
            m_title_button.setVisibility(View.VISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            // In edit mode the favorite list becomes a checkable list over the same searchResults
            // object, so positions in selected line up with the entries that delete removes.
            m_title_button.setText("Edit");
            m_title_button.setOnTouchListener(new Button.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        m_multi_choice_bar.getView().setVisibility(View.VISIBLE);
                        v.getBackground().setColorFilter(new ColorMatrixColorFilter(NavitGraphics.BT_NOT_SELECTED));
                        v.setBackgroundDrawable(v.getBackground());
                        m_in_edit_mode = true;
                        m_listView.setAdapter(new CheckedItemAdapter(thiz, searchResults));
                        m_listView.setOnItemClickListener(new OnItemClickListenerInEditMode());

                        // Bar button indexes 0 to 3 map to mark all, invert, delete and cancel.
                        m_multi_choice_bar.SetButtonOnClickListener(0, new OnMarkAll());
                        m_multi_choice_bar.SetButtonOnClickListener(1, new OnMarkInverse());
                        m_multi_choice_bar.SetButtonOnClickListener(2, new OnMarkDelete());
                        m_multi_choice_bar.SetButtonOnClickListener(3,  new OnMarkCancel());

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        m_multi_choice_bar.getView().setLayoutParams(lp);

                        // The edit list runs from the top of the layout down to the bar, so the
                        // bar does not cover the last rows.
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp1.addRule(RelativeLayout.ABOVE, m_multi_choice_bar.getView().getId());
                        m_listView.setLayoutParams(lp1);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getBackground().setColorFilter(new ColorMatrixColorFilter(NavitGraphics.BT_SELECTED));
                        v.setBackgroundDrawable(v.getBackground());
                    }

                    return false;
                }

            });
            // The normal favorite list. Cancel and a confirmed delete both post a refresh with no
            // obj while the state stays SHOW_FAVORITE_RESULT, so this code redraws the list in
            // normal mode.
            m_listView.setAdapter(new ItemAdapter(this, searchResults));
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); //-2为WRAP_CONTENT
            m_listView.setLayoutParams(lp);
        } else  if (m_view_state == VIEW_STATE.VIEW_NEARBY_SEARCH) {
            m_title_text.setText(R.string.nearby_search);
            m_editText.setVisibility(View.VISIBLE);
            m_commit_address.setVisibility(View.VISIBLE);
            m_title_button.setVisibility(View.INVISIBLE);
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);

            ArrayList<String> dataList = new ArrayList<String>();
            // POI_NAME and POI_ICON are parallel arrays of 12 entries each. Row i pairs name i
            // with icon i, and i becomes the category number passed to the native search.
            int nameCount = POI_NAME.length;
            for(int i = 0; i < nameCount; i++)
                dataList.add(POI_NAME[i]);

            ArrayList<Integer> resourceID = new ArrayList<Integer>();
            int iconCount = POI_ICON.length;
            for(int i = 0; i < iconCount; i++)
                resourceID.add(POI_ICON[i]);

            m_listView.setAdapter(new PoiAdapter(this, dataList, resourceID));

            RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            layout_param.addRule(RelativeLayout.BELOW, R.id.online_search_edit_and_button);
            m_listView.setLayoutParams(layout_param);
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());
        } else if(m_view_state == VIEW_STATE.VIEW_SHOW_NEARBY_RESULT) {
            // Keyword result screen. Like the category screen, it shows each address with its
            // distance in kilometers.
            m_title_text.setText("Nearby Result");
            m_multi_choice_bar.getView().setVisibility(View.INVISIBLE);
            // get the result and update listViewAdapter
            m_listView.setAdapter(new PoiResultItemAdapter(this, searchResults));
            m_progress_bar.setVisibility(View.INVISIBLE);
            m_listView.setOnItemClickListener(new OnItemClickListenerInNormalMdoe());

            if (searchResults.size() == 0) {
                // gives alert about no result..
                Toast toast  = Toast.makeText(this, "No result!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -100);
                toast.show();
            }
        }
    }

    // Confirms clearing the history table. No closes the dialog and leaves the table as it is.
    protected void showDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Warnning")
                .setMessage("Are you sure to clear all?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Delete all history
                                dialog.dismiss();
                                // Deletes from the history table through NavitDatabase.GetDB.
                                NavitDatabase.GetDB(thiz, "Navit").delete("history", "", null);

                                // Goes back to the loading state rather than redrawing, so the
                                // refresh starts a new read of the table and shows whatever it now
                                // holds.
                                m_view_state = VIEW_STATE.VIEW_HISTORY_SEARCH;
                                Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    public void run() {
        // Runs on a worker thread. The result reaches the views only through the handler message,
        // which also carries the state the search started in.
        VIEW_STATE start_state = m_view_state;
        Message msg = GetSearchResult(start_state);
        // Stamps the starting state into arg2, replacing the 0 that GetSearchResult left there, so
        // the handler can tell whether the screen has moved on.
        msg.arg2 = start_state.ordinal();
        msg.sendToTarget();
    }

    // Created with the no-argument Handler constructor while the activity is built, so it is bound
    // to the main thread's looper and every refresh and result install runs there.
    private Handler myHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // Add a method to refresh the thing that you want
            switch (msg_values[msg.what]) {
                case MSG_REFRESH_ITEM:
                    // A search's result (obj) is taken only if the screen is still in the state
                    // the search started in (arg2): after back it is dropped. selected holds
                    // positions into searchResults, so the two are replaced together.
                    if (msg.obj != null) {
                        // Ordinals follow the enum order. For example, an online search started in
                        // VIEW_ONLINE_SEARCH carries arg2 = 6; if back has since set
                        // VIEW_CHOOSE_METHOD (0), the two differ and the result is dropped.
                        if (m_view_state.ordinal() != msg.arg2) {
                            m_progress_bar.setVisibility(View.INVISIBLE);
                            break;
                        }
                        searchResults = (ArrayList<SearchResult>) msg.obj;
                        selected.clear();
                        // arg1 is an ordinal written by GetSearchResult from a real constant, so
                        // it is always a valid index into values().
                        m_view_state = VIEW_STATE.values()[msg.arg1];
                    }
                    RefreshItem();
                    break;
            }

            // Runs for both kept and dropped results, because the break in the stale case only
            // leaves the switch.
            super.handleMessage(msg);
        }
    };

    // Confirms deleting the checked favorites. No closes the dialog and keeps both the selection
    // and edit mode.
    protected void dialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Warnning")
                .setMessage("Are you sure to delete?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Delete all selected items here
                                Set<Integer> key = selected.keySet();

                                // Leaves edit mode before the refresh below, so that refresh draws
                                // the normal favorite list.
                                m_in_edit_mode = false;

                                // Make sure you delete items after iterating selected, or some exception may be generated
                                ArrayList<Integer> to_be_deleted = new ArrayList<Integer>();

                                Iterator<Integer> itr = key.iterator();
                                while (itr.hasNext()) {
                                    int s = itr.next();

                                    // Delete them in DB
                                    String lng = "" + searchResults.get(s).lng;
                                    // The coordinates are turned into text by Java string
                                    // concatenation and bound as the two parameters of the lng and
                                    // lat match in the favorite table.
                                    String lat = "" + searchResults.get(s).lat;
                                    NavitDatabase.GetDB(thiz, "Navit").delete("favorite", "lng = ? and lat = ?", new String[] {lng,lat});
                                    to_be_deleted.add(s);
                                }

                                // Positions are removed from the highest down so that earlier
                                // removals do not shift the later ones. With {1, 3} checked, index
                                // 3 goes first and then 1; removing 1 first would move the old
                                // index 3 to 2.
                                Collections.sort(to_be_deleted);
                                for (int i = to_be_deleted.size() - 1; i >= 0; i--) {
                                    // The int cast picks ArrayList.remove(int index) rather than
                                    // remove(Object), which would look for an equal Integer inside
                                    // a list of SearchResult.
                                    searchResults.remove((int)(to_be_deleted.get(i)));
                                }
                                selected.clear();
                                // The refresh carries no obj, so searchResults keeps the in-place
                                // removals and the screen redraws from them.
                                Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back outside the choose screen is handled here. Repeats and the
        // choose screen fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && m_view_state != VIEW_STATE.VIEW_CHOOSE_METHOD && event.getRepeatCount() == 0) {
            // Both nearby result screens return to the POI category list with the text and the
            // category cleared, so the next commit runs a plain keyword search.
            if(m_view_state == VIEW_STATE.VIEW_SHOW_DEFAULT_POI_RESULT) {
                m_title_button.setVisibility(View.INVISIBLE);
                m_editText.setText("");
                m_view_state = VIEW_STATE.VIEW_NEARBY_SEARCH;
                poi_option = -1;
            }
            else if(m_view_state == VIEW_STATE.VIEW_SHOW_NEARBY_RESULT) {
                m_title_button.setVisibility(View.INVISIBLE);
                m_editText.setText("");
                m_view_state = VIEW_STATE.VIEW_NEARBY_SEARCH;
                poi_option = -1;
            }
            else if (m_in_edit_mode) {
                m_in_edit_mode = false;
                selected.clear();
            } else {	//get back to 'Choose' page
                // Any other screen returns to the method choice. A search still running for the
                // old state is then dropped by the handler.
                m_title_button.setVisibility(View.INVISIBLE);
                m_view_state = VIEW_STATE.VIEW_CHOOSE_METHOD;
            }
            Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
            // Returning true consumes the key, so the activity stays open.
            return true;
        }
        // On the choose screen back goes to the default Activity handling, which finishes the
        // activity.
        return super.onKeyDown(keyCode, event);
    }

    // Checkable rows for favorite edit mode. A row is checked when its position is a key in the
    // outer selected map.
    private class CheckedItemAdapter extends BaseAdapter {
        private ArrayList<SearchResult> dataList;
        private LayoutInflater inflater;

        public CheckedItemAdapter(Context context, ArrayList<SearchResult> dataList) {
            this.dataList = dataList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so the text and the check state must be set on every
            // call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.result_list_item_with_check, null);
            }

            CheckedTextView text_view = (CheckedTextView) convertView.findViewById
                    (R.id.result_item_with_check_street_id);
            text_view.setText(dataList.get(position).address);

            // Both branches are needed because a recycled row may still carry the checked state of
            // the row it showed before.
            if (selected.get(position) == null) {	// not select so that not marked with grey color.
                text_view.setChecked(false);
            } else {
                text_view.setChecked(true);	 //color is grey.
            }

            return convertView;
        }
    }

    // Address-only rows for the online, favorite and history result screens.
    private class ItemAdapter extends BaseAdapter {
        private ArrayList<SearchResult> dataList;
        private LayoutInflater inflater;

        public ItemAdapter(Context context, ArrayList<SearchResult> dataList) {
            super();
            this.dataList = dataList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        };

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.result_list_item, null);
            }
            TextView text_view = (TextView) convertView.findViewById(R.id.result_item_street_id);

            text_view.setText(dataList.get(position).address);
            return convertView;
        }
    }

    // Rows of the method-choice screen. Names and icon resources come from two lists that share
    // positions.
    private class OptionAdapter extends BaseAdapter {
        private ArrayList<String> dataList;
        private ArrayList<Integer> resourceID;
        private LayoutInflater inflater;

        public OptionAdapter(Context context, ArrayList<String> dataList,
                             ArrayList<Integer> resourceID) {
            super();
            this.dataList = dataList;
            this.resourceID = resourceID;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        };

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_option_list_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.search_option_name_id);
            textView.setText(dataList.get(position));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.search_option_icon_id);
            // The icon is set as the view's background resource, one per position, so resourceID
            // needs at least as many entries as dataList.
            imageView.setBackgroundResource(resourceID.get(position));

            return convertView;
        }
    }

    // Poi Item Adapter
    private class PoiAdapter extends BaseAdapter {
        private ArrayList<String> dataList;
        private ArrayList<Integer> resourceID;
        private LayoutInflater inflater;

        /**
         * Built in the nearby screen from POI_NAME and POI_ICON, so each row shows a category name
         * next to its icon.
         */
        public PoiAdapter(Context context, ArrayList<String> dataList,
                          ArrayList<Integer> resourceID) {
            super();
            this.dataList = dataList;
            this.resourceID = resourceID;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        };

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.poi_option_list_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.poi_option_name_id);
            textView.setText(dataList.get(position));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.poi_option_icon_id);
            imageView.setBackgroundResource(resourceID.get(position));

            return convertView;
        }
    }

    // PoiResultItem Adapter
    private class PoiResultItemAdapter extends BaseAdapter {
        /**
         * Rows for nearby and category results, each showing an address and a distance.
         */
        private ArrayList<SearchResult> dataList;
        private LayoutInflater inflater;

        public PoiResultItemAdapter(Context context, ArrayList<SearchResult> dataList) {
            super();
            this.dataList = dataList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        };

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.poi_result_list_item, null);
            }
            TextView text_view = (TextView) convertView.findViewById
                    (R.id.poi_result_item_street_id);

            text_view.setText(dataList.get(position).address);

            TextView text_view1 = (TextView) convertView.findViewById
                    (R.id.poi_result_item_distance_id);
            // dis is in meters and is shown in kilometers to one decimal place. For example,
            // 111319.4908 m gives "111.3 km".
            String str = String.format("%.1f km", dataList.get(position).dis / 1000.0);
            text_view1.setText(str);

            return convertView;
        }
    }

    // Handles taps outside edit mode. On the choose screen it switches state by row position. On
    // the POI list it starts a category search. On any result screen it returns the tapped entry.
    class OnItemClickListenerInNormalMdoe implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The positions match the row order of the choose screen: 0 Nearby, 1 Online, 2
            // Favorite, 3 History.
            if ( position == 1 && m_view_state == VIEW_STATE.VIEW_CHOOSE_METHOD ) {	// go to online search
                m_view_state = VIEW_STATE.VIEW_ONLINE_SEARCH;
                Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
            } else if ( position == 2 && m_view_state == VIEW_STATE.VIEW_CHOOSE_METHOD ) {
                m_view_state = VIEW_STATE.VIEW_FAVORITE_SEARCH;
                Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
            } else if ( position == 3 && m_view_state == VIEW_STATE.VIEW_CHOOSE_METHOD ) {	// go to history search
                m_view_state = VIEW_STATE.VIEW_HISTORY_SEARCH;
                Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
            } else if ( position == 0  && m_view_state == VIEW_STATE.VIEW_CHOOSE_METHOD) {
                m_view_state = VIEW_STATE.VIEW_NEARBY_SEARCH;
                Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
            } else if(m_view_state == VIEW_STATE.VIEW_NEARBY_SEARCH) {
                // The tapped row position becomes the category. The worker then copies
                // VIEW_NEARBY_SEARCH with poi_option set, which takes the category-search branch.
                poi_option = position;
                new Thread(thiz).start();
            } else if(m_view_state == VIEW_STATE.VIEW_SHOW_NEARBY_RESULT) {
                // get the select result
                SearchResult searchResult = searchResults.get(position);
                // Every result screen returns the same way: RESULT_OK and an intent with lng, lat
                // and addr, after which the activity finishes.
                Intent Result = new Intent(thiz, Navit.class);
                Result.putExtra("lng", searchResult.lng);
                Result.putExtra("lat", searchResult.lat);
                Result.putExtra("addr", searchResult.address);
                setResult(Activity.RESULT_OK, Result);
                finish();
            } else if(m_view_state == VIEW_STATE.VIEW_SHOW_DEFAULT_POI_RESULT) {
                // get the select result
                SearchResult searchResult = searchResults.get(position);
                Intent Result = new Intent(thiz, Navit.class);
                Result.putExtra("lng", searchResult.lng);
                Result.putExtra("lat", searchResult.lat);
                Result.putExtra("addr", searchResult.address);
                setResult(Activity.RESULT_OK, Result);
                finish();
            } else if (m_view_state == VIEW_STATE.VIEW_SHOW_ONLINE_RESULT ) {
                SearchResult searchResult = searchResults.get(position);
                Intent Result = new Intent(thiz, Navit.class);
                Result.putExtra("lng", searchResult.lng);
                Result.putExtra("lat", searchResult.lat);
                Result.putExtra("addr", searchResult.address);
                setResult(Activity.RESULT_OK, Result);
                finish();
            } else if (m_view_state == VIEW_STATE.VIEW_SHOW_FAVORITE_RESULT ) {
                SearchResult searchResult = searchResults.get(position);
                Intent Result = new Intent(thiz, Navit.class);
                Result.putExtra("lng", searchResult.lng);
                Result.putExtra("lat", searchResult.lat);
                Result.putExtra("addr", searchResult.address);
                setResult(Activity.RESULT_OK, Result);
                finish();
            } else if (m_view_state == VIEW_STATE.VIEW_SHOW_HISTORY_RESULT ) {
                SearchResult searchResult = searchResults.get(position);
                Intent Result = new Intent(thiz, Navit.class);
                Result.putExtra("lng", searchResult.lng);
                Result.putExtra("lat", searchResult.lat);
                Result.putExtra("addr", searchResult.address);
                setResult(Activity.RESULT_OK, Result);
                finish();
            }
        }
    }

    // Toggles one row in or out of selected and redraws. The cast holds because edit mode installs
    // a CheckedItemAdapter together with this listener.
    class OnItemClickListenerInEditMode implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A missing key means not checked. Removing the key unchecks the row, so the map never
            // holds false.
            Boolean val = selected.get(position);
            if (val == null) {	// not in hashMap, means not selected
                selected.put(position, true);	// put it into hash map to select item
            } else {	// already in hashMap, means already select it  and you want to deselect this item
                selected.remove(position);
            }
            ((CheckedItemAdapter) m_listView.getAdapter()).notifyDataSetChanged();
        }
    }

    class OnMarkAll implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Checks every position from 0 to size - 1. Positions already present are simply put
            // again.
            int count = searchResults.size();
            for (int i = 0; i < count; i++)
                selected.put(i, true);
            ((CheckedItemAdapter) m_listView.getAdapter()).notifyDataSetChanged();
        }
    }

    // inverse mark. select those not selected and unselect those selected
    class OnMarkInverse implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Flips each position. For example, with 3 rows and {0} checked, the result is {1, 2}.
            int searchCount = searchResults.size();
            for (int i = 0; i < searchCount; i++) {
                if (selected.get(i) == null) {	//select this item, because it was not selected
                    selected.put(i, true);
                } else {	//unselect this item, because it was selected
                    selected.remove(i);
                }
            }
            ((CheckedItemAdapter) m_listView.getAdapter()).notifyDataSetChanged();
        }
    }

    class OnMarkCancel implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Drops the whole selection. The refresh redraws the normal favorite list, because the
            // state is still SHOW_FAVORITE_RESULT and edit mode is now off.
            m_in_edit_mode = false;
            selected.clear();
            Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
        }
    }

    class OnMarkDelete implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The confirm dialog only opens when at least one row is checked.
            if (selected.size() != 0) {
                dialog();
            }
        }
    }

    // Comparator class for the array list
    class SortByDis implements Comparator<SearchResult> {
        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            // Ascending by dis. Equal distances compare as 0, so Collections.sort, which is
            // stable, keeps them in the order the search returned.
            return (lhs.dis > rhs.dis ? 1 : (lhs.dis < rhs.dis ? -1 : 0));
        }
    }

    // native method to perform POI searches (by keyword and POI type)
    public native ArrayList<SearchResult> GetPoiByKeyword(String keyword);
    // The native searches return lists whose dis values are filled in afterwards by
    // GetSearchResult. The category is an index into POI_NAME.
    public native ArrayList<SearchResult> GetPoiByCategory(int category);
    public native ArrayList<SearchResult> GetByCategoryAndKeyword(int category, String keyword);
}
