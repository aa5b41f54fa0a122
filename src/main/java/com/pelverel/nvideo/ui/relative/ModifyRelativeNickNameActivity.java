/*
 * Takes the list passed under "userValidateResultList" and asks for one nickname. It writes that
 * name into every map whose "is_added" is false and returns the whole list under
 * "mNickNameModifyList" with RESULT_OK. It sends and listens for no server messages.
 */
package com.pelverel.nvideo.ui.relative;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ModifyRelativeNickNameActivity extends AbstractStandardActivity implements View.OnClickListener{
    
    /**
     * Stays empty when no extras arrive, so confirming then returns an empty list.
     */
    private List<Map<String,Object>> mNickNameModifyList = new ArrayList<Map<String,Object>>();
    private Button btn_modify_over;
    private EditText nicknameEditText;

    @Override
    public int[][] getListeningMessages() {
        // Registers for no server message ids.
        return null;
    }

    @Override
    public void onMessageReceived(int msg, ServerMessage messageBean) {
        
    }

    @Override
    protected void init() {
      setContentView(R.layout.modify_relative_nick_name_activity);
      btn_modify_over=(Button) findViewById(R.id.btn_modify_over);
      Intent intent=getIntent();
      if(intent!=null){
          Bundle bundle=intent.getExtras();
          if(bundle!=null){
              mNickNameModifyList=(List<Map<String,Object>>) bundle.getSerializable("userValidateResultList");
          }
      }
      nicknameEditText=(EditText) findViewById(R.id.edt1);
      btn_modify_over.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(R.id.btn_modify_over ==v.getId()){
            String newName = nicknameEditText.getText().toString().trim();
            // A blank name after trimming shows a toast and keeps the screen open with the list
            // unchanged.
            if(null == newName || "".equals(newName)) {
              ToastKit.showToast(R.string.binding_datanotall);
              return ;
            }
            // The same name goes to every row not yet added; example: with three rows of which one
            // is added, two are renamed. A missing "is_added" makes the unboxing throw.
            for(Map<String, Object> mRelative : mNickNameModifyList) {
              boolean isAdded = (Boolean) mRelative.get("is_added");
              if (!isAdded) {
                mRelative.put("relative_nickname", newName);
              }
            }
            Intent intent=new Intent();
            Bundle mBundle=new Bundle();
            // The full maps are returned, keeping their other keys, so the caller can replace its
            // rows outright.
            mBundle.putSerializable("mNickNameModifyList", (Serializable) mNickNameModifyList);
            intent.putExtras(mBundle);
            this.setResult(Activity.RESULT_OK, intent);
            // Leaving by Back sets no result data, and the caller then keeps its old rows.
            this.finish();
        }
    }

    @Override
    public int getTitleId() {
        return R.string.modify_nickname;
    }

    @Override
    public void releaseDirectly() {
    }
}
