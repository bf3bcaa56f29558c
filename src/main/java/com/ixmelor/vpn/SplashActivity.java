/*
 * Shows the splash layout for two seconds, then opens LoginActivity and finishes itself so Back
 * doesn't return to the splash.
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds before proceed runs.
     */
    private static final long SPLASH_TIMEOUT = 2000;
    private static final String TAG = "starter_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        // Posting on the logo view runs the Runnable on the UI thread once the delay has passed.
        findViewById(R.id.logo).postDelayed(new Runnable() {
            @Override
            public void run() {
                proceed();
            }
        }, SPLASH_TIMEOUT);
    }

    private void proceed() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

}
