package fr.weltanor.wifibot.master;

import java.io.PrintWriter;

/**
 * setOut gets a new writer on each client connection, and null on disconnect.
 */
public interface IMasterService {
	
	/**
	 * Méthode permettant d'envoyer une message à la Master
	 * @param msg Le message à envoyer
	 */
	void incomingMessage(String msg);
		
	/**
	 * Définit le PrinterWriter utilisé pour communiquer avec la Master. 
	 * Associe à chaque nouvelle connexion  de la Master.
	 * @param out le PrintWriter associé au socket de communication avec la Master. 
	 */
	void setOut(PrintWriter out);
	
}
