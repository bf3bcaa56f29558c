/*
 * Keeps one shared client for a VPN accelerator web service: it sends requests through one
 * AsyncRequest and passes every reply through the single listener mAsynRequestListener. That
 * listener checks the protocol code and routes user-info replies to the login listener, usage
 * replies to the traffic or accelerated listener, and everything else to the general request
 * listener. Registration takes three steps: a background thread gets a unique device id and stores
 * the derived user id, the Handler then builds a random password and sends the register request,
 * and a successful reply saves the user id and password. init must run first because it stores the
 * Context that every request and preference call uses.
 */
package com.ixmelor.vpn.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.ixmelor.vpn.lib.api.IxmelorApi;
import com.ixmelor.vpn.lib.log.DebugLogger;
import com.ixmelor.vpn.lib.log.DebugSetting;
import com.ixmelor.vpn.lib.net.AsyncRequest;
import com.ixmelor.vpn.lib.usage.AcceleratedUsage;
import com.ixmelor.vpn.lib.usage.TrafficUsage;
import com.ixmelor.vpn.lib.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Ixmelor {
  /**
   * Guards only the creation and clearing of the singleton, not the instance methods, which use
   * the instance's own monitor.
   */
  private static Object mLock = new Object();
  private static Ixmelor mInstance = null;

  private final String PREFERENCE_NAME = Ixmelor.class.getSimpleName() + "_PREFERENCES";
  private final String PREFERENCE_KEY_UUID = PREFERENCE_NAME + "_UUID";
  private final String PREFERENCE_KEY_PW = PREFERENCE_NAME + "_PW";

  /**
   * One request helper is shared by every call, so replies to different calls can interleave and
   * are told apart only by protocol code.
   */
  private AsyncRequest mRequest = new AsyncRequest();

  private OnRequestListener mListener = null;
  private OnLoginListener mLoginListener = null;
  private AsyncRequest.OnTrafficListener mTrafficListener = null;
  private AsyncRequest.OnAcceleratedListener mAcceleratedListener = null;

  /**
   * Stays null until getUserId, a successful login or registerUser sets it; until then every
   * method that needs it throws NullPointerException.
   */
  private String mUserId = null;
  private String mTraveler = null;
  private String mAdId = null;
  private String mPassword = null;
  private Context mContext = null;

  private TrafficUsage mTrafficUsage = new TrafficUsage();
  private AcceleratedUsage mAcceleratedUsage = new AcceleratedUsage();

  public static Ixmelor getInstance() {
    synchronized (mLock) {
      if (mInstance == null) {
        mInstance = new Ixmelor();
      }

      return mInstance;
    }
  }

  /**
   * Only drops the shared reference, so callers holding this object keep using it while the next
   * getInstance builds a fresh one.
   */
  public void dispose() {
    synchronized (mLock) {
      mInstance = null;
    }
  }

  public void setDebug(boolean isDebug) {
    DebugSetting.isDebuggable = isDebug;
  }
  
  /**
   * Reports INIT_SUCCESS only when a user id is already stored in preferences; it does not contact
   * the server or load mUserId.
   */
  public void init(Context context, OnInitializeListener initListener) {
	  if(context == null) {
		  initListener.onResult(OnInitializeListener.INIT_FAILURE);
	  	} else if(initListener == null) {
	  		throw new NullPointerException();
	  	} else {
	  		mContext = context;
	  		String userId = Utils.getSharedData(context, PREFERENCE_NAME, PREFERENCE_KEY_UUID);
	  		if(userId != null) {
	  			initListener.onResult(OnInitializeListener.INIT_SUCCESS);
	  		} else {
	  			initListener.onResult(OnInitializeListener.NEED_REGISTRATION);
	  		}
	  	}
  }
  
  /**
   * The stored id wins; mAdId is only a fallback and stays null unless registerUser has already
   * run on this instance.
   */
  public String getUserId(Context context) {
	  mUserId = Utils.getSharedData(context, PREFERENCE_NAME, PREFERENCE_KEY_UUID);
	  if(mUserId == null) {
		  mUserId = mAdId;
	  }
	  
	  return mUserId;
  }

  public String getTraveler() {
	  return mTraveler;
  }
  
  /**
   * Passes a null listener so the reply reaches mAsynRequestListener, which sets mUserId and
   * mTraveler and then calls this listener.
   */
  public void login(String userId, OnLoginListener listener) {
	  if(listener == null) {
		  throw new NullPointerException();
	  }
	  
	  mLoginListener = listener;
	  getUserInfo(userId, null);
  }
	  
  
  public void setRequestListener(OnRequestListener listener) {
    if(listener == null) {
      throw new NullPointerException();
    }

    mListener = listener;
  }

  public synchronized void ping() {
    mRequest.request(mContext, IxmelorApi.ApiUri.PING, null, mAsynRequestListener);
  }

  /**
   * Throws for a null or empty id; with a null listener the shared routing listener handles the
   * reply.
   */
  public synchronized void getUserInfo(String userId, AsyncRequest.OnAsynRequestListener listener) {
    if(userId == null || userId.equals("")) {
      throw new NullPointerException();
    }

    if(listener == null) {
      listener = mAsynRequestListener;
    }

    RequestParams params = new RequestParams();
    params.put("UserID", userId);

    mRequest.request(mContext, IxmelorApi.ApiUri.GET_USER_INFO, params, listener);
  }

  public synchronized void setUserInfo(int acc, String traveler, int credit) {
    if(mUserId == null) {
      throw new NullPointerException();
    }

    RequestParams params = new RequestParams();
    params.put("UserID", mUserId);
    params.put("Accelerator", acc);
    params.put("Traveler", traveler);
    params.put("Credit", credit);

    mRequest.request(mContext, IxmelorApi.ApiUri.SET_USER_INFO, params, mAsynRequestListener);
  }

  /**
   * Runs off the calling thread because fetching the unique id may block, and hands the result to
   * mHandler so the network step runs on the Handler's thread.
   */
  public synchronized void registerUser() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          Message msg = mHandler.obtainMessage();
          mAdId = Utils.getUniqueId(mContext);
          // 2005 lies outside the protocol code range (1001 to 1010), so the Handler can tell this
          // local failure apart from a real request.
          if(mAdId == null || mAdId.equals("")) {
            // advertising id could not be obtained
            msg.what = 2005;
          } else {
        	// Stored at once, so a later init reports INIT_SUCCESS even if the register request
        	// that follows fails.
        	mUserId = mAdId + "@accel-service.example";
        	Utils.setSharedData(mContext, PREFERENCE_NAME, PREFERENCE_KEY_UUID, mUserId);
        	msg.what = IxmelorApi.ApiProtocol.REGISTER_USER;
          }

          mHandler.sendMessage(msg);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  public synchronized void unregisterUser() {
    if(mUserId == null) {
      throw new NullPointerException();
    }

    RequestParams params = new RequestParams();
    params.put("UserID", mUserId);

    mRequest.request(mContext, IxmelorApi.ApiUri.UNREGISTER_USER, params, mAsynRequestListener);
  }

  public synchronized void getTravelerLocations() {
    mRequest.request(mContext, IxmelorApi.ApiUri.GET_TRAVELER_LOCATION, null, mAsynRequestListener);
  }

  public synchronized void generateOpenVPNProfile() {
    if(mUserId == null) {
      throw new NullPointerException();
    }

    RequestParams params = new RequestParams();
    params.put("UserID", mUserId);

    mRequest.request(mContext, IxmelorApi.ApiUri.GENERATE_OPEN_VPN_PROFILE, params, mAsynRequestListener);
  }

  public synchronized void stopVPN() {
    if(mUserId == null) {
      throw new NullPointerException();
    }

    RequestParams params = new RequestParams();
    params.put("UserID", mUserId);

    mRequest.request(mContext, IxmelorApi.ApiUri.STOP_VPN, params, mAsynRequestListener);
  }

  public synchronized void getUserTrafficUsage(AsyncRequest.OnTrafficListener listener) {
    if(listener == null || mUserId == null) {
      throw new NullPointerException();
    }

    mTrafficListener = listener;
    RequestParams params = new RequestParams();
    params.put("UserID", mUserId);

    mRequest.request(mContext, IxmelorApi.ApiUri.GET_USER_TRAFFIC_USAGE, params, mAsynRequestListener);
  }

  public synchronized void getUserAcceleratedUsage(AsyncRequest.OnAcceleratedListener listener) {
    if(listener == null || mUserId == null) {
      throw new NullPointerException();
    }

    mAcceleratedListener = listener;
    RequestParams params = new RequestParams();
    params.put("UserID", mUserId);

    mRequest.request(mContext, IxmelorApi.ApiUri.GET_USER_ACCELERATED_USAGE, params, mAsynRequestListener);
  }

  private void setTrafficUsage(String obj) {
    mTrafficUsage.setTrafficUsage(obj);
  }

  /**
   * Returns the same mutable object that every traffic reply overwrites, not a snapshot.
   */
  public synchronized TrafficUsage getTrafficUsage() {
    return mTrafficUsage;
  }

  private void setAcceleratedUsage(String obj) {
    mAcceleratedUsage.setAcceleratedUsage(obj);
  }

  public synchronized AcceleratedUsage getAcceleratedUsage() {
    return mAcceleratedUsage;
  }

  /**
   * The no-argument Handler binds to the Looper of the thread that builds this instance, so the
   * first getInstance call must come from a thread that has one, such as the main thread.
   */
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch(msg.what) {
      // advertising id could not be obtained
      case 2005:
        JSONObject object = new JSONObject();
        try {
          object.put("error", "Failure to get advertising Id");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // The local code 2005 is passed as the status code with REGISTER_USER as the protocol, so
        // the listener sees it as a failed registration.
        mListener.onFailure(IxmelorApi.ApiProtocol.REGISTER_USER, 2005, object);
        break;
        
      case IxmelorApi.ApiProtocol.REGISTER_USER:
          RequestParams params = new RequestParams();
          params.put("UserID", mUserId);
          // The account password is a random secret of this install, not the advertising id.
          mPassword = new BigInteger(130, new SecureRandom()).toString(32);
          params.put("Password", mPassword);
          mRequest.request(mContext, IxmelorApi.ApiUri.REGISTER_USER, params, mAsynRequestListener);
          break;
      }
    }

  };

  private AsyncRequest.OnAsynRequestListener mAsynRequestListener = new AsyncRequest.OnAsynRequestListener() {

    @Override
    public void onSuccess(int protocol, int statusCode, String response, JSONObject obj) {
      DebugLogger.d("ixmelor", "onSuccess.." + response);
	  
      if (protocol == IxmelorApi.ApiProtocol.GET_USER_INFO) {
          try {
      	    // Copies the id and traveler from the server, so a missing key gives LOGIN_FAILURE and
      	    // leaves any earlier values in place.
      	    mUserId = obj.getString("UserID");
      	    mTraveler = obj.getString("Traveler");
          } catch (JSONException e) {
            mLoginListener.onResult(OnLoginListener.LOGIN_FAILURE, response);
            return;
          }

          mLoginListener.onResult(OnLoginListener.LOGIN_SUCCESS, response);  
      } else if (protocol == IxmelorApi.ApiProtocol.REGISTER_USER) {
    	if (obj != null) {
		  try {
		    // Saves the id the server returns, which replaces the locally derived id stored in
		    // registerUser, and only then saves the password.
		    String userId = obj.getString("UserID");
            Utils.setSharedData(mContext, PREFERENCE_NAME, PREFERENCE_KEY_UUID, userId);
		    Utils.setSharedData(mContext, PREFERENCE_NAME, PREFERENCE_KEY_PW, mPassword);
            // With a null reply object or a missing UserID nothing is saved and no listener is
            // called.
            mListener.onSuccess(protocol, statusCode, obj);
		  } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      } else if (protocol == IxmelorApi.ApiProtocol.GET_USER_TRAFFIC_USAGE) {
        // Parses the raw response text rather than obj, then passes the parsed fields to the
        // listener stored by the last getUserTrafficUsage call.
        setTrafficUsage(response);
        mTrafficListener.onResult(statusCode,
                                  mTrafficUsage.getUserId(),
                                  mTrafficUsage.getRemainingBytes(),
                                  mTrafficUsage.getUsedBytes(),
                                  mTrafficUsage.getUploadedBytes(),
                                  mTrafficUsage.getDownloadedBytes());
      } else if (protocol  == IxmelorApi.ApiProtocol.GET_USER_ACCELERATED_USAGE) {
        setAcceleratedUsage(response);
        mAcceleratedListener.onResult(statusCode, mAcceleratedUsage.getAcceleratedUsage());
      } else {
        mListener.onSuccess(protocol, statusCode, obj);
      }
    }

    @Override
    public void onFailure(int protocol, int statusCode, String response, JSONObject obj) {
      if(protocol == IxmelorApi.ApiProtocol.GET_USER_INFO) {
        mLoginListener.onResult(OnLoginListener.LOGIN_FAILURE, response);
      } else if (protocol == IxmelorApi.ApiProtocol.GET_USER_TRAFFIC_USAGE) {
        // On failure, every usage field is given as null, so listeners must check for null before
        // unboxing.
        mTrafficListener.onResult(statusCode, null, null, null, null, null);
      } else if (protocol  == IxmelorApi.ApiProtocol.GET_USER_ACCELERATED_USAGE) {
        mAcceleratedListener.onResult(statusCode, null);
      } else {
        mListener.onFailure(protocol, statusCode, obj);
      }
    }

    @Override
    public void onRetry(int protocol) {
      DebugLogger.d("ixmelor", "Retry request(" + protocol + ")...");
      try {
        // Blocks whatever thread delivers the retry for half a second; the request is not resent
        // here, only logged.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if(protocol == IxmelorApi.ApiProtocol.PING) {

      } else if(protocol == IxmelorApi.ApiProtocol.GET_USER_INFO) {
        DebugLogger.d("ixmelor", "Retry request getUserInfo..");
      }
    }

  };

  /**
   * Result codes for init: 1 means a user id is stored, 2 means no Context was given, 3 means
   * registerUser must run.
   */
  public interface OnInitializeListener {
	    public static final int INIT_SUCCESS = 1;
	    public static final int INIT_FAILURE = 2;
	    public static final int NEED_REGISTRATION = 3;

	    public void onResult(int result);
	  }
  
  public interface OnLoginListener {
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_FAILURE = 2;

    public void onResult(int result, String response);
  }

  public interface OnRequestListener {
    public void onSuccess(int protocol, int statusCode, JSONObject obj);
    public void onFailure(int protocol, int statusCode, JSONObject obj);
    public void onRetry(int protocol);
  }

}
