/*
 * Number entry screen: prefills the field from the "user_mdn" extra and, on OK, hands the typed
 * text to submit, which subclasses replace. By default it returns the text as the "res" extra,
 * with the caller's "req" extra as the result code.
 */
package com.bribetor.iflow.ui.input;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bribetor.iflow.R;
import com.bribetor.iflow.ui.BaseActivity;

/**
 * 输入号码，以 req 为结果码返回 res
 */
public class InputPhone extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_phone);
        initTopPanel(R.id.topPanel, getTitle().toString(), 0, 0);
        final EditText phone = (EditText) findViewById(R.id.phone_et);
        phone.setText(getIntent().getStringExtra("user_mdn"));
        findViewById(R.id.phone_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(phone.getText().toString());
            }
        });
    }

    protected void submit(String mdn) {
        // Without a "req" extra the result code is 0, the value of Activity.RESULT_CANCELED.
        setResult(getIntent().getIntExtra("req", 0), new Intent().putExtra("res", mdn));
        finish();
    }
}
