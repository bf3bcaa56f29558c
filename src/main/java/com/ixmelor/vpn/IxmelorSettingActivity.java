/*
 * Shows the current account's username and credit and lets the user change the language and
 * connection mode. Both settings are stored as integer indexes into string arrays, in one private
 * SharedPreferences file that updateViews reads back into the display rows. Credit starts at zero
 * and is filled in when the asynchronous getUserInfo request returns, after which the views are
 * redrawn. Tapping a row opens a single-choice DialogFragment with the stored index preselected.
 * Picking an entry saves the index, calls updateViews on the host activity and closes the dialog.
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixmelor.vpn.lib.Ixmelor;
import com.ixmelor.vpn.lib.api.Connection;
import com.ixmelor.vpn.lib.net.AsyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class IxmelorSettingActivity extends Activity implements View.OnClickListener {

    /**
     * Credit shown in the credit row. It stays 0 until the user-info request succeeds and is not
     * kept when the activity is re-created.
     */
    private int mCredit;
    /**
     * Name of the SharedPreferences file that the activity and both pickers open in MODE_PRIVATE.
     */
    public static final String PREFERENCE_SETTING = "IxmelorSettingActivity.setting";
    public static final String PREFS_LAST_USER = "last_user";
    /**
     * Key for the connection mode, stored as an index into R.array.connection_setting.
     */
    public static final String PREFS_CONNECTION = "connection";
    /**
     * Key for the language, stored as an index into R.array.languages.
     */
    private static final String PREFS_LANGUAGE = "language";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ixmelor_setting);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // updateViews runs once right away with credit 0, so every row is filled before the
        // network reply arrives.
        initViews();
        updateViews();

        // query credit
        Account curAccount = Connection.getInstance().getAccount();
        // On success the integer under "Credit" replaces mCredit and the rows are redrawn. A
        // missing or non-integer field raises JSONException, which is swallowed, so the old value
        // stays. Failure and retry callbacks do nothing.
        Ixmelor.getInstance().getUserInfo(curAccount.username, new AsyncRequest.OnAsynRequestListener() {
            @Override
            public void onSuccess(final int protocol, int statusCode, String response, JSONObject data) {
                try {
                    mCredit = data.getInt("Credit");
                    updateViews();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int protocol, int code, String response, JSONObject msg) {

            }

            @Override
            public void onRetry(int protocol) {

            }
        });
    }

    private void initViews() {
        // Both rows route to this activity's onClick, which dispatches on the view id.
        findViewById(R.id.language_row).setOnClickListener(this);
        findViewById(R.id.connection_row).setOnClickListener(this);
    }

    private void updateViews() {
        // Connection must hold a non-null account here; its username is shown as is.
        Account curAccount = Connection.getInstance().getAccount();
        TextView accountDisplay = ((TextView) findViewById(R.id.account_display));
        accountDisplay.setText(curAccount.username);

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_SETTING, Context.MODE_PRIVATE);
        // Each stored index must be a valid position in its string array, or the lookup throws.
        // PREFS_LANGUAGE is written by LanguagePicker; until then this reads the default 0.
        int lang = prefs.getInt(PREFS_LANGUAGE, 0);
        String language = getResources().getStringArray(R.array.languages)[lang];
        ((TextView)findViewById(R.id.language_display)).setText(language);

        ((TextView)findViewById(R.id.credit_display)).setText(String.valueOf(mCredit));

        // For example, a stored 1 shows the second entry of connection_setting. The default 0
        // shows the first.
        int conn = prefs.getInt(PREFS_CONNECTION, 0);
        String connection = getResources().getStringArray(R.array.connection_setting)[conn];
        ((TextView)findViewById(R.id.connection_display)).setText(connection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.connection_row:
            pickConnectionMode();
            break;
        case R.id.language_row:
            pickLanguage();
            break;
        default:
            break;
        }
    }

    private void pickConnectionMode() {
        // Removes any earlier dialog tagged "connect" so two pickers don't stack. The removal is
        // committed before show, which runs its own transaction.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("connect");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        DialogFragment connectionPicker = new ConnectionModePicker();

        Bundle args = new Bundle();
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_SETTING, Context.MODE_PRIVATE);
        int conn = prefs.getInt(PREFS_CONNECTION, 0);
        // "selected" matches ConnectionModePicker.ARGS_SELECTED. The default 0 preselects the
        // first entry.
        args.putInt("selected", conn);

        connectionPicker.setArguments(args);
        // The tag "connect" is the one looked up on the next call to remove a leftover dialog.
        connectionPicker.show(getFragmentManager(), "connect");
    }

    private void pickLanguage() {
        // Same pattern as pickConnectionMode, using the tag "language".
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("language");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        DialogFragment languagePicker = new LanguagePicker();

        Bundle args = new Bundle();
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_SETTING, Context.MODE_PRIVATE);
        int lang = prefs.getInt(PREFS_LANGUAGE, 0);
        // The stored language index preselects the row.
        args.putInt("selected", lang);

        languagePicker.setArguments(args);
        languagePicker.show(getFragmentManager(), "language");
    }

    /**
     * Static, so the framework can re-create it; it reaches the activity's preferences and
     * updateViews through getActivity().
     */
    public static final class ConnectionModePicker extends DialogFragment implements
            DialogInterface.OnClickListener {
        /**
         * Argument key holding the row to preselect.
         */
        public static final String ARGS_SELECTED = "selected";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog made by the base class is discarded; the builder's dialog is returned
            // instead.
            super.onCreateDialog(savedInstanceState);

            AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

            // If the key is absent, getInt returns 0 and the first entry is checked.
            int selected = getArguments().getInt(ARGS_SELECTED);
            // Back or a tap outside closes the dialog without saving anything.
            adBuilder.setCancelable(true);
            ListAdapter adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.select_dialog_singlechoice,
                    getResources().getStringArray(R.array.connection_setting));
            // This fragment receives the tap; position is the index into connection_setting.
            adBuilder.setSingleChoiceItems(adapter, selected, this);
            return adBuilder.create();
        }

        @Override
        public void onClick(DialogInterface di, int position) {
            // Saving comes before updateViews, so the row reads the new value.
            save(position);
            ((IxmelorSettingActivity) getActivity()).updateViews();
            dismiss();
        }

        private void save(int conn) {
            SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCE_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREFS_CONNECTION, conn);
            // commit applies the change before it returns, so the updateViews call that follows
            // sees it.
            editor.commit();
        }
    }

    /**
     * Shows the languages with the stored index checked. A tap saves the choice and closes it.
     */
    public static final class LanguagePicker extends DialogFragment implements
            DialogInterface.OnClickListener {
        /**
         * Argument key holding the row to preselect.
         */
        public static final String ARGS_SELECTED = "selected";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

            // Absent arguments give 0, so the first language is checked.
            int selected = getArguments().getInt(ARGS_SELECTED);
            adBuilder.setCancelable(true);
            ListAdapter adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.select_dialog_singlechoice,
                    getResources().getStringArray(R.array.languages));
            // The tapped position is the index into R.array.languages that onClick stores.
            adBuilder.setSingleChoiceItems(adapter, selected, this);
            return adBuilder.create();
        }

        @Override
        public void onClick(DialogInterface di, int position) {
            // Writes the same file and key that updateViews reads. The write is committed before
            // the redraw.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFERENCE_SETTING, Context.MODE_PRIVATE).edit();
            editor.putInt(PREFS_LANGUAGE, position);
            editor.commit();
            ((IxmelorSettingActivity) getActivity()).updateViews();
            // Closes the picker after the choice is saved and shown.
            dismiss();
        }
    }
}
