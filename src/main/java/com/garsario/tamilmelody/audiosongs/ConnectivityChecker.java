package com.garsario.tamilmelody.audiosongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection, without a Context
 */
public class ConnectivityChecker {
    /**
     * @return boolean True when a network interface other than loopback is up
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be read
        }
        return false;
    }
}
