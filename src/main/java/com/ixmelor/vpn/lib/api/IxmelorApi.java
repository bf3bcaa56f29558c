package com.ixmelor.vpn.lib.api;

/**
 * Holds the service endpoint paths and their numeric protocol codes. Each path has a code with the
 * same name, and Ixmelor compares codes in its callbacks to tell replies apart.
 */
public class IxmelorApi {

  public static class ApiUri {
    /**
     * Paths are relative to a base address that AsyncRequest supplies; they are not full URLs.
     */
    public static String PING = "/api/v0/Ping";
    public static String GET_USER_INFO = "/api/v0/GetUserInfo";
    public static String SET_USER_INFO = "/api/v0/SetUserInfo";
    public static String REGISTER_USER = "/api/v0/RegisterUser";
    public static String UNREGISTER_USER = "/api/v0/UnregisterUser";
    public static String GET_TRAVELER_LOCATION = "/api/v0/GetTravelerLocations";
    public static String GENERATE_OPEN_VPN_PROFILE = "/api/v0/GenerateOpenVPNProfile";
    public static String GET_USER_TRAFFIC_USAGE = "/api/v0/GetUserTrafficUsage";
    public static String GET_USER_ACCELERATED_USAGE = "/api/v0/GetUserAcceleratedUsage";
    public static String STOP_VPN = "/api/v0/StopVPN";
  }

  public static class ApiProtocol {
    /**
     * Every code is one more than the one before it, so they run from 1001 for PING to 1010 for
     * STOP_VPN. Inserting a code in the middle shifts every code after it.
     */
    public static final int NONE = 1000;

    public static final int PING = NONE + 1;
    public static final int GET_USER_INFO = PING + 1;
    public static final int SET_USER_INFO = GET_USER_INFO + 1;
    public static final int REGISTER_USER = SET_USER_INFO + 1;
    public static final int UNREGISTER_USER = REGISTER_USER + 1;
    public static final int GET_TRAVELER_LOCATION = UNREGISTER_USER + 1;
    public static final int GENERATE_OPEN_VPN_PROFILE = GET_TRAVELER_LOCATION + 1;
    public static final int GET_USER_TRAFFIC_USAGE = GENERATE_OPEN_VPN_PROFILE + 1;
    public static final int GET_USER_ACCELERATED_USAGE = GET_USER_TRAFFIC_USAGE + 1;
    public static final int STOP_VPN = GET_USER_ACCELERATED_USAGE + 1;
  }

}
