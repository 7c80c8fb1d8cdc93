/*
 * Carries messages between the engines of one site over the shared multicast channel. Each packet
 * starts with a header, written by sendMessage and read back in the same order by receive: the
 * sender's engine id, then the site's registration and database, the message type, the content
 * length and the content. After start, a receiver thread passes each packet from another engine of
 * the same site to the handler and multicasts any reply.
 */
package com.fenvetix.communication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends messages for one site on a channel, and hands the messages of the same site from other
 * engines to a handler, sending back its reply.
 */
public class MessageEngine {

	private static final Log log = LogFactory.getLog(MessageEngine.class);

	/**
	 * Random per instance and written first in every packet, so receive can drop this engine's own
	 * packets, which the channel loops back to this machine.
	 */
	private final String engineId = UUID.randomUUID().toString();

	private SiteIdentification site;

	private MessageHandler handler;

	private MulticastCommunication communication;

	public MessageEngine(final SiteIdentification site, final MessageHandler handler,
			final MulticastCommunication communication) {
		this.site = site;
		this.handler = handler;
		this.communication = communication;
	}

	/**
	 * Starts receiving on a daemon thread.
	 */
	public void start() {
		final Thread receiver = new Thread("MessageEngine") {
			@Override
			public void run() {
				// Runs for the life of the process; a packet that fails to parse, such as a
				// truncated one raising EOFException, is logged and the next one is read.
				while (true) {
					try {
						MessageEngine.this.receive(MessageEngine.this.communication.receive());
					} catch (final IOException e) {
						log.warn("Error receiving message.", e);
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive once the other threads end.
		receiver.setDaemon(true);
		receiver.start();
	}

	private void receive(final byte[] data) throws IOException {
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		final String sender = in.readUTF();
		final SiteIdentification senderSite = new SiteIdentification(in.readUTF(), in.readUTF());
		final int type = in.readInt();
		final byte[] content = new byte[in.readInt()];
		in.readFully(content);
		// SiteIdentification.equals compares registration and database, so packets of other sites
		// on this machine are ignored.
		if (!sender.equals(this.engineId) && senderSite.equals(this.site)) {
			final Message reply = this.handler.handleMessage(new Message(type, content));
			if (reply != null) {
				// The reply is multicast like any message, so every other engine of the site gets
				// it, not only the one that asked.
				this.sendMessage(reply);
			}
		}
	}

	public void sendMessage(final Message message) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF writes a two-byte length first, so a string over 65535 encoded bytes throws
		// UTFDataFormatException.
		out.writeUTF(this.engineId);
		out.writeUTF(this.site.getRegistration());
		out.writeUTF(this.site.getDatabase());
		out.writeInt(message.getMessageType());
		out.writeInt(message.getLength());
		out.write(message.getContent());
		out.flush();
		// The whole message goes out as one datagram, and the receiver reads it into a 65536-byte
		// buffer.
		this.communication.send(bytes.toByteArray());
	}
}
