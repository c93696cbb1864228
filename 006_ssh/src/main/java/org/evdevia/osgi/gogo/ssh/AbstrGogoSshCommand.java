/*
 * Runs Gogo shell commands over an SSH channel. The SSH server first hands in the streams and the
 * exit callback through the setters. Then start builds a JLine terminal over those streams, copies
 * the client's window size and pty modes into it, opens a Gogo command session and submits this
 * object to the executor. A subclass's run executes on that worker thread, passing each command
 * line to runCommand and finishing with doCloseSession, while destroy cancels the worker.
 * formatResult and its helpers turn a command result into indented text lines.
 */
package org.evdevia.osgi.gogo.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.SignalListener;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.jline.reader.EndOfFileException;
import org.jline.terminal.Attributes;
import org.jline.terminal.Size;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.osgi.service.cm.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply run and may override beforeSubmitRunnable; the terminal and the command
 * session exist only after start has finished.
 */
public abstract class AbstrGogoSshCommand implements Command, Runnable {

	private static final Logger log = LoggerFactory.getLogger(AbstrGogoSshCommand.class);

	/**
	 * Returned by runCommand to tell the caller to end the session: on logout or exit, end of
	 * input, or an I/O error after cancellation.
	 */
	protected static final int EXIT_CODE_TERMINATE = -1;
	protected static final int EXIT_CODE_SUCCESS = 0;
	protected static final int EXIT_CODE_CMD_FAILED = 1;
	protected static final int EXIT_CODE_IO_EXCEPTION = 2;

	/**
	 * One nesting level in the text built by formatResult.
	 */
	protected static final String BASE_INDENT = "  ";

	private final CommandProcessor commandProcessor;
	private final ExecutorService executorService;
	/**
	 * Set by the SSH server before start; start needs all three, both for the terminal and for the
	 * command session.
	 */
	private InputStream in;
	private OutputStream out;
	private OutputStream err;
	private ExitCallback exitCallback;
	private CommandSession commandSession;
	private String user;
	/**
	 * Assigned by start. destroy cancels it, and runCommand checks it to tell I/O errors during
	 * shutdown from unexpected ones.
	 */
	private Future<?> future;
	/**
	 * Assigned only after terminal setup has fully succeeded.
	 */
	private Terminal sshTerminal;

	
	public AbstrGogoSshCommand(CommandProcessor commandProcessor, ExecutorService executorService) {
		this.commandProcessor = commandProcessor;
		this.executorService = executorService;
	}


	/**
	 * Called after the command session exists and before run is submitted, so overrides can use
	 * getSshTerminal and getCommandSession. An IOException here propagates out of start and run is
	 * never submitted.
	 */
	protected void beforeSubmitRunnable(final Environment env) throws IOException {
	}
	
	/**
	 * Takes the size from the client's COLUMNS and LINES variables; for example "80" and "24" give
	 * Size(80, 24). If either is missing or not numeric, the terminal keeps its size and false is
	 * returned.
	 */
	private final boolean setTerminalSize(Terminal terminal, Environment env) {
		String w = env.getEnv().get(Environment.ENV_COLUMNS);
		String h = env.getEnv().get(Environment.ENV_LINES);
		if (w != null && h != null) {
			try {
				terminal.setSize(new Size(Integer.parseInt(w), Integer.parseInt(h)));
				return true;
			} catch (NumberFormatException e) {
				log.warn("Cannot parse COLUMNSxLINES window size [{}x{}]", w, h);
			}
		}
		return false;
	}
	
	@Override
	public void start(ChannelSession channel, Environment env) throws IOException {
		if (log.isDebugEnabled())
			log.debug("Starting GoGo SSH session with environment [{}]", env);
		// The context class loader is switched to JLine's own while the terminal is built, and the
		// finally block restores it even if setup fails.
		ClassLoader ocl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TerminalBuilder.class.getClassLoader());
		try {
			user = env.getEnv().get(Environment.ENV_USER);
			String type = env.getEnv().get(Environment.ENV_TERM);
			// A client reporting "dumb" is treated as xterm.
			if ("dumb".equals(type))
				type = "xterm";
			// system(false) with explicit streams makes the terminal read and write the SSH
			// channel instead of the process console, so in and out must already be set.
			Terminal terminal = TerminalBuilder.builder().name("JLine SSH").type(type).color(true).system(false).streams(in, out).build();
			setTerminalSize(terminal, env);
			Attributes attr = terminal.getAttributes();
			// Copies each pty mode the client sent. Control characters take the value as is; flags
			// are on for any non-zero value. Modes with no case below are ignored.
			for (final Map.Entry<PtyMode, Integer> e : env.getPtyModes().entrySet()) {
				if (log.isDebugEnabled())
					log.debug("Setting PTY mode [{}] to [{}].", e.getKey(), e.getValue());
				switch (e.getKey()) {
				case VINTR:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VINTR, e.getValue());
					break;
				case VQUIT:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VQUIT, e.getValue());
					break;
				case VERASE:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VERASE, e.getValue());
					break;
				case VKILL:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VKILL, e.getValue());
					break;
				case VEOF:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VEOF, e.getValue());
					break;
				case VEOL:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VEOL, e.getValue());
					break;
				case VEOL2:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VEOL2, e.getValue());
					break;
				case VSTART:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VSTART, e.getValue());
					break;
				case VSTOP:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VSTOP, e.getValue());
					break;
				case VSUSP:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VSUSP, e.getValue());
					break;
				case VDSUSP:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VDSUSP, e.getValue());
					break;
				case VREPRINT:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VREPRINT, e.getValue());
					break;
				case VWERASE:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VWERASE, e.getValue());
					break;
				case VLNEXT:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VLNEXT, e.getValue());
					break;
				case VSTATUS:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VSTATUS, e.getValue());
					break;
				case VDISCARD:
					attr.setControlChar(org.jline.terminal.Attributes.ControlChar.VDISCARD, e.getValue());
					break;
				case ECHO:
					attr.setLocalFlag(org.jline.terminal.Attributes.LocalFlag.ECHO, e.getValue() != 0);
					break;
				case ICANON:
					attr.setLocalFlag(org.jline.terminal.Attributes.LocalFlag.ICANON, e.getValue() != 0);
					break;
				case ISIG:
					attr.setLocalFlag(org.jline.terminal.Attributes.LocalFlag.ISIG, e.getValue() != 0);
					break;
				case ICRNL:
					attr.setInputFlag(org.jline.terminal.Attributes.InputFlag.ICRNL, e.getValue() != 0);
					break;
				case INLCR:
					attr.setInputFlag(org.jline.terminal.Attributes.InputFlag.INLCR, e.getValue() != 0);
					break;
				case IGNCR:
					attr.setInputFlag(org.jline.terminal.Attributes.InputFlag.IGNCR, e.getValue() != 0);
					break;
				case OCRNL:
					attr.setOutputFlag(org.jline.terminal.Attributes.OutputFlag.OCRNL, e.getValue() != 0);
					break;
				case ONLCR:
					attr.setOutputFlag(org.jline.terminal.Attributes.OutputFlag.ONLCR, e.getValue() != 0);
					break;
				case ONLRET:
					attr.setOutputFlag(org.jline.terminal.Attributes.OutputFlag.ONLRET, e.getValue() != 0);
					break;
				case OPOST:
					attr.setOutputFlag(org.jline.terminal.Attributes.OutputFlag.OPOST, e.getValue() != 0);
					break;
				default:
					break;
				}
			}
			// The changed attributes take effect only once written back.
			terminal.setAttributes(attr);
			// On each window change the size is read again from the environment, and WINCH is
			// raised on the JLine terminal so its own signal handlers see the new size.
			env.addSignalListener(new SignalListener() {
	
				@Override
				public void signal(final Channel channel, final Signal signal) {
					setTerminalSize(terminal, env);
					terminal.raise(Terminal.Signal.WINCH);
				}
			}, Signal.WINCH);
			sshTerminal = terminal;
		} catch (Exception e) {
			log.error("Error setting up terminal for GoGo SSH session", e);
			throw new IllegalStateException("Cannot set up GoGo SSH terminal.");
		} finally {
			Thread.currentThread().setContextClassLoader(ocl);
		}
		// Both print streams use the terminal's encoding, so text written by commands matches what
		// the terminal expects.
		String encoding = sshTerminal.encoding().name();
		OutputStream os = getOutputStream();
		OutputStream es = getErrorStream();
		// The command session writes to the raw channel streams rather than through the terminal,
		// so the terminal's output flags do not apply to command output. The wrapping happens only
		// when the platform separator is a lone newline.
		if ("\n".equals(System.lineSeparator())) {
			if (log.isDebugEnabled())
				log.debug("Activating CRLF replacment under UNIX.");
			os = new CRLFOutputStream(os);
			es = new CRLFOutputStream(es);
		}
		// Autoflush is on, so every println reaches the client at once. The raw channel input is
		// shared with the terminal.
		this.commandSession = commandProcessor.createSession(getInputStream(), new PrintStream(os, true, encoding), new PrintStream(es, true, encoding));
		beforeSubmitRunnable(env);
		// start returns right away; run continues on an executor thread.
		future = executorService.submit(this);
	}

	@Override
	public void destroy(ChannelSession channel) throws Exception {
		if (log.isDebugEnabled())
			log.debug("Destroying GoGo SSH session");
		// future is null if start failed before submitting. cancel(true) interrupts the worker; a
		// read that then fails with IOException is treated by runCommand as normal termination.
		if (future != null) {
			future.cancel(true);
		}
	}
	
	
	/**
	 * A null indent means no prefix at all.
	 */
	protected static void addIndented(List<String> ret, String indent, String v) {
		if (indent == null) {
			ret.add(v);
		} else {
			ret.add(indent + v);
		}
	}
	
	/**
	 * Each call adds one level in front: null gives "  ", and "  " gives "    ".
	 */
	protected static String nextIndent(String indent) {
		if (indent == null) {
			return BASE_INDENT;
		} else {
			return BASE_INDENT + indent;
		}
	}

	/**
	 * indent0 prefixes the first line and indent each later line. Array elements recurse: the
	 * first element starts with indent0, later ones with indent, and their continuation lines use
	 * one deeper level. For example, {"p\nq", "r"} with indent0 "k = " and indent "I" yields "k =
	 * p", "  Iq" and "Ir".
	 */
	protected static void addSingleValue(List<String> ret, String indent0, String indent, Object result) {
		if (result != null && result.getClass().isArray()) {
			String indent2 = nextIndent(indent);
			for (int i = 0; i < Array.getLength(result); ++i) {
				Object o = Array.get(result, i);
				addSingleValue(ret, i==0? indent0 : indent, indent2, o);
			}
		} else {
			// Splits on both \n and \r\n line ends; a null value prints as "null".
			String[] lines = String.valueOf(result).split("\\r?\\n");
			addIndented(ret, indent0, lines[0]);
			for (int i = 1; i < lines.length; ++i) {
				addIndented(ret, indent, lines[i]);
			}
		}
	}
	
	/**
	 * null gives an empty list. A top-level array lists each element without indent. A
	 * Configuration gives its toString line followed by one "  key = value" line per property,
	 * with continuation lines at four spaces. Anything else becomes a single value.
	 */
	protected static List<String> formatResult(Object result) {
		if (result == null) {
			return Collections.emptyList();
		}
		Class<? extends Object> cls = result.getClass();
		List<String> ret = new ArrayList<>();
		if (cls.isArray()) {
			for (int i = 0; i < Array.getLength(result); ++i) {
				Object o = Array.get(result, i);
				addSingleValue(ret, null, null, o);
			}
		} else if (result instanceof Configuration) {
			Configuration cfg = (Configuration) result;
			Dictionary<String, Object> props = cfg.getProperties();
			// Keys are sorted in natural order; a configuration without properties yields only the
			// header line.
			List<String> keys = props == null ? new ArrayList<>() : Collections.list(props.keys());
			keys.sort(null);
			ret.add(cfg.toString());
			for (String key : keys) {
				Object v = props.get(key);
				addSingleValue(ret, BASE_INDENT+key+" = ", BASE_INDENT+BASE_INDENT, v);
			}
		} else {
			addSingleValue(ret, null, null, result);
		}
		return ret;
	}

	/**
	 * After trimming, logout or exit ends the session without calling Gogo; any other line is
	 * executed untrimmed. Non-null results are formatted and printed to the session console, and
	 * the return value is one of the EXIT_CODE constants.
	 */
	protected int runCommand(final String command) {
		if (log.isDebugEnabled())
			log.debug("GoGo SSH Session is executing [{}]...", command);
		String trimmed = command.trim();
		if (trimmed.equals("logout") || trimmed.equals("exit")) {
			return EXIT_CODE_TERMINATE;
		} else {
			try {
				Object result = this.getCommandSession().execute(command);
				if (log.isDebugEnabled())
					log.debug("GoGo SSH Session successfully executed [{}] with result [{}].", command, result);
				if (result != null) {
					List<String> lines = formatResult(result);
					for (final String line : lines) {
						this.getCommandSession().getConsole().println(line);
					}
				}
			} catch (EndOfFileException e) {
				if (log.isDebugEnabled())
					log.debug("GoGo SSH Session terminated with EndOfFileException executing [" + command + "]", e);
				return EXIT_CODE_TERMINATE;
			} catch (IOException e) {
				if (this.getFuture().isCancelled()) {
					if (log.isDebugEnabled())
						log.debug("GoGo SSH Session terminated with IOException executing [" + command + "] after shutdown", e);
					return EXIT_CODE_TERMINATE;
				}
				log.warn("GoGo SSH Session terminated with unexpected IOException executing [" + command + "]", e);
				return EXIT_CODE_IO_EXCEPTION;
			} catch (Exception e) {
				if (log.isDebugEnabled())
					log.debug("GoGo SSH Session caught Exception executing [" + command + "]", e);
				this.getCommandSession().getConsole().println(e.getClass().getName() + ": " + e.getMessage());
				return EXIT_CODE_CMD_FAILED;
			}
		}
		return EXIT_CODE_SUCCESS;
	}


	/**
	 * Any throwable from closing the session is logged and swallowed, so the exit callback still
	 * reports exitCode to the SSH server.
	 */
	protected void doCloseSession(int exitCode) {
		try {
			log.info("GoGo SSH session for user [{}] terminated with exit code [{}].", user, exitCode);
			commandSession.close();
		} catch (Throwable e) {
			log.warn("Unexpected runtime error closing GoGo Session", e);
		}
		if (exitCallback != null) {
			exitCallback.onExit(exitCode);
		}
	}

	
	/**
	 * The setters are called by the SSH server before start.
	 */
	@Override
	public void setInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void setErrorStream(OutputStream err) {
		this.err = err;
	}

	@Override
	public void setExitCallback(ExitCallback callback) {
		this.exitCallback = callback;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public OutputStream getErrorStream() {
		return err;
	}

	public String getUser() {
		return user;
	}

	public CommandProcessor getCommandProcessor() {
		return commandProcessor;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public ExitCallback getExitCallback() {
		return exitCallback;
	}

	public CommandSession getCommandSession() {
		return commandSession;
	}

	public Future<?> getFuture() {
		return future;
	}

	public Terminal getSshTerminal() {
		return sshTerminal;
	}

}
