/*
 * Lets the user pick at most one relative as the provider for a service type. init reads the
 * service type and the matching relatives from the intent extras and clears every row's
 * "is_checked" flag. Row taps toggle a single radio choice and record its qid. The complete button
 * sends message 152 with the type and the chosen qid, and the activity closes when a 152 message
 * comes back.
 */
package com.pelverel.nvideo.ui.service;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * service define
 * 
 */
public final class ServiceDefineActivity extends AbstractStandardActivity implements
                                                                         View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private ServiceDefineAdapter adapter;
    private Button btncomplate;
    /**
     * Holds the same map objects as listResultsChecked, so a put on a row through either list is
     * seen through both.
     */
    private List<Map<String, Object>> listResults = new ArrayList<Map<String, Object>>();
    /**
     * The list given to the adapter; it is refilled in place rather than replaced.
     */
    private List<Map<String, Object>> listResultsChecked = new ArrayList<Map<String, Object>>();

    /**
     * The qid of the ticked row, or null when no row is ticked.
     */
    private String relativeQid;
    private String service_type;

    @Override
    protected void init() {
        setContentView(R.layout.service_define_activity);

        Bundle bundle = this.getIntent().getExtras();
        service_type = bundle.getString("service_type");
        // The extras must contain "relative_match" as a list of maps; each row then starts with
        // "is_checked" set to false.
        listResults = (List<Map<String, Object>>) bundle.getSerializable("relative_match");
        for (Map<String, Object> mResult : listResults) {
            mResult.put("is_checked", false);
        }
        listResultsChecked.clear();
        listResultsChecked.addAll(listResults);
        btncomplate = (Button) findViewById(R.id.btncomplate);
        btncomplate.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ServiceDefineAdapter(this, listResultsChecked);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        btncomplate.setOnClickListener(this);

    }

    /**
     * Clears "is_checked" on every row except selectData, then refills the adapter's list and
     * redraws, so at most one radio shows as ticked.
     */
    private void refreshListView(List<Map<String, Object>> listResults,
                                 Map<String, Object> selectData) {
        for (Map<String, Object> data : listResults) {
            if (!data.equals(selectData)) data.put("is_checked", false);
        }
        listResultsChecked.clear();
        listResultsChecked.addAll(listResults);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RadioButton radio_bt = (RadioButton) view.findViewById(R.id.radio_bt);
        Map<String, Object> mData = listResults.get(position);
        boolean isChecked = (Boolean) mData.get("is_checked");
        // Ticking a row chooses its provider; unticking leaves none chosen.
        relativeQid = isChecked ? null : (String) mData.get("relative_qid");
        // Example: A is ticked and B is tapped, so relativeQid becomes B's qid, B is ticked, and
        // refreshListView clears A.
        mData.put("is_checked", !isChecked);
        // The tapped row's radio is set at once; the adapter redraw then sets every row from its
        // map.
        radio_bt.setChecked(!isChecked);
        refreshListView(listResults, mData);
    }

    @Override
    public void onMessageReceived(int what, ServerMessage serverMessage) {
        switch (what) {
        case 152:
            // The 152 reply closes the screen; no data from it is read.
            finish();
            break;
        }
    }

    @Override
    public int[][] getListeningMessages() {
        // Registers this screen for message 152, so the 152 reply reaches onMessageReceived.
        return new int[][] { { 152, 1, 1 } };
    }

    @Override
    protected int getTitleId() {
        return R.string.service_define;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btncomplate:
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("service_type", service_type);
            data.put("relative_qid", relativeQid);
            // With no row ticked, relativeQid is null here: no provider is assigned.
            ServerMessageDispatcher.sendMessage(152, data);
            break;

        default:
            break;
        }
    }
}
