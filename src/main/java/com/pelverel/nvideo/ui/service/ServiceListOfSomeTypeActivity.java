/*
 * Lists services of one type and opens a call selector for the tapped entry. init reads
 * "service_type" and "service_type_name" from the "NVideo" extra map and picks the adapter by
 * type, adding a title button for type 0. Every onResume sets the title and sends message 160, and
 * the reply list replaces the rows after each gets a "flags" value. The type 0 title button opens
 * ServiceListOfAllDoctorActivity for the same type.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.CallPopWindow;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * service list of certain type
 * 
 */
public final class ServiceListOfSomeTypeActivity extends AbstractStandardActivity implements
                                                                                 AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView listView;
    private AbstractBaseAdapter adapter;
    private List<HashMap<String, Object>> listResults = new ArrayList<HashMap<String, Object>>();
    private Button titleBtn2;
    /**
     * Static, so it holds the type set by the most recent init and is shared by every instance of
     * this class.
     */
    protected static int serviceType;
    private String serviceTypeName;
    private CallPopWindow mCallPopWindow;

    @Override
    protected void init() {
        setContentView(R.layout.service_define_activity);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        mCallPopWindow = new CallPopWindow(this);
        Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("NVideo");
        // "service_type" may be a number or text; it goes through String.valueOf and must then
        // parse as an int.
        serviceType = Integer.parseInt(String.valueOf(map.get("service_type")));
        serviceTypeName = (String) map.get("service_type_name");
        // Type 0 gets the add button in the title and the private doctors adapter; every other
        // type uses ServiceofSomeTypeAdapter.
        if (serviceType == 0) {
            titleBtn2 = (Button) findViewById(R.id.btn2);
            titleBtn2.setBackgroundResource(R.drawable.menu_add);
            titleBtn2.setText("");
            titleBtn2.setVisibility(View.VISIBLE);
            titleBtn2.setOnClickListener(this);
            adapter = new ServicePrivateDoctorsListAdapter(this, listResults);
        } else {
            adapter = new ServiceofSomeTypeAdapter(this, listResults);
        }
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // request the service list of this type
        titleView.setText(serviceTypeName);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("service_type", serviceType + "");
        // Sent on every resume, so the list reloads when the user comes back from the screen the
        // add button opens.
        ServerMessageDispatcher.sendMessage(160, params);
        super.onResume();
    }

    /**
     * Copies the rows in place, then sets "flags" to 32 when "service_personal_flag" reads as "0"
     * and to 0 otherwise. For example, 0 or "0" gives 32, and a missing key reads as "null" and
     * gives 0.
     */
    private void refreshListView(List<HashMap<String, Object>> listResults) {
        if (listResults != null) {
            this.listResults.clear();
            this.listResults.addAll(listResults);
            for (HashMap<String, Object> map : this.listResults) {
                if ("0".equals(String.valueOf(map.get("service_personal_flag")))) {
                    map.put("flags", 32);
                } else
                    map.put("flags", 0);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageReceived(int what, ServerMessage serverMessage) {
        switch (what) {
        case 160:
            List<HashMap<String, Object>> listResultDatas = (List<HashMap<String, Object>>) serverMessage
                    .getData().get("list_of_service_info");
            // A missing or empty reply list leaves the current rows on screen.
            if (listResultDatas != null && !listResultDatas.isEmpty()) {
                refreshListView(listResultDatas);
            }
            break;
        }
    }

    @Override
    public int[][] getListeningMessages() {
        return new int[][] { { 160, 0, 0 } };
    }

    @Override
    protected int getTitleId() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        Map<String, Object> service = (Map<String, Object>) listView.getItemAtPosition(position);
        mCallPopWindow
                .showCallSelector(findViewById(R.id.popLayout), service, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn2:
            Intent mIntent = new Intent(getApplicationContext(),
                                        ServiceListOfAllDoctorActivity.class);
            // The type goes as a string, which ServiceListOfAllDoctorActivity sends on in its 161
            // request.
            mIntent.putExtra("service_type", serviceType + "");
            // With CLEAR_TOP, if that activity is already in the task, the activities above it are
            // closed rather than a new copy being stacked.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            break;
        }
    }
}
