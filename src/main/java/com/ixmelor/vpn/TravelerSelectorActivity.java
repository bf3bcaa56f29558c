/*
 * Asks the shared Ixmelor instance for traveler locations and lists one entry per key of the JSON
 * response. The chosen key is returned to the caller. The response maps keys to display names.
 * Entries are sorted by name, and a key equal to "auto" in any case is relabelled "Auto (Default)"
 * and moved to the top. A header row sits above the list, so click positions are shifted by the
 * header count before indexing. The entry whose key matches the "current_key" intent extra is
 * shown checked, and the result carries the pick under "traveler".
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixmelor.vpn.lib.Ixmelor;
import com.ixmelor.vpn.lib.api.IxmelorApi;
import com.ixmelor.vpn.lib.log.DebugLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelerSelectorActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Backing data for the adapter, rebuilt from scratch on each location response.
     */
    private final ArrayList<TravelerSpec> mTravelerList = new ArrayList<TravelerSpec>();
    private TravelerSelectorAdapter mListAdapter = new TravelerSelectorAdapter();
    /**
     * Registered on the Ixmelor instance in onCreate. It receives every protocol, so onSuccess
     * filters by protocol.
     */
    private Ixmelor.OnRequestListener mRequestListener = new Ixmelor.OnRequestListener() {

        @Override
        public void onSuccess(int protocol, int statusCode, JSONObject data) {
            // A null payload leaves the current list unchanged.
            if (data == null) {
                return;
            }

            // The listener is shared with the Ixmelor instance, so only traveler-location responses
            // are handled here.
            if (protocol == IxmelorApi.ApiProtocol.GET_TRAVELER_LOCATION) {
                DebugLogger.d("ixmelor", data.toString());
                // Clearing first keeps a repeated response from duplicating entries.
                mTravelerList.clear();
                TravelerSpec defaultAutoTraveler = null;
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String name = null;
                    try {
                        name = data.getString(k);
                    } catch (JSONException e) {
                    }

                    TravelerSpec item = null;
                    // The match ignores case under Locale.US, so "AUTO" counts too. Its label is
                    // replaced whatever value the server sent.
                    if (k != null && k.toLowerCase(Locale.US).equals("auto")) {
                        item = new TravelerSpec(k, "Auto (Default)");
                        defaultAutoTraveler = item;
                    } else {
                        item = new TravelerSpec(k, name);
                    }

                    mTravelerList.add(item);
                }

                // Sorts by display name with String.compareTo, which is case-sensitive. For
                // example, "Zurich" comes before "amsterdam".
                Collections.sort(mTravelerList, new Comparator<TravelerSpec>() {
                    @Override
                    public int compare(TravelerSpec lhs, TravelerSpec rhs) {
                        return lhs.toString().compareTo(rhs.toString());
                    }
                });

                // Moves the auto entry from its sorted place to index 0. If several keys match,
                // only the last one seen is moved.
                if (defaultAutoTraveler != null) {
                    mTravelerList.remove(defaultAutoTraveler);
                    mTravelerList.add(0, defaultAutoTraveler);
                }
                // Redraws the ListView with the rebuilt list.
                mListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRetry(int protocol) {
            try {
                // Blocks whichever thread calls onRetry for 500 ms.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int protocol, int code, JSONObject msg) {
            // Failures are only logged; the list keeps its previous contents.
            DebugLogger.d("ixmelor", "onFailure request..");
            DebugLogger.d("ixmelor", "code: " + code + ", msg: " + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveler_selector);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        // The listener is set before the request, so the response reaches it.
        Ixmelor.getInstance().setRequestListener(mRequestListener);
        Ixmelor.getInstance().getTravelerLocations();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ListView getListView() {
        // The layout must contain a ListView with the id android.R.id.list.
        return (ListView) findViewById(android.R.id.list);
    }

    private void initViews() {
        ListView lv = getListView();
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header is inflated with lv as parent for layout params but not attached. It is added
        // before setAdapter, as older platform versions require.
        View header = li.inflate(R.layout.item_traveler_header, lv, false);
        lv.addHeaderView(header);

        lv.setAdapter(mListAdapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header row.
        if (position == 0) {
            // ignore header
            return;
        }

        // With one header, tapping position 3 selects index 2 of mTravelerList.
        position -= getListView().getHeaderViewsCount();
        TravelerSpec tsp = mListAdapter.getItem(position);

        Intent resultIntent = new Intent();
        // The result carries the key, not the display name.
        resultIntent.putExtra("traveler", tsp.key);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private final class TravelerSelectorAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        @Override
        public int getCount() {
            return mTravelerList.size();
        }

        @Override
        public TravelerSpec getItem(int position) {
            return mTravelerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick relies on the position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // Recycled rows are reused. The inflater is fetched once, on the first row that needs
            // inflating.
            if (convertView == null) {
                if (mLayoutInflater == null) {
                    mLayoutInflater = (LayoutInflater)
                            getSystemService(LAYOUT_INFLATER_SERVICE);
                }
                result = mLayoutInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }

            TravelerSpec item = getItem(position);
            // Read from the launching intent for each row. If it is absent, the value is null, no
            // key equals it and no row is checked.
            final String currentKey = getIntent().getStringExtra("current_key");

            System.out.println("");
            System.out.println("");

            CheckedTextView ctv = (CheckedTextView) result.findViewById(android.R.id.text1);
            ctv.setText(item.toString());
            // Checked state is set both ways because recycled rows keep their old state.
            if (item.key.equals(currentKey)) {
                ctv.setChecked(true);
            } else {
                ctv.setChecked(false);
            }

            return result;
        }
    }
}
