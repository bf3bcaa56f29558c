/*
 * Parses the "Usage" array of a JSON answer into a list of per-site entries, each holding four
 * string values, and keeps the list from the last parse for getAcceleratedUsage. Each parse
 * replaces the previous list.
 */
package com.ixmelor.vpn.lib.usage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AcceleratedUsage {
  private List<AcceleratedUsageResponse> mUsage;

  // Reads the "Usage" list of GetUserAcceleratedUsage; an answer without one leaves the list null.
  public void setAcceleratedUsage(String json) {
    // Cleared first, so a failed parse never leaves the previous answer's list in place.
    mUsage = null;
    try {
      // A null string throws NullPointerException, and a missing or non-array "Usage" throws
      // JSONException; both are caught below and leave the list null.
      JSONArray usage = new JSONObject(json).getJSONArray("Usage");
      List<AcceleratedUsageResponse> list = new ArrayList<AcceleratedUsageResponse>();
      for (int i = 0; i < usage.length(); i++) {
        JSONObject site = usage.getJSONObject(i);
        // optString turns a missing key into an empty string, so an entry lacking "Faster" still
        // appears; a non-object element throws and drops the whole list.
        list.add(new AcceleratedUsageResponse(site.optString("Name"), site.optString("Original"),
            site.optString("Accelerated"), site.optString("Faster")));
      }
      // Assigned only after every element has parsed, so callers see either the full list or null.
      mUsage = list;
    } catch (JSONException | NullPointerException e) {
    }
  }

  public List<AcceleratedUsageResponse> getAcceleratedUsage() {
    return mUsage;
  }

  public static class AcceleratedUsageResponse {
    private final String mName;
    private final String mOriginal;
    private final String mAccelerated;
    private final String mFaster;

    public AcceleratedUsageResponse(String name, String original, String accelerated, String faster) {
      mName = name;
      mOriginal = original;
      mAccelerated = accelerated;
      mFaster = faster;
    }

    public String getName() {
      return mName;
    }

    public String getOriginalResponse() {
      return mOriginal;
    }

    public String getAcceleratedResponse() {
      return mAccelerated;
    }

    public String getFaster() {
      return mFaster;
    }
  }
}
