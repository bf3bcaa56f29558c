/*
 * Main screen of a VPN client. It builds an OpenVPN profile for the chosen traveler, starts and
 * stops the tunnel, and shows connection state and traffic. In onCreate it registers a request
 * listener with the Ixmelor singleton, picks a traveler key and asks for a profile. The success
 * callback parses the config into a stored VpnProfile, then either registers for VpnStatus states
 * or launches it through launchVPN, the VPN consent flow and a background start thread. State
 * callbacks update mCurrentLevel under a lock and refresh views on the UI thread. While connected,
 * LocalHandler polls traffic usage every 15 seconds with message 0.
 */
package com.ixmelor.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixmelor.vpn.core.ConfigParser;
import com.ixmelor.vpn.core.ConfigParser.ConfigParseError;
import com.ixmelor.vpn.core.OpenVpnService;
import com.ixmelor.vpn.core.OpenVpnService.LocalBinder;
import com.ixmelor.vpn.core.ProfileManager;
import com.ixmelor.vpn.core.VPNLaunchHelper;
import com.ixmelor.vpn.core.VpnStatus;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;
import com.ixmelor.vpn.lib.Ixmelor;
import com.ixmelor.vpn.lib.api.Connection;
import com.ixmelor.vpn.lib.api.IxmelorApi;
import com.ixmelor.vpn.lib.log.DebugLogger;
import com.ixmelor.vpn.lib.net.AsyncRequest;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own switch and buttons and to VpnStatus state changes. It joins VpnStatus only
 * after the first generated profile arrives, not in onCreate.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class IxmelorMainActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		VpnStatus.StateListener {

	/**
	 * Built once in onCreate and handed to the Ixmelor singleton again in each onResume, so this
	 * activity's listener is the one set whenever it is in front.
	 */
	private Ixmelor.OnRequestListener mRequestListener;

	private static final String TAG = "ixmelor_main";

	private static final int REQUEST_CODE_TRAVELER = 1;

	/**
	 * Request code for the system VPN consent screen. onActivityResult handles this code even when
	 * the result is not RESULT_OK, so a cancel can be reported.
	 */
	private static final int START_VPN_PROFILE = 70;
	
	/**
	 * Profile for the current traveler. It stays null until a stored profile is found or the
	 * config parses, and the toggler does not launch while it is null.
	 */
	private VpnProfile mVpnProfile = null;
	/**
	 * Set when any command run by executeSUcmd exits with status 0. From then on launchVPN no
	 * longer runs the /dev/tun chown.
	 */
	private boolean mCmfixed = false;

	/**
	 * Non-null only between onServiceConnected and unbinding or disconnect, so every caller checks
	 * it for null before stopping the VPN.
	 */
	protected OpenVpnService mService;

	/**
	 * False until the first updateState call. It makes the auto-connect preference apply once, and
	 * lets the profile callback choose between registering for states and launching.
	 */
	private boolean mIsInitialized = false;

	/**
	 * Its message with what 0 drives the repeating traffic-usage poll. Every start and stop of
	 * polling goes through that one message code.
	 */
	private LocalHandler mLocalHandler = new LocalHandler(this);

	private static final int ACCELERATOR_OFF = 0;
	/**
	 * Passed as the first argument of setUserInfo whenever a profile is requested.
	 */
	private static final int ACCELERATOR_ON = 1;
	
	/**
	 * Last level reported by updateState and read by updateViews. Writes happen inside
	 * synchronized(this) because updateState posts its view work through runOnUiThread rather than
	 * touching views directly.
	 */
	private ConnectionStatus mCurrentLevel = ConnectionStatus.UNKNOWN_LEVEL;
	// use traveler id to query service on traveler location
	private String mCurrentTravelerKey = null;

	// use traveler name as traveler display
	private String mCurrentTravelerName = null;

	/**
	 * Bound in onResume with BIND_AUTO_CREATE and unbound in onStop.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder to get the bound service instance
			LocalBinder binder = (LocalBinder) service;

			// LocalBinder hands over the service object itself, so calls such as getManagement()
			// go straight to it.
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ixmelor_main);
		initViews();

		// Built only when absent.
		if (mRequestListener == null) {
			mRequestListener = new Ixmelor.OnRequestListener() {

				@Override
				public void onSuccess(int protocol, int code, JSONObject obj) {

					if (obj != null) {
						// The response maps traveler keys to display names. Only the entry whose
						// key equals mCurrentTravelerKey is used. A key of "auto" in any case is
						// shown as "AUTO", so key "Auto" gives "AUTO" whatever its value.
						if (protocol == IxmelorApi.ApiProtocol.GET_TRAVELER_LOCATION) {
							Iterator<String> keys = obj.keys();
							while (keys.hasNext()) {
								String k = keys.next();
								try {
									if (k.equals(mCurrentTravelerKey)) {

										if (k != null
												&& k.toLowerCase(Locale.US)
														.equals("auto")) {
											mCurrentTravelerName = "AUTO";
										} else {
											mCurrentTravelerName = obj
													.getString(k);
										}

										updateViews();
									}
								} catch (JSONException e) {
									// A JSONException on one key skips that key, and the remaining
									// keys are still checked.
									continue;
								}
							}

						} else if (protocol == IxmelorApi.ApiProtocol.GENERATE_OPEN_VPN_PROFILE) {
							// The config text is under "OpenVPNProfile". If that key is absent,
							// getString throws and the catch below does nothing, so no profile is
							// set up.
							try {
								initializeProfile(mCurrentTravelerKey, obj.getString("OpenVPNProfile"));
								// Before the first state callback, only register for states;
								// updateState then decides about auto-connect. After that, a newly
								// generated profile (e.g. after a traveler change) is launched
								// right away, if it parsed.
								if (!mIsInitialized)
									VpnStatus.addStateListener(IxmelorMainActivity.this);
								else if (mVpnProfile != null) {
									startVPN();
								}
							} catch (JSONException e) {
							}
						}
					}
				}

				@Override
				public void onFailure(int protocol, int code, JSONObject obj) {
					// Failures are only logged. No view or state changes.
					DebugLogger.d("ixmelor", "onFailure request..");
					DebugLogger.d("ixmelor",
							"code: " + code + ", msg: " + obj);
				}

				@Override
				public void onRetry(int protocol) {
					// Waits 500 ms on whatever thread calls onRetry before the request is retried.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			};
		}

		Ixmelor.getInstance().setRequestListener(mRequestListener);

		// A non-empty "traveler" extra from the launching intent takes priority over the key held
		// by the Ixmelor singleton.
		mCurrentTravelerKey = getIntent().getStringExtra("traveler");
		// A missing or empty "traveler" extra falls back to the traveler held by Ixmelor.
		if (mCurrentTravelerKey == null || mCurrentTravelerKey.equals("")) {
			mCurrentTravelerKey = Ixmelor.getInstance().getTraveler();
		}

		// The key is stored on the singleton before generateOpenVPNProfile. Its answer arrives in
		// the GENERATE_OPEN_VPN_PROFILE branch above.
		Ixmelor.getInstance().setUserInfo(ACCELERATOR_ON, this.mCurrentTravelerKey, 100);
		Ixmelor.getInstance().generateOpenVPNProfile();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mRequestListener != null) {
			// Undoes the addStateListener made when the first profile arrived, so VpnStatus stops
			// calling a destroyed activity.
			VpnStatus.removeStateListener(this);
		}
	}

	
	/**
	 * Called from the traffic-poll callback. It shows only the usage panel and fills it with the
	 * strings as given.
	 */
	private void updateUsage(String downloadedBytes, String uploadedBytes, String usedBytes) {
		
		findViewById(R.id.accelerator_message_display).
			setVisibility(View.GONE);
		findViewById(R.id.accelerator_usage_display).
			setVisibility(View.VISIBLE);
		
		findViewById(R.id.traffic_reload).
			setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.download_display)).
			setText(downloadedBytes);
		((TextView) findViewById(R.id.upload_display)).
			setText(uploadedBytes);
		((TextView) findViewById(R.id.usage_display)).
			setText(usedBytes);
		
	}
	
	
	/**
	 * With true, only the reload button is visible. With false, only the usage panel is. The
	 * message text is hidden either way.
	 */
	private void showTrafficReloadButton(boolean doesShow) {
		
		if (doesShow) {
			findViewById(R.id.accelerator_message_display).
			setVisibility(View.GONE);
			findViewById(R.id.accelerator_usage_display).
				setVisibility(View.GONE);
		
			findViewById(R.id.traffic_reload).
				setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.accelerator_message_display).
			setVisibility(View.GONE);
			findViewById(R.id.accelerator_usage_display).
				setVisibility(View.VISIBLE);
		
			findViewById(R.id.traffic_reload).
				setVisibility(View.GONE);
		}
		
	}
	
	
	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// The START_SERVICE action together with BIND_AUTO_CREATE creates the service if needed,
		// so mService can be set for the stop paths.
		Intent intent = new Intent(this, OpenVpnService.class);
		intent.setAction(OpenVpnService.START_SERVICE);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		Ixmelor.getInstance().setRequestListener(mRequestListener);
		
		// Asks again for traveler names on each resume, so the listener can refresh
		// mCurrentTravelerName.
		Ixmelor.getInstance().getTravelerLocations();

		updateViews();

	}

	@Override
	protected void onPause() {

		super.onPause();
		
		// Stops the pending traffic poll while paused. updateViews in onResume restarts it if
		// still connected.
		mLocalHandler.removeMessages(0);
		
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Matches the bindService in onResume.
		unbindService(mConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mnInflator = getMenuInflater();

		mnInflator.inflate(R.menu.ixmelor_main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.action_setting:
			startActivity(new Intent(this, IxmelorSettingActivity.class));
			break;

		case R.id.action_help:
			startActivity(new Intent(this, HelpActivity.class));
			break;

		case R.id.action_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		case R.id.action_quit:
			// Quitting marks the profile disconnected and stops the tunnel through management when
			// the service is bound, then closes the screen.
			ProfileManager.setConntectedVpnProfileDisconnected(this);
			if (mService != null && mService.getManagement() != null)
				mService.getManagement().stopVPN();
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;

		}

		return handled;
	}

	private Switch getConnectionToggler() {

		return (Switch) findViewById(R.id.connection_toggler);
	}

	private final ProfileManager getPM() {

		return ProfileManager.getInstance(this);
	}

	/**
	 * Parses OpenVPN config text into a VpnProfile and fills in the account's username and
	 * password from Connection. An IOException or ConfigParseError yields null, which callers
	 * treat as no profile.
	 */
	private VpnProfile doImport(Reader reader) {

		ConfigParser cp = new ConfigParser();
		VpnProfile profile = null;

		try {
			cp.parseConfig(reader);
			profile = cp.convertProfile();

			profile.mUsername = Connection.getInstance().getAccount().username;
			profile.mPassword = Connection.getInstance().getAccount()
					.getPassword();
		} catch (IOException | ConfigParseError e) {
			profile = null;
		}

		return profile;
	}

	/**
	 * Looks up a stored profile named after the traveler key first, and parses the text only when
	 * none exists. So once traveler "jp" has a stored profile, later config text for "jp" is not
	 * parsed. The text goes to StringReader unchanged.
	 */
	private void initializeProfile(String name, String b64configfile) {

		ProfileManager pm = getPM();

		mVpnProfile = pm.getProfileByName(name);
		if (mVpnProfile == null) {
			StringReader sr = new StringReader(b64configfile);
			mVpnProfile = doImport(sr);

			if (mVpnProfile != null) {
				// Naming it after the traveler key lets the next getProfileByName(name) find it
				// instead of parsing again.
				mVpnProfile.mName = name;
				saveProfile(mVpnProfile);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {

		switch (v.getId()) {

		// The encrypt toggler only mirrors this switch. Checking starts the VPN when a profile
		// exists; unchecking marks it disconnected and stops management if bound.
		case R.id.connection_toggler:
			((Switch)findViewById(R.id.encrypt_toggler)).setChecked(isChecked);
			if (isChecked) {
				if (mVpnProfile != null) {
					startVPN();
					System.out.println("");
				} else {
					System.out.println("");
				}
			} else {
				ProfileManager.setConntectedVpnProfileDisconnected(this);
				if (mService != null && mService.getManagement() != null)
					mService.getManagement().stopVPN();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.accelerator_selector_button:
			startActivity(new Intent(this, AcceleratorSelectActivity.class));
			break;

		case R.id.traveler_button:
			Intent travSelIntent = new Intent(this,
					TravelerSelectorActivity.class);
			// Sends the current key so the selector knows the current choice. The chosen key
			// returns through onActivityResult with REQUEST_CODE_TRAVELER.
			travSelIntent.putExtra("current_key", mCurrentTravelerKey);
			startActivityForResult(travSelIntent, REQUEST_CODE_TRAVELER);
			break;
			
		case R.id.traffic_reload:
			showTrafficReloadButton(false);
			// The hasMessages check keeps a second polling chain from starting when a poll is
			// already queued.
			if (!mLocalHandler.hasMessages(0))
				mLocalHandler.sendEmptyMessage(0);
			break;
			
		default:
			break;
		}

	}

	// save generated profile into profileManager
	private void saveProfile(VpnProfile profile) {

		if (profile != null) {
			ProfileManager vpl = getPM();

			// Adds only unnamed profiles or names not yet stored, so one traveler never gets two
			// entries.
			if (profile.mName == null || vpl.getProfileByName(profile.mName) == null) {
				vpl.addProfile(profile);
				vpl.saveProfile(this, profile);
				vpl.saveProfileList(this);

			}
		}
	}

	private void startVPN() {

		launchVPN(mVpnProfile);
	}

	/**
	 * Wires the buttons and the connection switch to this activity. The encrypt switch is left
	 * unclickable because it only follows the connection switch.
	 */
	private void initViews() {

		findViewById(R.id.accelerator_selector_button).
			setOnClickListener(this);

		Switch connToggler = getConnectionToggler();
		connToggler.setOnCheckedChangeListener(this);

		findViewById(R.id.traveler_button).
			setOnClickListener(this);

		((Switch) findViewById(R.id.encrypt_toggler)).
			setClickable(false);
		
		findViewById(R.id.traffic_reload).
			setOnClickListener(this);
	}

	/**
	 * Redraws the screen from mCurrentLevel and mCurrentTravelerName, and starts traffic polling
	 * when connected.
	 */
	private void updateViews() {

		TextView connectionNameDisplay = (TextView) findViewById(R.id.connection_name_display);
		connectionNameDisplay.setText("Network : " + getConnectionName());

		Switch connToggler = getConnectionToggler();
		// The listener is detached so setChecked below does not reach onCheckedChanged and start
		// or stop the VPN. It is reattached after the update.
		connToggler.setOnCheckedChangeListener(null);

		synchronized (this) {

			// Both connecting levels count as on, so the switch stays checked during connection
			// setup.
			if (mCurrentLevel == ConnectionStatus.LEVEL_CONNECTED ||
				mCurrentLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
				mCurrentLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
				connToggler.setChecked(true);
				((Switch) findViewById(R.id.encrypt_toggler)).setChecked(true);
			}
			else {
				connToggler.setChecked(false);
				((Switch) findViewById(R.id.encrypt_toggler)).setChecked(false);
			}
		}

		connToggler.setOnCheckedChangeListener(this);
		
		if (mCurrentLevel == ConnectionStatus.LEVEL_CONNECTED) {
			System.out.println("");
			findViewById(R.id.accelerator_message_display).
				setVisibility(View.GONE);
			findViewById(R.id.accelerator_usage_display).
				setVisibility(View.VISIBLE);
			findViewById(R.id.traffic_reload).
				setVisibility(View.GONE);
			// Starts polling only if none is queued. updateViews runs on every state change, so
			// without this check polls would pile up.
			if (!mLocalHandler.hasMessages(0))
				mLocalHandler.sendEmptyMessage(0);
		} else {
			findViewById(R.id.accelerator_message_display).
				setVisibility(View.VISIBLE);
			findViewById(R.id.accelerator_usage_display).
				setVisibility(View.GONE);
			findViewById(R.id.traffic_reload).
				setVisibility(View.GONE);
		}

		// traveler display
		TextView travelerDisplay = (TextView) findViewById(R.id.current_traveler_display);

		if (mCurrentLevel == ConnectionStatus.LEVEL_CONNECTED) {
			travelerDisplay.setTypeface(Typeface.DEFAULT_BOLD);
			travelerDisplay.setTextColor(getResources()
					.getColor(android.R.color.holo_blue_dark));
		} else {
			travelerDisplay.setTypeface(Typeface.DEFAULT);
			travelerDisplay.setTextColor(getResources().getColor(
					android.R.color.black));
		}

		// Can be null until the traveler-location response sets it.
		travelerDisplay.setText(mCurrentTravelerName);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// START_VPN_PROFILE passes even when the result is not RESULT_OK, so the cancel branch
		// below can run.
		if (resultCode == Activity.RESULT_OK || requestCode == START_VPN_PROFILE) {
		
			switch (requestCode) {
			
			case IxmelorMainActivity.REQUEST_CODE_TRAVELER:
				
				DebugLogger.d("ixmelor", "traveler on activity result is " + data.getStringExtra("traveler"));
				
				// A new key leads to a new profile request. Once mIsInitialized is true, the
				// success listener launches the new profile directly.
				mCurrentTravelerKey = data.getStringExtra("traveler");
				Ixmelor.getInstance().setUserInfo(ACCELERATOR_ON, mCurrentTravelerKey, 100);
				Ixmelor.getInstance().generateOpenVPNProfile();
				
				break;
			case START_VPN_PROFILE: {
				if (resultCode == Activity.RESULT_OK)
					new startOpenVpnThread().start();
				if (resultCode != Activity.RESULT_OK && resultCode == Activity.RESULT_CANCELED) {
					// Consent cancelled: the state is reported as not connected and the screen
					// closes.
					VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED",
							"", R.string.state_user_vpn_permission_cancelled,
							ConnectionStatus.LEVEL_NOTCONNECTED);
					finish();
				}
				
			}	
			break;
			default:
			}
		
		}
		
	}

	/**
	 * checkProfile returns a string resource id, with no_error_found meaning the profile is
	 * usable. VpnService.prepare returns null when consent is already held. In that case the
	 * consent screen is skipped and onActivityResult is called with RESULT_OK directly.
	 */
	void launchVPN(VpnProfile profile) {

		int vpnok = profile.checkProfile(this);
		
		if (vpnok != R.string.no_error_found) {
			showConfigErrorDialog(vpnok);
		} else {

			Intent intent = VpnService.prepare(this);

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
			boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
			
			if (loadTunModule) {
				// Runs through su and blocks this thread until the command exits.
				executeSUcmd("insmod /system/lib/modules/tun.ko");
			}

			// Runs only while no su command has succeeded yet.
			if (usecm9fix && !mCmfixed)
				executeSUcmd("chown system /dev/tun");

			if (intent != null) {
				VpnStatus.updateStateString("USER_VPN_PERMISSION", "",
						R.string.state_user_vpn_password,
						ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
				try {
					startActivityForResult(intent, START_VPN_PROFILE);
				} catch (ActivityNotFoundException ane) {
					VpnStatus.logError(R.string.no_vpn_support_image);
				}
			} else {
				onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
			}
		}
	
	}
	
	// this method is for displaying configuration error dialog
	private void showConfigErrorDialog(int vpnok) {
		new AlertDialog.Builder(this).setTitle(R.string.config_error_found)
				.setMessage(getString(vpnok)).setPositiveButton(android.R.string.ok, null).show();
	}

	
	/**
	 * Runs VPNLaunchHelper.startOpenVpn off the UI thread, using the profile held at the time it
	 * runs.
	 */
	private class startOpenVpnThread extends Thread {
		@Override
		public void run() {
			VPNLaunchHelper.startOpenVpn(mVpnProfile, getBaseContext());
		}
	}
	
	/**
	 * Runs the command as "su -c" and waits for it to exit. Exit status 0 sets mCmfixed. Any other
	 * status or an exception leaves it unchanged; exceptions are only printed.
	 */
	private void executeSUcmd(String command) {

		ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
		try {
			Process p = pb.start();
			int ret = p.waitFor();
			if (ret == 0)
				mCmfixed = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void updateAcceleratorDisplay(String statement) {
		((TextView) findViewById(R.id.accelerator_message_display)).
			setText(statement);
	}
	
	/**
	 * Returns the operator name on mobile data, the SSID on Wi-Fi, "UNKNOWN" for other connected
	 * types, and "NOT CONNECTED" when there is no connected network.
	 */
	public String getConnectionName() {
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ninfo = cm.getActiveNetworkInfo();
		
		String networkOperatorName = null;
		
		if (ninfo != null && ninfo.isConnected()) {
			
			if (ninfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager tm = (TelephonyManager) 
						getSystemService(Context.TELEPHONY_SERVICE);
				networkOperatorName = tm.getNetworkOperatorName();
			} else if (ninfo.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				networkOperatorName = wfm.getConnectionInfo().getSSID();
			} else {
				networkOperatorName = "UNKNOWN";
			}
			
		} else {
			networkOperatorName = "NOT CONNECTED";
		}
		
		return networkOperatorName;
		
	}

	@Override
	public void updateState(String status, String logmessage, final int resId,
			ConnectionStatus level) {
		
		// Runs only on the first callback. If connect mode is 1 and the level is not connected,
		// checking the switch reaches onCheckedChanged, which starts the VPN.
		if (!mIsInitialized) {
			
			SharedPreferences prefs = getSharedPreferences(
					IxmelorSettingActivity.PREFERENCE_SETTING, Context.MODE_PRIVATE);
			
			int connectMode = prefs.getInt(IxmelorSettingActivity.PREFS_CONNECTION, 0);
			if (level != ConnectionStatus.LEVEL_CONNECTED && 
					connectMode == 1) {
				// The switch is a view, so it is checked on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((Switch)findViewById(R.id.connection_toggler)).setChecked(true);
					}
				});
			}
			mIsInitialized = true;
		}
		
		synchronized (this) {
			mCurrentLevel = level;
			if (mCurrentLevel == ConnectionStatus.LEVEL_CONNECTED) {
				SharedPreferences prefs = getSharedPreferences(
						IxmelorSettingActivity.PREFERENCE_SETTING, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Saves the account username as the last user each time the connected level is
				// reported.
				editor.putString(IxmelorSettingActivity.PREFS_LAST_USER, 
						Connection.getInstance().getAccount().username);
				editor.commit();
				System.out.println("");
			} else if(mCurrentLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
				// A not-connected level cancels the queued traffic poll.
				mLocalHandler.removeMessages(0);
			}
		}
		
		// View updates are posted to the UI thread. The state's text resource resId fills the
		// message line.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			
				updateViews();
				updateAcceleratorDisplay(getString(resId));
				
			}
		});
	}

	/**
	 * Static, and holding the activity only weakly, so queued messages do not keep a finished
	 * activity alive. If the activity is gone, polling stops because nothing is rescheduled.
	 */
	private static final class LocalHandler extends Handler {
		
		private WeakReference<IxmelorMainActivity> mRefToParent;
		
		public LocalHandler(IxmelorMainActivity parent) {
			mRefToParent = new WeakReference<IxmelorMainActivity>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			System.out.println("");
			
			final IxmelorMainActivity parent = mRefToParent.get();
			if (parent != null) {
				
				// Each message asks for the latest traffic. A null uid shows the reload button and
				// cancels any queued poll; otherwise the usage text is updated.
				Ixmelor.getInstance().getUserTrafficUsage(new AsyncRequest.OnTrafficListener() {
					
					@Override
					public void onResult(int resultCode, String uid, String remain, String used, 
							String upload, String download) {
						
						if (uid == null) {
							parent.showTrafficReloadButton(true);
							if (hasMessages(0))
								removeMessages(0);
						} else {
							parent.updateUsage(download, upload, used);
						}
							
					}
				});
				
				// Schedules the next poll 15000 ms from now. If the traffic answer with a null uid
				// comes after this, its removeMessages cancels this poll.
				sendEmptyMessageDelayed(0, 15000);
			}
			
		}
	}
	
}
