/*
 * Exercises the SSH activator against an embedded Felix framework that holds a Gogo
 * CommandProcessor and a Commands service with lb and fail in scope felix. Class setup points
 * user.home at a temporary folder whose authorized_keys lists one generated client key. Each test
 * starts the activator and an sshd client that records and accepts every host key it is shown, and
 * stops both afterwards. The tests cover exec exit codes, the interactive shell with tab
 * completion, refusal of an unknown key and a host key kept across a restart.
 */
package org.evdevia.osgi.gogo.ssh;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.attribute.PosixFilePermissions.asFileAttribute;
import static java.nio.file.attribute.PosixFilePermissions.fromString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class ActivatorTest {

	private static final long TIMEOUT = 10000;

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();
	private static String userHome;
	private static Felix framework;
	private static KeyPair clientKey;

	private final Activator activator = new Activator();
	private final SshClient client = SshClient.setUpDefaultClient();
	private final List<PublicKey> hostKeys = new ArrayList<>();

	/**
	 * Command functions reached both through the processor, which runs them, and through the
	 * service registration, whose properties the completer reads.
	 */
	public static class Commands {
		public Bundle[] lb() {
			return framework.getBundleContext().getBundles();
		}

		public void fail() {
			throw new IllegalStateException("boom");
		}
	}

	@BeforeClass
	public static void startFramework() throws Exception {
		// sshd reads authorized_keys from ${user.home}/.ssh, so the test points it at a temporary folder.
		userHome = System.setProperty("user.home", tmp.getRoot().getPath());
		clientKey = newKey();
		// sshd's strict mode accepts the file only if neither it nor its folder is group or world readable.
		Path ssh = Files.createDirectory(tmp.getRoot().toPath().resolve(".ssh"), asFileAttribute(fromString("rwx------")));
		// Holds one line with the client's public key in authorized_keys format.
		Path keys = Files.createFile(ssh.resolve("authorized_keys"), asFileAttribute(fromString("rw-------")));
		Files.writeString(keys, PublicKeyEntry.toString(clientKey.getPublic()) + "\n");
		framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, tmp.newFolder("felix").getPath()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		CommandProcessorImpl processor = new CommandProcessorImpl(new ThreadIOImpl());
		Commands commands = new Commands();
		processor.addCommand("felix", commands);
		context.registerService(CommandProcessor.class, processor, null);
		// These properties match the activator's command filter, so the completer learns felix:lb
		// and felix:fail.
		context.registerService(Commands.class, commands, new Hashtable<>(Map.of("osgi.command.scope", "felix", "osgi.command.function", new String[] { "lb", "fail" })));
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(TIMEOUT);
		// Restores the user.home value that setProperty returned in startFramework.
		System.setProperty("user.home", userHome);
	}

	@Before
	public void start() throws Exception {
		activator.start(framework.getBundleContext());
		// List.add returns true, so every host key is both accepted and recorded for
		// keepsHostKeyAcrossRestart.
		client.setServerKeyVerifier((session, address, key) -> hostKeys.add(key));
		client.start();
	}

	@After
	public void stop() throws Exception {
		client.stop();
		activator.stop(framework.getBundleContext());
	}

	@Test
	public void singleCommandReturnsItsExitCode() throws Exception {
		try (ClientSession session = connect(clientKey)) {
			// Exec channels send no lines, so run only waits for the close. lb must list the
			// system bundle as [0], and fail's IllegalStateException must give exit status 1 with
			// its message in the output.
			assertTrue(run(session.createExecChannel("lb"), 0).contains("org.apache.felix.framework [0]\r\n"));
			assertTrue(run(session.createExecChannel("fail"), 1).contains("IllegalStateException: boom"));
		}
	}

	@Test
	public void interactiveShellCompletesAndRunsUntilExit() throws Exception {
		try (ClientSession session = connect(clientKey)) {
			// The tab after "felix:l" should complete to felix:lb, the only felix function
			// starting with l, and the newline runs it; "exit" then ends the shell with status 0.
			String out = run(session.createShellChannel(), 0, "felix:l\t\n", "exit\n");
			assertTrue(out, out.contains("GOGO SSH console\u001b[0m (" + framework.getVersion() + ")"));
			assertTrue(out, out.contains("felix:lb"));
			assertTrue(out, out.contains("org.apache.felix.framework [0]\r\n"));
		}
	}

	@Test
	public void refusesUnlistedKey() throws Exception {
		// A freshly generated key is not in authorized_keys, so authentication fails.
		assertThrows(SshException.class, () -> connect(newKey()));
	}

	@Test
	public void keepsHostKeyAcrossRestart() throws Exception {
		// Each connection records the host key it was shown; after the stop and start, the two
		// entries must be equal, which they are when start reuses the key file.
		connect(clientKey).close();
		activator.stop(framework.getBundleContext());
		activator.start(framework.getBundleContext());
		connect(clientKey).close();
		assertEquals(hostKeys.get(0), hostKeys.get(1));
	}

	private ClientSession connect(KeyPair key) throws Exception {
		// Connects to port 2022 as the user running the test and authenticates with the given key
		// alone.
		ClientSession session = client.connect(System.getProperty("user.name"), "localhost", 2022).verify(TIMEOUT).getSession();
		session.addPublicKeyIdentity(key);
		session.auth().verify(TIMEOUT);
		return session;
	}

	/**
	 * Sends each line once the shell shows one more prompt, then waits for the exit code.
	 */
	private static String run(ClientChannel channel, int exitCode, String... lines) throws Exception {
		// Standard output and error share one buffer, so prompts, results and exception messages
		// are all searched together.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		channel.setOut(out);
		channel.setErr(out);
		channel.open().verify(TIMEOUT);
		for (int i = 0; i < lines.length; i++) {
			// Line i is sent only once "@gogo> " has appeared i + 1 times. split with limit -1
			// keeps trailing empties, so one prompt gives length 2 for i = 0 and two prompts give
			// length 3 for i = 1. Polls every 50 ms and fails after TIMEOUT, with the output as
			// the message.
			for (long end = System.currentTimeMillis() + TIMEOUT; out.toString(UTF_8).split("@gogo> ", -1).length <= i + 1; Thread.sleep(50)) {
				assertTrue(out.toString(UTF_8), System.currentTimeMillis() < end);
			}
			channel.getInvertedIn().write(lines[i].getBytes(UTF_8));
			channel.getInvertedIn().flush();
		}
		channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TIMEOUT);
		// getExitStatus is null when the channel closed without an exit status, and then the
		// comparison fails.
		assertEquals(Integer.valueOf(exitCode), channel.getExitStatus());
		return out.toString(UTF_8);
	}

	private static KeyPair newKey() throws Exception {
		return KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256);
	}
}
