/*
 * Forwards messages to the connected client and logs each one to rotating files. The writer is
 * static, so every instance shares the one the Activator sets per connection.
 */
package fr.weltanor.wifibot.master;

import java.io.PrintWriter;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MasterService implements IMasterService {

	private static PrintWriter out;
	public static Logger logger;

	static{
		try{
			boolean append = true;
			int limit = 1000000; 
			int numLogFiles = 100;
			
			FileHandler fh;
		
			// The handler rotates across up to 100 files of about 1,000,000 bytes each and appends
			// to existing files on restart. If it fails, the stack trace is printed.
			fh = new FileHandler("wifibot.log", limit, numLogFiles, append);
			fh.setFormatter(new SimpleFormatter());
			logger = Logger.getLogger("TestLog");

			logger.addHandler(fh);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public MasterService(PrintWriter out){
		MasterService.out = out;
	}
	
	/*
	 * (non-Javadoc)
	 * @see fr.weltanor.wifibot.master.IMasterService#incomingMessage(java.lang.String)
	 */
	public void incomingMessage(String msg) {	
		// One read of the shared writer, so a client leaving meanwhile can't null it under us.
		PrintWriter out = MasterService.out;
		if(out != null){
			out.println(msg);
			out.flush();
			logger.info(msg);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see fr.weltanor.wifibot.master.IMasterService#setOut(java.io.PrintWriter)
	 */
	public void setOut(PrintWriter out) {
		MasterService.out = out;
	}
}
