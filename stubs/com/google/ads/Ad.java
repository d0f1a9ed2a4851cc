/*
 * Stand-in for the ad service's SDK (README, "stubs/"): no ad is fetched or shown.
 */
package com.google.ads;

/**
 * An ad that the listener is told about.
 */
public interface Ad {
}
