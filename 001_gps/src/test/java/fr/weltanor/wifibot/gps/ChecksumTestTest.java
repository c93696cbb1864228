/*
 * Checks ChecksumTest.isValid on NMEA sentences: a matching checksum passes in either hex case,
 * and a wrong value or a missing "*" separator fails.
 */
package fr.weltanor.wifibot.gps;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChecksumTestTest {

	@Test
	public void checksumRules() {
		assertTrue(ChecksumTest.isValid("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
		assertFalse(ChecksumTest.isValid("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*48"));
		assertTrue(ChecksumTest.isValid("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6a"));
		assertFalse(ChecksumTest.isValid("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,47"));
	}
}
