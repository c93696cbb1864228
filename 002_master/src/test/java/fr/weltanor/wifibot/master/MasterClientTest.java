/*
 * Starts the master bundle's activator in an embedded Felix framework and looks up its
 * IMasterService. It checks that a message passed to incomingMessage reaches, and is logged for,
 * only a client connected at that moment. Messages sent with no client, either before the first
 * connects or after it closes, must appear neither on a socket nor in wifibot.log.0.
 */
package fr.weltanor.wifibot.master;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class MasterClientTest {

	@Test
	public void messagesGoToTheCurrentClientOnly() throws Exception {
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix",
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		felix.start();
		BundleContext context = felix.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);
		try {
			IMasterService service = (IMasterService) context.getService(
					context.getServiceReference(IMasterService.class.getName()));
			// The nanoTime suffix makes each message unique to this run, so entries left in the
			// log by earlier runs can neither satisfy nor break the log assertions.
			String id = "-" + System.nanoTime();
			service.incomingMessage("early" + id);
			Socket first = new Socket("localhost", 6666);
			// Gives the master time to accept the connection before the message is sent.
			Thread.sleep(500);
			service.incomingMessage("first" + id);
			assertEquals("first" + id, reader(first).readLine());
			first.close();
			Thread.sleep(500);
			service.incomingMessage("gone" + id);
			// Longer than accept()'s 30 s timeout: the master must still take the next client.
			Thread.sleep(31000);
			Socket second = new Socket("localhost", 6666);
			Thread.sleep(500);
			service.incomingMessage("second" + id);
			assertEquals("second" + id, reader(second).readLine());
			second.close();
			String log = new String(Files.readAllBytes(Paths.get("wifibot.log.0")));
			assertTrue(log.contains("first" + id) && log.contains("second" + id));
			assertFalse(log.contains("early" + id) || log.contains("gone" + id));
		} finally {
			activator.stop(context);
			felix.stop();
		}
	}

	private static BufferedReader reader(Socket socket) throws Exception {
		socket.setSoTimeout(5000);
		return new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}
}
