package com.handmark.mpp.common;

/**
 * Listener for login events.
 */
public interface LoginListener {

    /**
     * called when logged in.
     */
    void onLoggedIn();

}
