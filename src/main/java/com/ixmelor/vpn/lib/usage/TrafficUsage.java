/*
 * Holds the five string values of the last traffic-usage answer parsed; each call to
 * setTrafficUsage overwrites all five.
 */
package com.ixmelor.vpn.lib.usage;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficUsage {
  private String mUserId;
  private String mRemaining;
  private String mUsed;
  private String mUploaded;
  private String mDownloaded;

  // Reads the answer of GetUserTrafficUsage; an answer that is not JSON leaves every field null.
  public void setTrafficUsage(String json) {
    JSONObject obj = null;
    try {
      // A null string throws NullPointerException and is treated like invalid JSON: obj stays null
      // and every field becomes null.
      obj = new JSONObject(json);
    } catch (JSONException | NullPointerException e) {
    }
    mUserId = field(obj, "UserID");
    mRemaining = field(obj, "Remaining");
    mUsed = field(obj, "Used");
    mUploaded = field(obj, "Uploaded");
    mDownloaded = field(obj, "Downloaded");
  }

  private static String field(JSONObject obj, String name) {
    // A missing key gives null; a numeric value comes back as its text, e.g. 1024 as "1024".
    return obj == null ? null : obj.optString(name, null);
  }

  public String getUserId() {
    return mUserId;
  }

  public String getRemainingBytes() {
    return mRemaining;
  }

  public String getUsedBytes() {
    return mUsed;
  }

  public String getUploadedBytes() {
    return mUploaded;
  }

  public String getDownloadedBytes() {
    return mDownloaded;
  }
}
