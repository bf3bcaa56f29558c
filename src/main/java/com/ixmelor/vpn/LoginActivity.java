/*
 * Startup screen that picks which user to log in when the VPN status reports a state to its
 * listener. onCreate initializes the Ixmelor singleton and registers a state listener that removes
 * itself on its first call. On a connected state a user stored under the settings' last-user key
 * is logged in; otherwise restoreSession uses the id Ixmelor keeps, registering a new user first
 * when there is none. A successful login passes three profile fields to IxmelorMainActivity and
 * stores the account on Connection. Failures show a retry dialog that runs restoreSession again or
 * closes the screen.
 */
package com.ixmelor.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixmelor.vpn.core.VpnStatus;
import com.ixmelor.vpn.lib.Ixmelor;
import com.ixmelor.vpn.lib.api.Connection;
import com.ixmelor.vpn.lib.api.IxmelorApi;
import com.ixmelor.vpn.lib.log.DebugLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private VpnStatus.StateListener mStarterVpnStateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
            // The decision is posted to the UI thread because it can end in starting an activity
            // or showing a dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                        // If no "last_user" is stored, the session is restored as when not connected.
                        String userId = getSharedPreferences(IxmelorSettingActivity.PREFERENCE_SETTING, Context.MODE_PRIVATE).getString(IxmelorSettingActivity.PREFS_LAST_USER, null);

                        if(userId != null)
                            login(userId);
                        else
                            restoreSession();
                    }
                    else {
                        restoreSession();
                    }
                }
            });

            // Removed from inside the callback right after posting, so later state changes do not
            // start another login.
            VpnStatus.removeStateListener(this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The init result is ignored; the state listener is registered without waiting for it.
        Ixmelor.getInstance().init(this, new Ixmelor.OnInitializeListener() {
            @Override
            public void onResult(int code) {
            }
        });

        VpnStatus.addStateListener(mStarterVpnStateListener);
    }

    private void login(final String userId) {
        Ixmelor.getInstance().setDebug(true);

        Ixmelor.getInstance().login(userId, new Ixmelor.OnLoginListener() {
            @Override
            public void onResult(int code, String content) {
                // Only LOGIN_SUCCESS and LOGIN_FAILURE are handled. Any other code leaves the screen
                // as it is.
                if(code == Ixmelor.OnLoginListener.LOGIN_SUCCESS) {
                    try {
                        // Traveler, Credit and Accelerator must all be present; if one is missing,
                        // getString throws before the new screen starts and before the account is
                        // set, so this screen stays as it is.
                        JSONObject obj = new JSONObject(content);
                        Intent intent = new Intent(LoginActivity.this, IxmelorMainActivity.class);
                        intent.putExtra("traveler", obj.getString("Traveler"));
                        intent.putExtra("credit", obj.getString("Credit"));
                        intent.putExtra("accelerator", obj.getString("Accelerator"));
                        startActivity(intent);
                        finish();

                        // Still runs after finish(), which does not stop this method.
                        Connection.getInstance().setAccount(new Account(userId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(code == Ixmelor.OnLoginListener.LOGIN_FAILURE) {
                    DebugLogger.d("ixmelor", "Failure to get user info..");

                    showRetryDialog();
                }
            }
        });
    }

    private void restoreSession() {
        String userId = Ixmelor.getInstance().getUserId(this);
        DebugLogger.d("ixmelor", "--> userID: " + userId);

        // An empty string counts as no stored user, the same as null.
        if (userId == null || userId.equals("")) {
            // No stored user yet: register one, then log in.
            Ixmelor.getInstance().setRequestListener(new Ixmelor.OnRequestListener() {
                @Override
                public void onSuccess(int protocol, int code, JSONObject jsonObject) {
                    // The id is read back from Ixmelor after registration rather than taken from
                    // the response.
                    login(Ixmelor.getInstance().getUserId(LoginActivity.this));
                }

                @Override
                public void onRetry(int protocol) {

                }

                @Override
                public void onFailure(int protocol, int code, JSONObject jsonObject) {
                    // Only REGISTER_USER failures are handled: code 510 goes on to log in with
                    // whatever id Ixmelor now holds, 2005 offers a retry, and any other code
                    // leaves the screen unchanged.
                    if (protocol == IxmelorApi.ApiProtocol.REGISTER_USER) {
                        if(code == 510) {
                            login(Ixmelor.getInstance().getUserId(LoginActivity.this));
                        }
                        else if (code == 2005) {
                            showRetryDialog();
                        }
                    }
                }
            });

            // Called only after the listener is set, so the registration outcome reaches the
            // handlers above.
            Ixmelor.getInstance().registerUser();
        } else {
            login(userId);
        }
    }

    private void showRetryDialog() {
        DialogFragment df = new RetryDialog();
        FragmentManager fm = getFragmentManager();
        // An earlier dialog under the same tag is removed first, so repeated failures do not stack
        // retry dialogs.
        Fragment oldDialog = fm.findFragmentByTag("retry_dialog");
        if(oldDialog != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(oldDialog);
            ft.commit();
        }
        df.show(fm, "retry_dialog");
    }

    // Static, so the framework can re-create it; it reaches the activity through getActivity().
    public static final class RetryDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            AlertDialog.Builder adbuilder = new AlertDialog.Builder(getActivity());

            adbuilder.setMessage("Retry?");
            adbuilder.setPositiveButton(android.R.string.yes, this);
            adbuilder.setNegativeButton(android.R.string.no, this);

            return adbuilder.create();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
                // Yes restarts from restoreSession, which re-reads the stored id; the cast needs
                // the dialog to be hosted by LoginActivity.
                case AlertDialog.BUTTON_POSITIVE:
                    ((LoginActivity) getActivity()).restoreSession();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    // No closes the whole login screen, not just the dialog.
                    getActivity().finish();
                    break;
            }
        }
    };
}
