/*
 * Creates the objects that the SSH server runs for each channel. A shell request gets a
 * GogoInteractiveSshCommand, and an exec request with a command string gets a
 * GogoSingleSshCommand. Both share the CommandProcessor and ExecutorService given to the
 * constructor. The banner is formatted once at construction and reused by every interactive shell.
 */
package org.evdevia.osgi.gogo.ssh;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.shell.ShellFactory;
import org.jline.reader.Completer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoShellFactory implements CommandFactory, ShellFactory {
    private final CommandProcessor commandProcessor;
    private final ExecutorService executorService;
    private final Completer completer;
    private final String branding;

    private static final Logger log = LoggerFactory.getLogger(GogoShellFactory.class);

    /**
     * The banner text holds exactly one %s, which is filled with the version string. Any literal
     * percent sign added here would have to be written as %% or String.format would fail or
     * misread it.
     */
    private static final String BRANDING_FMT = "\u001b[36m        _____          _____           \u001b[0m\r\n" +
            "\u001b[36m       / ___/ ____    / ___/ ____      \u001b[0m\r\n" +
            "\u001b[36m      / /___ / _  |  / /___ / _  |     \u001b[0m\r\n" +
            "\u001b[36m     / /_/ // /_/ / / /_/ // /_/ /     \u001b[0m\r\n" +
            "\u001b[36m     |____/ |____/  |____/ |____/      \u001b[0m\r\n" +
            "\r\n" +
            "\u001b[1m  sample.example GOGO SSH console\u001b[0m (%s)\r\n" +
            "\r\n" +
            "Hit '\u001b[1mhelp\u001b[0m' for a list of available commands\r\n" +
            "and '\u001b[1mhelp [cmd]\u001b[0m' for help on a specific command.\r\n" +
            "Hit '\u001b[1m<ctrl-d>\u001b[0m' or type '\u001b[1mlogout\u001b[0m' or '\u001b[1mexit\u001b[0m' to disconnect shell from current session.\r\n";

    public GogoShellFactory(CommandProcessor commandProcessor, ExecutorService executorService, Completer completer, String version) {
        this.commandProcessor = commandProcessor;
        this.executorService = executorService;
        this.completer = completer;
        // Locale.ENGLISH keeps the formatting independent of the JVM default locale. A null
        // version is printed as the text "null".
        this.branding = String.format(Locale.ENGLISH, BRANDING_FMT, version);
    }

    public Command createShell(ChannelSession channel) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Creating GogoInteractiveSshCommand instance.");
        }
        // A new command object is built for each shell request. Only the interactive shell
        // receives the completer and the banner.
        return new GogoInteractiveSshCommand(commandProcessor, executorService, completer, branding);
    }

    public Command createCommand(ChannelSession channel, String command) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Creating GogoSingleSshCommand instance for command [{}].", command);
        }
        // The raw command string from the exec request is passed through unchanged, and the single
        // command gets neither a completer nor a banner.
        return new GogoSingleSshCommand(commandProcessor, executorService, command);
    }

}
