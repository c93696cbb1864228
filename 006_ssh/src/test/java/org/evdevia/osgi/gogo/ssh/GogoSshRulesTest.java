/*
 * Unit checks for the SSH shell's helpers, with no framework or network. They cover
 * HostKeyGenerator's key sizes and its refusal to overwrite, CRLFOutputStream's line endings, and
 * AbstrGogoSshCommand.formatResult's splitting and indentation. They also cover terminal resizing
 * on a WINCH signal and GogoCompleter following command services through service events.
 * Configuration and ServiceReference are built as dynamic proxies that answer from fixed maps.
 */
package org.evdevia.osgi.gogo.ssh;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.StandardEnvironment;
import org.jline.reader.Candidate;
import org.jline.reader.impl.DefaultParser;
import org.jline.terminal.Size;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;

public class GogoSshRulesTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hostKeyGeneratorAcceptsOnlyItsKeySizes() throws Exception {
		Path dir = tmp.getRoot().toPath();
		for (int size : new int[] { 256, 384, 521 }) {
			HostKeyGenerator.generateECDSAHostKey(dir.resolve("ec" + size), size);
			// Loads the written file back; the curve's field size in bits must equal the requested
			// key size.
			ECPublicKey key = (ECPublicKey) new FileKeyPairProvider(dir.resolve("ec" + size)).loadKeys(null).iterator().next().getPublic();
			assertEquals(size, key.getParams().getCurve().getField().getFieldSize());
		}
		HostKeyGenerator.generateRSAHostKey(dir.resolve("rsa"), 2048);
		// Sizes outside the generator's accepted sets are refused with IllegalArgumentException:
		// 512 for ECDSA, 2047 for RSA and 255 for EdDSA. The existing ec256 file makes the last
		// call fail rather than be overwritten.
		assertThrows(IllegalArgumentException.class, () -> HostKeyGenerator.generateECDSAHostKey(dir.resolve("any"), 512));
		assertThrows(IllegalArgumentException.class, () -> HostKeyGenerator.generateRSAHostKey(dir.resolve("any"), 2047));
		assertThrows(IllegalArgumentException.class, () -> HostKeyGenerator.generateEdDSAHostKey(dir.resolve("any"), 255));
		assertThrows(FileAlreadyExistsException.class, () -> HostKeyGenerator.generateECDSAHostKey(dir.resolve("ec256"), 256));
	}

	@Test
	public void crlfOutputStreamEndsEachLineWithCarriageReturn() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The empty line becomes "\r\n\r\n", and the final "c", with no newline after it, gets
		// nothing added.
		new CRLFOutputStream(out).write("a\nb\n\nc".getBytes(UTF_8));
		assertEquals("a\r\nb\r\n\r\nc", out.toString(UTF_8));
	}

	@Test
	public void formatResultSplitsLinesAndIndentsNestedValues() {
		assertEquals(List.of("a", "b", "c"), AbstrGogoSshCommand.formatResult("a\r\nb\nc"));
		// Lines split on "\r\n" or "\n". In nested arrays the items are not indented, but a
		// value's continuation lines are, so "b\nc" gives "b" and "  c".
		assertEquals(List.of("a", "b", "  c", "d"), AbstrGogoSshCommand.formatResult(new Object[] { "a", new Object[] { "b\nc", "d" } }));
		Hashtable<String, Object> props = new Hashtable<>(Map.of("b", "x\ny", "a", new String[] { "1", "2" }));
		// The proxy answers getProperties with props and every other call, toString included, with
		// "cfg", the header line expected below.
		Configuration cfg = (Configuration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Configuration.class },
				(proxy, method, args) -> method.getName().equals("getProperties") ? props : "cfg");
		// Keys come out sorted and indented by two spaces as "key = value"; further array items
		// and continuation lines are indented by four.
		assertEquals(List.of("cfg", "  a = 1", "    2", "  b = x", "    y"), AbstrGogoSshCommand.formatResult(cfg));
	}

	@Test
	public void windowChangeResizesTheTerminal() throws Exception {
		StandardEnvironment env = new StandardEnvironment();
		env.set(Environment.ENV_COLUMNS, "80");
		env.set(Environment.ENV_LINES, "24");
		AbstrGogoSshCommand command = new GogoSingleSshCommand(new CommandProcessorImpl(new ThreadIOImpl()), Executors.newSingleThreadExecutor(), "");
		command.setInputStream(new ByteArrayInputStream(new byte[0]));
		command.setOutputStream(new ByteArrayOutputStream());
		command.setErrorStream(new ByteArrayOutputStream());
		// The environment starts at 80×24; after the sizes change and WINCH is signalled, the
		// terminal must report 50 columns by 30 rows.
		command.start(null, env);
		env.set(Environment.ENV_COLUMNS, "50");
		env.set(Environment.ENV_LINES, "30");
		env.signal(null, Signal.WINCH);
		assertEquals(new Size(50, 30), command.getSshTerminal().getSize());
	}

	@Test
	public void completerFollowsCommandServices() {
		GogoCompleter completer = new GogoCompleter();
		ServiceReference<?> felix = ref("felix", new String[] { "lb", "log", "start" });
		completer.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, felix));
		completer.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, ref("gogo", new String[] { "echo", "grep" })));
		// For "felix:l" only lb and log match. For "g" both gogo names match through their scope,
		// and of the bare names only grep does. After UNREGISTERING, no felix names are offered.
		assertEquals(List.of("felix:lb", "felix:log"), complete(completer, "felix:l"));
		assertEquals(List.of("gogo:echo", "gogo:grep", "grep"), complete(completer, "g"));
		completer.serviceChanged(new ServiceEvent(ServiceEvent.UNREGISTERING, felix));
		assertEquals(List.of(), complete(completer, "felix:"));
	}

	private static ServiceReference<?> ref(String scope, String[] functions) {
		Map<String, Object> props = Map.of("osgi.command.scope", scope, "osgi.command.function", functions);
		// Every proxy call answers props.get of its first argument, which serves the getProperty
		// calls for the scope and function properties.
		return (ServiceReference<?>) Proxy.newProxyInstance(GogoSshRulesTest.class.getClassLoader(), new Class<?>[] { ServiceReference.class },
				(proxy, method, args) -> props.get(args[0]));
	}

	private static List<String> complete(GogoCompleter completer, String word) {
		List<Candidate> candidates = new ArrayList<>();
		// Parses the word with the cursor at its end and passes no LineReader; candidate values
		// come back in the completer's own order.
		completer.complete(null, new DefaultParser().parse(word, word.length()), candidates);
		return candidates.stream().map(Candidate::value).collect(Collectors.toList());
	}
}
