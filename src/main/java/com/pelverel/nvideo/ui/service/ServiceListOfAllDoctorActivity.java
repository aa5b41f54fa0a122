/*
 * Lists every service entry of one service type. init binds an empty list to the adapter, then
 * sends message 161 with the "service_type" intent extra. When the 161 reply arrives, its
 * "list_of_service_info" list is copied into the adapter's list and the view redraws.
 */
package com.pelverel.nvideo.ui.service;

import android.widget.ListView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * service listView
 * 
 */
public final class ServiceListOfAllDoctorActivity extends AbstractStandardActivity {

    private ListView listView;
    private AbstractBaseAdapter adapter;
    /**
     * Passed to the adapter in init and refilled in place by refreshListView.
     */
    private List<HashMap<String, Object>> listResults = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void init() {
        setContentView(R.layout.service_define_activity);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ServicelistOfAllDoctorsAdapter(this, listResults);
        listView.setAdapter(adapter);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("service_type", getIntent().getStringExtra("service_type"));
        // The request goes out once per init; later resumes do not reload it.
        ServerMessageDispatcher.sendMessage(161, params);
    }

    /**
     * Copies the given rows into the adapter's list and redraws; a null list leaves the current
     * rows unchanged.
     */
    private void refreshListView(List<HashMap<String, Object>> listResults) {
        if (listResults != null) {
            this.listResults.clear();
            this.listResults.addAll(listResults);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageReceived(int what, ServerMessage serverMessage) {
        switch (what) {
        case 161:
            List<HashMap<String, Object>> listResultDatas = (List<HashMap<String, Object>>) serverMessage
                    .getData().get("list_of_service_info");
            // A missing or empty reply list is ignored, so rows already shown stay on screen.
            if (listResultDatas != null && !listResultDatas.isEmpty()) {
                refreshListView(listResultDatas);
            }
            break;
        }
    }

    @Override
    public int[][] getListeningMessages() {
        // Registers this screen for message 161, so the reply to the request in init reaches
        // onMessageReceived.
        return new int[][] { { 161, 0, 0 } };
    }

    @Override
    protected int getTitleId() {
        return R.string.service_doctor;
    }
}
