package standin;

import com.fenvetix.communication.Message;
import com.fenvetix.communication.MessageEngine;
import com.fenvetix.communication.MessageHandler;
import com.fenvetix.communication.MulticastCommunication;
import com.fenvetix.communication.SiteIdentification;

import java.io.IOException;

/**
 * Stand-in for a running instance of the main application, for trying and testing the updater's
 * -checkaccuro. It joins the machine's message channel for one site and answers each query (type
 * -1) with a reply (type -2) holding the directory it was given. Start:
 * {@code standin.RunningInstance <registration> <database> <directory>}; it runs until killed.
 */
public class RunningInstance implements MessageHandler {

	private String directory;

	public RunningInstance(final String directory) {
		this.directory = directory;
	}

	public Message handleMessage(final Message message) {
		return (message.getMessageType() == -1) ? new Message(-2, this.directory) : null;
	}

	public static void main(final String[] args) throws IOException, InterruptedException {
		new MessageEngine(new SiteIdentification(args[0], args[1]), new RunningInstance(args[2]),
				MulticastCommunication.getLocalInstance()).start();
		System.out.println("Running instance stand-in for " + args[0] + ":" + args[1] + " in " + args[2]);
		Thread.sleep(Long.MAX_VALUE);
	}
}
