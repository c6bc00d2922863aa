/*
 * Stand-in for the ad service's request: it keeps nothing and is handed to AdView, which
 * loads no ads.
 */
package com.google.ads;

public class AdRequest {

    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public void addTestDevice(String testDevice) {
    }
}
