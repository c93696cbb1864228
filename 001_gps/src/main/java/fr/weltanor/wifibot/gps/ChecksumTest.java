package fr.weltanor.wifibot.gps;

/**
 * Classe utilitaire permettant de vérifier la validité d'un message NMEA 0183.
 */
public class ChecksumTest {

	/**
	 * Vérifie si le checksum correspond bien à la trame.
	 */
	public static boolean isValid(String msg) {
		String calculated = GetCheckSum(msg);
		String checksum = msg.substring(msg.indexOf('*') + 1);
		return calculated.equalsIgnoreCase(checksum);
	}

	/**
	 * Calcule le checksum en XOR puis le convertit en chaîne hexadécimale.
	 */
	private static String GetCheckSum(String msg) {
		int chk = 0;
		// Starts at 1 to skip '$' and stops before '*'. Without '*', nothing is summed and "00"
		// results.
		for (int i = 1; i < msg.indexOf('*'); i++) {
			chk ^= msg.charAt(i);
		}
		String chk_s = Integer.toHexString(chk).toUpperCase();
		// Pads to two digits, e.g. 0x5 becomes "05".
		while (chk_s.length() < 2) {
			chk_s = "0" + chk_s;
		}
		return chk_s;
	}

}
