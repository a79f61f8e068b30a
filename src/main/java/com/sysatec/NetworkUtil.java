package com.sysatec;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {
	/**
	 * True while a network interface other than loopback is up.
	 */
	static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			// No interface can be read: not connected.
		}
		return false;
	}
}
