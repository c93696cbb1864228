/*
 * Runs a TCP server on port 6666 for the lifetime of the bundle and registers a MasterService as
 * the IMasterService. A background thread accepts one client at a time and hands that client's
 * writer to the service, so incoming messages reach the client. The thread then waits until the
 * client disconnects, clears the writer and waits for the next client. stop sets the flag, closes
 * the sockets to unblock the thread and joins it.
 */
package fr.weltanor.wifibot.master;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static BundleContext context;
	
	private static final boolean D = true;
	private static final int PORT = 6666;
	
	private ServerSocket serverSocket;
	private Socket socket;
	private Thread listeningThread;
	/**
	 * The listening thread checks this only between accept attempts, so a stop takes effect at the
	 * next timeout or when closing the server socket makes accept fail.
	 */
	private boolean stopListening;
	
	private BufferedReader in;
	private PrintWriter out;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		
		if(D)
			System.out.println("The Master has arrived !");
		
		stopListening = false;
		
		// The service gets the live writer later through setOut when a client connects, and loses
		// it again on disconnect.
		final IMasterService service = new MasterService(out);
		context.registerService(IMasterService.class.getName(), service, null);
		
		if(D)
			System.out.println("IMasterService is registered");
		
		serverSocket = new ServerSocket(PORT);
		// accept() gives up after 30 seconds without a client, and the loop then waits again.
		serverSocket.setSoTimeout(30000);
	
		listeningThread = new Thread(new Runnable() {
			
			public void run() {
				// Closing the server socket in stop makes accept throw, which lands in the outer
				// catch and ends the thread.
				try{
					if(D)
						System.out.println("Waiting client...");
					
					// Clients are served one after another, because accept is called again only
					// after the previous client has gone.
					while(!stopListening){
						try{
							socket = serverSocket.accept();
						}catch(SocketTimeoutException e){
							continue;
						}
						if(D)
							System.out.println("Client connected !");
						
						in = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
						out = new PrintWriter(socket.getOutputStream());
						service.setOut(out);
						
						// Attend une déconnexion du client
						try{
							// Blocks until the client leaves, skipping what it sends; leaving (end of
							// stream or a failure) runs the cleanup below.
							while(in.read() >= 0);
							// Reaching end of stream is turned into an exception, so a normal
							// disconnect and a read failure share the same cleanup.
							throw new EOFException();
						}catch(Exception e){
							socket.close();
							out.close();
							in.close();
							service.setOut(null);
							if(D)
								System.out.println("Client disconnected !");
						}
						
						// Ou attend la reconnexion d'un client
					}
				}catch(Exception e){
					
				}
			}
		});
		
		listeningThread.start();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
		
		// Each close unblocks accept or read in the listening thread so that the join below can
		// return. If one close throws, the rest are skipped.
		try{
			stopListening = true;
			serverSocket.close();
			socket.close();
			out.close();
			in.close();
		}catch(Exception e){
			
		}
		listeningThread.join();
		
		if(D)
			System.out.println("The Master is gone !");
	}
	
	/**
	 * Writes to this activator's own writer field directly, not through the registered service.
	 */
	public void sendMessage(String message) {
		if(out != null){
			out.println(message);
			out.flush();
		}else if(D)
			System.out.println("Out null !");
	}
}
