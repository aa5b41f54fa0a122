/*
 * Backs a list of editable relative nicknames, where each row is a map holding "is_added", "type",
 * "relative_qid" and "relative_nickname". getView recycles rows through a ViewCache tag, picks a
 * terminal icon from "type" and locks the field for rows already added. Each row gets its own
 * TextWatcher that writes the edited name back into that row's map, so the list itself ends up
 * holding the user's edits. The cache keeps the current watcher so it can be detached before the
 * row is rebound.
 */
package com.pelverel.nvideo.ui.relative;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * the adapter of 'modify nick name list'
 * 
 * <p>
 * Description: the adapter of 'modify nick name list'
 * </p>
 * 
 */
public class ModifyRelativeNickNameAdapter extends AbstractBaseAdapter {

    public ModifyRelativeNickNameAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row view gets a fresh ViewCache stored as its tag; a recycled one reuses that tag,
        // so the views are looked up only once per row view.
        ViewCache viewCache = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.modify_relative_nick_name_item, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        EditText nicknameEditText = viewCache.getEditText();
        ImageView terminalType = viewCache.getTerminalType();
        final Map<String, Object> relative = (Map<String, Object>) mDataList.get(position);

        // Every row map must carry a non-null "is_added" Boolean, since unboxing a missing value
        // throws.
        boolean isAdded = (Boolean) relative.get("is_added");
        String type = String.valueOf(relative.get("type"));
        int resImage = R.drawable.terminal_type_tv;
        // "type" must be numeric text, or Integer.valueOf throws; 6 picks the PC icon, 0 the phone
        // icon, and any other number keeps the TV icon.
        if (6 == Integer.valueOf(type)) {
            resImage = R.drawable.terminal_type_pc;
        } else if (Integer.valueOf(type) == 0) {
            resImage = R.drawable.terminal_type_phone;
        }
        terminalType.setImageResource(resImage);

        // Rows already added are disabled and unfocusable, so their names cannot be edited.
        nicknameEditText.setEnabled(!isAdded);
        nicknameEditText.setFocusable(!isAdded);
        nicknameEditText.setFocusableInTouchMode(!isAdded);

        // a recycled view still carries the watcher bound to its previous item
        if (viewCache.textWatcher != null) {
            nicknameEditText.removeTextChangedListener(viewCache.textWatcher);
        }
        // setText runs while no watcher is attached, so loading the stored name does not write
        // back into any map.
        nicknameEditText.setText((String) relative.get("relative_nickname"));
        // The new watcher is kept in the cache so the next rebind of this view can remove it.
        viewCache.textWatcher = onTextChangedListener(relative, nicknameEditText);
        nicknameEditText.addTextChangedListener(viewCache.textWatcher);
        ToolKit.limitEditTextLength(nicknameEditText, 20);

        // Puts the cursor after the trimmed text, then selects the whole name so typing replaces
        // it.
        ToolKit.setEditTextSelection(nicknameEditText, nicknameEditText.getText().toString().trim().length());// 设置光标到最末尾
        nicknameEditText.setSelectAllOnFocus(true);// 全选
        nicknameEditText.selectAll();// 执行全选操作
        return convertView;
    }

    /**
     * Builds a watcher tied to one row's map and field; on each change it stores the value
     * ToolKit.createRelativeNameFromQid builds from the row's qid and the trimmed text.
     */
    private TextWatcher onTextChangedListener(final Map<String, Object> relative,
                                              final EditText edt) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field's current text is read rather than s, and is trimmed before it is
                // stored.
                String qid = String.valueOf(relative.get("relative_qid"));
                relative.put("relative_nickname", ToolKit.createRelativeNameFromQid(qid, edt
                    .getText().toString().trim(), null));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * cache views
     * 
     */
    static class ViewCache {

        /**
         * The inflated row this cache belongs to; the child views are found under it on first use.
         */
        private View baseView;
        private EditText nicknameEditText;
        private ImageView terminalType;
        /**
         * The watcher attached to nicknameEditText for the item last bound to this row, or null
         * before the first bind.
         */
        private TextWatcher textWatcher;

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public ImageView getTerminalType() {
            if (terminalType == null) {
                terminalType = (ImageView) baseView.findViewById(R.id.terminal_type);
            }
            return terminalType;
        }

        public EditText getEditText() {
            if (nicknameEditText == null) {
                nicknameEditText = (EditText) baseView.findViewById(R.id.edt1);
            }
            return nicknameEditText;
        }
    }

}
