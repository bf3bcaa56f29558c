/*
 * Shows accelerated-usage entries under a header row, each a name, an original and an accelerated
 * response and a percent-faster value. onCreate builds the list and attaches the inner adapter,
 * then asks the Ixmelor singleton for the entries. The asynchronous result is logged and passed to
 * updateList. updateList replaces the activity-owned list that the adapter reads directly, then
 * asks the adapter to redraw.
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.vpn.lib.Ixmelor;
import com.ixmelor.vpn.lib.log.DebugLogger;
import com.ixmelor.vpn.lib.net.AsyncRequest;
import com.ixmelor.vpn.lib.usage.AcceleratedUsage;

import java.util.ArrayList;
import java.util.List;

public class AcceleratorSelectActivity extends Activity {

    /**
     * The adapter holds no copy of the data; it reads mAcceleratedUsageList from the enclosing
     * activity on every call.
     */
    private final AcceleratorAdapter mListAdapter = new AcceleratorAdapter();
    private final ArrayList<AcceleratedUsage.AcceleratedUsageResponse> mAcceleratedUsageList = new ArrayList<AcceleratedUsage.AcceleratedUsageResponse>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initView();
        retrieveStats();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Any other item falls through to the superclass, and its answer becomes the
                // return value.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void initView() {
        setContentView(R.layout.activity_accelerator_select);

        ListView lv = (ListView) findViewById(android.R.id.list);

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated against the list for its layout parameters but not attached, since
        // addHeaderView adds it; it is added before setAdapter, which older Android releases
        // require.
        View header = li.inflate(R.layout.item_accelerator_header, lv, false);
        lv.addHeaderView(header);
        lv.setAdapter(mListAdapter);
    }

    private void retrieveStats() {
        Ixmelor.getInstance().getUserAcceleratedUsage(new AsyncRequest.OnAcceleratedListener() {
            @Override
            public void onResult(int code, List<AcceleratedUsage.AcceleratedUsageResponse> list) {
                DebugLogger.d("ixmelor", "Accelerated Usage...");

                // Each entry is written to the debug log before the whole list is passed on,
                // whatever the result code is.
                for(AcceleratedUsage.AcceleratedUsageResponse res : list) {
                    DebugLogger.d("ixmelor", "\tName: " + res.getName() + ", Original: " + res.getOriginalResponse() + ", Accelerated: " + res.getAcceleratedResponse() + ", Faster: " + res.getFaster());
                }

                updateList(list);
            }
        });
    }

    /**
     * Clearing before adding makes each result replace the shown entries instead of appending to
     * them; without notifyDataSetChanged the ListView would keep the old count and rows.
     */
    protected void updateList(List<? extends AcceleratedUsage.AcceleratedUsageResponse> list) {
        mAcceleratedUsageList.clear();
        mAcceleratedUsageList.addAll(list);

        mListAdapter.notifyDataSetChanged();
    }

    private final class AcceleratorAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;

        public AcceleratorAdapter() {

        }

        @Override
        public int getCount() {
            return mAcceleratedUsageList.size();
        }

        @Override
        public AcceleratedUsage.AcceleratedUsageResponse getItem(int position) {
            return mAcceleratedUsageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is rebound as it is, and a new row is inflated only when the ListView
            // offers none to reuse; the faster value gets a percent sign, so 35 shows as "35%".
            if(view == null) {
                if(mLayoutInflater == null)
                    mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                view = mLayoutInflater.inflate(R.layout.item_accelerator, viewGroup, false);
            }

            ((TextView)view.findViewById(R.id.item_name)).setText(mAcceleratedUsageList.get(position).getName());
            ((TextView)view.findViewById(R.id.item_original)).setText(mAcceleratedUsageList.get(position).getOriginalResponse());
            ((TextView)view.findViewById(R.id.item_accelerated)).setText(mAcceleratedUsageList.get(position).getAcceleratedResponse());
            ((TextView)view.findViewById(R.id.item_faster)).setText(mAcceleratedUsageList.get(position).getFaster() + "%");

            return view;
        }
    }
}
