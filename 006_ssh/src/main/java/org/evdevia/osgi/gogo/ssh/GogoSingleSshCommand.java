package org.evdevia.osgi.gogo.ssh;

import java.util.concurrent.ExecutorService;

import org.apache.felix.service.command.CommandProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This GOGO SSH command implementation executes a single command with the
 * associated OSGi-gogo shell and returns the exit code of gogo.
 * <p>
 * This can be used invoking e.g.:
 * </p>
 *
 * <pre>
 * ssh root@localhost -p 2022 ps -T
 * </pre>
 *
 * on a console.
 */
public class GogoSingleSshCommand extends AbstrGogoSshCommand {
    private static final Logger log = LoggerFactory.getLogger(GogoSingleSshCommand.class);

    private final String command;

    public GogoSingleSshCommand(CommandProcessor commandProcessor, ExecutorService executorService, String command) {
        super(commandProcessor, executorService);
        this.command = command;
    }

    @Override
    public void run() {
        // Stays EXIT_CODE_SUCCESS unless runCommand returns another value or throws.
        int exitCode = EXIT_CODE_SUCCESS;
        try {
            log.info("User [{}] is running command [{}].", getUser(), command);
            exitCode = runCommand(command);
            log.info("Command [{}] returned with exit code [{}].", command, exitCode);
        } catch (Throwable e) {
            log.warn("GoGo SSH Session for user [" +getUser() + "] terminated with unexpected exception", e);
            exitCode = EXIT_CODE_CMD_FAILED;
        } finally {
            // Runs on every path, so the client always receives an exit code.
            doCloseSession(exitCode);
        }
    }
}
