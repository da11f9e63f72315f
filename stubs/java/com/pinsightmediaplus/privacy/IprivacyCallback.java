// Stand-in for the carrier privacy SDK's callback interface.
package com.pinsightmediaplus.privacy;

public interface IprivacyCallback {
    void error(String method, String error);

    void getPermissionResponse(int status, boolean value);

    void setPermissionResponse(int status, boolean value);

    void getTosResponse(int status, String url);

    void onIneligible();

    void onNotSupported();
}
