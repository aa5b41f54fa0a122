/*
 * Binds the service-define rows: each row shows a radio from "is_checked", a terminal icon chosen
 * from "type", the nickname, and a phone number built from the qid. Views are looked up on every
 * call rather than cached, and the row view's tag holds its position.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * service define adapter
 * 
 * <p>
 * Description: service define item adapter
 * </p>
 * 
 */
public class ServiceDefineAdapter extends AbstractBaseAdapter {

    public ServiceDefineAdapter(Context context, List<?> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.service_define_item, null);
        }
        TextView nickname_tv = (TextView) convertView.findViewById(R.id.relative_nickname);
        RadioButton radio_bt = (RadioButton) convertView.findViewById(R.id.radio_bt);
        ImageView terminalType = (ImageView) convertView.findViewById(R.id.terminal_type);
        // The tag holds this row's position and is replaced each time the view is rebound.
        convertView.setTag(position);
        TextView qidTv = (TextView) convertView.findViewById(R.id.relative_qid);

        Map<String, Object> relative = (Map<String, Object>) mDataList.get(position);

        // Every row must have a non-null "is_checked" Boolean; ServiceDefineActivity sets one on
        // each row in init.
        radio_bt.setChecked((Boolean) relative.get("is_checked"));

        String qid = (String) relative.get("relative_qid");
        String nickName = (String) relative.get("relative_nickname");
        String type = String.valueOf(relative.get("type"));

        int resImage = R.drawable.terminal_type_tv;
        // "type" must be numeric text, or Integer.valueOf throws; 6 gives the PC icon, 0 the phone
        // icon, and any other number the TV icon.
        if (6 == Integer.valueOf(type)) {
            resImage = R.drawable.terminal_type_pc;
        } else if (Integer.valueOf(type) == 0) {
            resImage = R.drawable.terminal_type_phone;
        }
        terminalType.setImageResource(resImage);
        nickname_tv.setText(nickName);
        // The qid is shown as the number ToolKit.getPhoneNumber builds from it.
        qidTv.setText(ToolKit.getPhoneNumber(qid, null));
        return convertView;
    }

}
