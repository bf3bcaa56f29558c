/*
 * Loads a fixed help page into a WebView and enables the action-bar up arrow. Selecting that arrow
 * finishes the screen. Any other menu item is left to the superclass, whose result is returned.
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        WebView wv = (WebView) findViewById(R.id.webview);
        wv.loadUrl("https://help.example/hc/en-us");

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
