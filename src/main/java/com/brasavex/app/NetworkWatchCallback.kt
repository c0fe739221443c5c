/*
 * Passes connectivity callbacks on to BrasaVex.onNetworkChanged. It sends one short status string
 * when a network becomes available and another when it is lost.
 */
package com.brasavex.app

import android.net.ConnectivityManager
import android.net.Network

/**
 * 网络变化监听：网络可用 / 断开时通知 BrasaVex.onNetworkChanged。
 */
class NetworkWatchCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        BrasaVex.onNetworkChanged("可用")
    }

    override fun onLost(network: Network) {
        BrasaVex.onNetworkChanged("断开")
    }
}
