/*
 * Stand-in for the ad service's banner sizes; AdView shows nothing at any size.
 */
package com.google.ads;

public enum AdSize {
    BANNER
}
