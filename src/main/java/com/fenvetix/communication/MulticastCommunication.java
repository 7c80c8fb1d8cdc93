package com.fenvetix.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;

/**
 * The channel shared by the programs on this machine: one multicast group and port, joined on the
 * loopback interface with a time to live of 0, so nothing leaves the machine.
 */
public class MulticastCommunication {

	private static final String GROUP = "239.255.75.75";

	private static final int PORT = 47575;

	private static MulticastCommunication localInstance;

	private MulticastSocket socket;

	private InetSocketAddress group;

	private MulticastCommunication() throws IOException {
		final NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		this.group = new InetSocketAddress(InetAddress.getByName(GROUP), PORT);
		this.socket = new MulticastSocket(PORT);
		this.socket.setNetworkInterface(loopback);
		this.socket.setTimeToLive(0);
		this.socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
		this.socket.joinGroup(this.group, loopback);
	}

	public static synchronized MulticastCommunication getLocalInstance() throws IOException {
		if (localInstance == null) {
			localInstance = new MulticastCommunication();
		}
		return localInstance;
	}

	void send(final byte[] data) throws IOException {
		this.socket.send(new DatagramPacket(data, data.length, this.group));
	}

	/**
	 * Blocks until a packet arrives.
	 */
	byte[] receive() throws IOException {
		final DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		this.socket.receive(packet);
		final byte[] data = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
		return data;
	}
}
