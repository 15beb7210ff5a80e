package com.mivorio.dev601399.app1046429;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    private NetworkUtils() {
    }

    // Decides without a Context: some interface is up, not loopback, and has an address
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
