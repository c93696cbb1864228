/*
 * Runs the GPS and master bundles' activators in an embedded Felix framework against a stub serial
 * device that replays a temporary NMEA file. It then reads what a TCP client on port 6666
 * receives. The test expects only GGA sentences with a valid checksum, each on its own line, and
 * nothing more within four seconds after the third.
 */
package fr.weltanor.wifibot.gps;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class GpsJobTest {

	static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

	@Test
	public void onlyValidGgaReachesTheClient() throws Exception {
		// A sentence is handled when the next begins, so the last one only closes the one before.
		// The fourth line writes two sentences at once, so they come in one read.
		Path nmea = Files.write(Files.createTempFile("gps", ".nmea"), List.of(GGA, GGA.replace("*47", "*00"),
				"$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", GGA + "\r" + GGA, GGA.replace("*47", "*00")));
		// Of the five lines written above, the first and the two joined by "\r" are valid GGA. The
		// second has a wrong checksum and the third is RMC, so exactly three lines should reach
		// the client.
		ProcessBuilder builder = new ProcessBuilder("../stubs/gps-device", nmea.toString()).inheritIO();
		builder.environment().put("GPS_DELAY", "2");
		Process device = builder.start();
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix",
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		BundleActivator master = new fr.weltanor.wifibot.master.Activator();
		BundleActivator gps = new Activator();
		try {
			// Waits up to 50 × 100 ms = 5 s for /dev/ttyUSB1 to appear before the GPS bundle
			// starts.
			for (int i = 0; i < 50 && !new File("/dev/ttyUSB1").exists(); i++)
				Thread.sleep(100);
			felix.start();
			BundleContext context = felix.getBundleContext();
			master.start(context);
			gps.start(context);
			Socket client = new Socket("localhost", 6666);
			client.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			for (int i = 0; i < 3; i++)
				assertEquals(GGA, in.readLine());
			// A fourth line arriving within this shorter 4 s timeout fails the test; the expected
			// SocketTimeoutException passes it.
			client.setSoTimeout(4000);
			try {
				fail("unexpected: " + in.readLine());
			} catch (SocketTimeoutException expected) {
			}
			client.close();
			gps.stop(context);
			master.stop(context);
		} finally {
			felix.stop();
			device.destroy();
			device.waitFor();
		}
	}
}
