// Stand-in for CerialMaster's MultiTimedComPortSender: the process-wide senders, one per COM port.
package com.guicedee.activitymaster.cerialmaster.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MultiTimedComPortSender {
	private static final MultiTimedComPortSender INSTANCE = new MultiTimedComPortSender();
	private final Map<Integer, ComPortConnection> senders = new ConcurrentHashMap<>();

	private MultiTimedComPortSender() {
	}

	public static MultiTimedComPortSender getInstance() {
		return INSTANCE;
	}

	/** The sender of that port, made on first use; null for a null port. */
	public ComPortConnection addSender(Integer comPort) {
		if (comPort == null)
			return null;
		return senders.computeIfAbsent(comPort, port -> {
			ComPortConnection connection = new ComPortConnection();
			connection.setComPort(port);
			return connection;
		});
	}

	/** Drops the sender of that port and returns it; null when there was none. */
	public ComPortConnection removeSender(Integer comPort) {
		return comPort == null ? null : senders.remove(comPort);
	}
}
