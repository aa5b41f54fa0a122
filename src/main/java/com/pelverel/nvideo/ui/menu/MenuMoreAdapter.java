/*
 * Adapter that draws each int[] row of MenuMore's filtered menu table as an icon and a title in
 * the given item layout, reusing recycled row views.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;

/**
 * 更多列表适配类
 */
public final class MenuMoreAdapter extends AbstractBaseAdapter {
    private int mRes;

    public MenuMoreAdapter(Context context, List<?> menu, int res) {
        super(context, menu);

        mRes = res;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent. A recycled view is used as it is, because every call
            // overwrites both its icon and its text.
            convertView = mInflater.inflate(mRes, null);
        }

        // Rows are {icon drawable id, title string id, command}; the command column is not used
        // here.
        int[] item = (int[]) mDataList.get(position);

        ImageView iconLeft = (ImageView) convertView
                .findViewById(R.id.item_icon_left);
        iconLeft.setImageResource(item[0]);

        TextView itemText = (TextView) convertView.findViewById(R.id.item_text);
        itemText.setText(item[1]);

        return convertView;
    }

}
