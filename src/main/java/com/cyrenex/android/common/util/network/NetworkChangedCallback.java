/*
 * A callback told whether a network is available after connectivity changes.
 */
package com.cyrenex.android.common.util.network;

public interface NetworkChangedCallback {
    void onNetworkChanged(boolean available);
}
