/*
 * Starts an SSH server for the Gogo command processor and keeps a completer updated with the
 * framework's command services. start gets the CommandProcessor and feeds the completer, first
 * through a service listener and then with the services already registered. It makes sure an ECDSA
 * host key file exists in the bundle's data area and wires one GogoShellFactory as both shell and
 * exec command factory. stop stops the server, removes the listener and shuts the executor down,
 * in the reverse order of start.
 */
package org.evdevia.osgi.gogo.ssh;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.DefaultAuthorizedKeysAuthenticator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Serves the framework's command shell over SSH on port 2022. Logins are by public key only,
 * against the authorized_keys file of the user running the framework. The host key is written
 * into the bundle's data area on the first start and reused after.
 */
public class Activator implements BundleActivator {

	private static final int PORT = 2022;
	/**
	 * Matches any service that has an osgi.command.scope property, whatever its value.
	 */
	private static final String COMMAND_FILTER = "(osgi.command.scope=*)";

	private ExecutorService executorService;
	private GogoCompleter completer;
	private SshServer sshServer;

	@Override
	public void start(BundleContext context) throws Exception {
		CommandProcessor commandProcessor = context.getService(context.getServiceReference(CommandProcessor.class));
		executorService = Executors.newCachedThreadPool();
		completer = new GogoCompleter();
		// The listener is added before the current services are read, so a command service
		// registered in between is not missed.
		context.addServiceListener(completer, COMMAND_FILTER);
		ServiceReference<?>[] refs = context.getServiceReferences((String) null, COMMAND_FILTER);
		if (refs != null) {
			for (final ServiceReference<?> ref : refs) {
				completer.registerServiceReference(ref);
			}
		}
		Path hostKey = context.getDataFile("hostkey").toPath();
		// An existing key file is kept, so clients see the same host key after a restart.
		if (!Files.exists(hostKey)) {
			HostKeyGenerator.generateECDSAHostKey(hostKey, 256);
		}
		GogoShellFactory shellFactory = new GogoShellFactory(commandProcessor, executorService, completer, context.getBundle().getVersion().toString());
		sshServer = SshServer.setUpDefaultServer();
		sshServer.setPort(PORT);
		sshServer.setKeyPairProvider(new FileKeyPairProvider(hostKey));
		sshServer.setShellFactory(shellFactory);
		sshServer.setCommandFactory(shellFactory);
		sshServer.setPublickeyAuthenticator(DefaultAuthorizedKeysAuthenticator.INSTANCE);
		// A null keyboard-interactive authenticator turns that login method off.
		sshServer.setKeyboardInteractiveAuthenticator(null);
		sshServer.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		sshServer.stop();
		context.removeServiceListener(completer);
		executorService.shutdown();
	}

}
