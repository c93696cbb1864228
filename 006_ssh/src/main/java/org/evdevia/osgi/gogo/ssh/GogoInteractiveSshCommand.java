/*
 * Interactive shell over SSH. Before run is submitted, it builds a JLine LineReader on the
 * terminal prepared by the base class. On the worker thread it prints the optional branding, then
 * reads lines at a prompt and passes each to runCommand until logout or exit, end of input or an
 * I/O failure, and finally closes the session with an exit code.
 */
package org.evdevia.osgi.gogo.ssh;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.sshd.server.Environment;
import org.jline.reader.Completer;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoInteractiveSshCommand extends AbstrGogoSshCommand {

	private static final Logger log = LoggerFactory.getLogger(GogoInteractiveSshCommand.class);
	
	private final String branding;
	private final Completer completer;
	private LineReader lineReader;
	
	public GogoInteractiveSshCommand(CommandProcessor commandProcessor, ExecutorService executorService, Completer completer, final String branding) {
		super(commandProcessor, executorService);
		this.completer = completer;
		this.branding = branding;
	}
	
	/**
	 * Runs before the worker is submitted, so lineReader is already set when run starts; the
	 * completer is optional.
	 */
	@Override
	protected void beforeSubmitRunnable(final Environment env) throws IOException {
		LineReaderBuilder builder = LineReaderBuilder.builder().terminal(getSshTerminal());
		if (completer != null)
			builder = builder.completer(completer);
		this.lineReader = builder.build();
	}

	
	@Override
	public void run() {
		// user name in bold, followed by the shell name
		String prompt = "\u001b[1m" + this.getUser() + "\u001b[0m@gogo> ";
		int exitCode = EXIT_CODE_SUCCESS;
		if (log.isDebugEnabled())
			log.debug("Starting interactive GoGo SSH session.");
		try {
			if (branding != null)
				this.getCommandSession().getConsole().print(branding);
			
			// readLine throws EndOfFileException when the client ends input, which is caught below
			// and ends the session with code 0.
			for (String command; (command = lineReader.readLine(prompt)) != null; ) {
				log.info("User [{}] is running command [{}] interactively.", getUser(), command);
				int code = runCommand(command);
				log.info("Interactive command [{}] returned with exit code [{}].", command, code);
				// An I/O failure closes the session with exit code 3. A terminate request leaves
				// the code at 0, and failed commands keep the loop going.
				if (code == EXIT_CODE_IO_EXCEPTION) {
					exitCode = 3;
					break;
				}
				else if (code == EXIT_CODE_TERMINATE)
					break;
			}
			if (exitCode == EXIT_CODE_SUCCESS && log.isDebugEnabled())
				log.debug("GoGo SSH session terminated ordinarily.");
		} catch (EndOfFileException e) {
			if (log.isDebugEnabled())
				log.debug("GoGo SSH Session terminated with EndOfFileExecption", e);
		} catch (Throwable e) {
			log.warn("GoGo SSH Session terminated with unexpected exception", e);
			// An unexpected error in the loop closes the session with exit code 1.
			exitCode = EXIT_CODE_CMD_FAILED;
		} finally {
			// Every path closes the session and reports the exit code to the SSH server.
			doCloseSession(exitCode);
		}
	}

}
