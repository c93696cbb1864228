/*
 * Runs as an OSGi bundle that fetches the master service, opens the serial port named in
 * PORT_NAMES at 4800 baud with 8 data bits, 1 stop bit and no parity, and registers itself for
 * data-available events. Each event reads the waiting bytes and splits them into '$'-delimited
 * NMEA sentences, keeping an unfinished tail in incoming_msg across events. Completed $GPGGA
 * sentences that pass ChecksumTest go to the master service's incomingMessage. stop unregisters
 * the listener and closes the port if one was opened.
 */
package fr.weltanor.wifibot.gps;

import fr.weltanor.wifibot.master.IMasterService;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * GPS's console 
 */
public class Activator implements BundleActivator,
		SerialPortEventListener {

	private BundleContext context;
	private static final boolean DEBUG = true;

	private IMasterService service;
	private SerialPort serialPort;
	private static final String[] PORT_NAMES = new String[] { "/dev/ttyUSB1" };
	private static final int TIME_OUT = 2000; // Port open timeout.
	private static final int DATA_RATE = 4800;
	private InputStream input;

	private StringBuffer incoming_msg;
	private String message;
	private boolean toSend;

	public void start(BundleContext context) throws Exception {
		this.context = context;
		System.out.println("Master dit : \"GPS, \u00c3\u00a0 toi de jouer !\"");
		ServiceReference reference = context
				.getServiceReference(IMasterService.class.getName());
		service = (IMasterService) context.getService(reference);
		CommPortIdentifier portId = null;
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portEnum = gnu.io.CommPortIdentifier.getPortIdentifiers();
		if (DEBUG)
			System.out.println("Getting ports...");
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier currPortId = portEnum.nextElement();
			if (DEBUG)
				System.out.println("# Port : " + currPortId.getName());
			for (String portName : PORT_NAMES) {
				if (currPortId.getName().equals(portName)) {
					portId = currPortId;
					break;
				}
			}
		}
		// With no matching port, start returns before opening anything, so serialPort stays null
		// and stop skips the close.
		if (portId == null) {
			System.out.println("Could not find COM port.");
			return;
		}
		try {
			serialPort = (SerialPort) portId.open(this.getClass().getName(),
					TIME_OUT);
			serialPort.setSerialPortParams(DATA_RATE,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			// open the streams
			input = serialPort.getInputStream();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
			incoming_msg = new StringBuffer();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public void stop(BundleContext context) throws Exception {
		if (serialPort != null) {
			serialPort.removeEventListener();
			serialPort.close();
		}
		System.out.println("Master dit : \"GPS revient dans ta pokeball !\"");

	}

	@Override
	public synchronized void serialEvent(SerialPortEvent oEvent) {
		if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				int available = input.available();
				byte chunk[] = new byte[available];
				input.read(chunk, 0, available);

				String msg = new String(chunk, Charset.forName("UTF-8"));
				// Line breaks are removed so the text after '*' holds only the checksum digits
				// that ChecksumTest compares.
				msg = msg.replace("\n", "").replace("\r", "");
				// A '$' opens the next sentence, so the buffered text before it is one complete
				// sentence. Each '$' in a chunk is split on; one that opens an empty buffer (the
				// first text read, or the sentence just split off) closes nothing.
				int dollar_index;
				// Example: buffer "$GPG" and chunk "GA,x*hh$GPRMC" finds '$' at 7, giving
				// "$GPGGA,x*hh" and leaving "$GPRMC"; the search then starts at 1 and finds
				// nothing.
				while ((dollar_index = msg.indexOf("$", incoming_msg.length() == 0 ? 1 : 0)) >= 0) {
					incoming_msg.append(msg.substring(0, dollar_index));
					message = incoming_msg.toString();
					// On vérifie que le préfixe correspond à GPGGA (position + fix) 
					if (message.startsWith("$GPGGA")) {
						if (ChecksumTest.isValid(message)) {
							toSend = true;
						}
					}
					incoming_msg.setLength(0);
					msg = msg.substring(dollar_index);
					// toSend is cleared before the call, so each valid GPGGA sentence is passed on
					// once.
					if (toSend) {
						toSend = false;
						service.incomingMessage(message);
					}
				}
				// The text after the last split, usually a partial sentence starting with '$',
				// waits here for the next event.
				incoming_msg.append(msg);

			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}
	}
}
