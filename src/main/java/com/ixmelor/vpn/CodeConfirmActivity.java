/*
 * Shows the code-confirm layout and wires its proceed button to open IxmelorMainActivity, with the
 * activity itself as click listener and any other view id ignored. The screen does not finish
 * itself, so back returns here.
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CodeConfirmActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_confirm);

        findViewById(R.id.proceed_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.proceed_button:
                startActivity(new Intent(this, IxmelorMainActivity.class));
                break;
        }
    }
}
