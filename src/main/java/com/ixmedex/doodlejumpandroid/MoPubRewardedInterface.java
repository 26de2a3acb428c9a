/*
 * Marker: MoPubManager skips its dismissal reward for custom events implementing it.
 */
package com.ixmedex.doodlejumpandroid;

public interface MoPubRewardedInterface {
}
