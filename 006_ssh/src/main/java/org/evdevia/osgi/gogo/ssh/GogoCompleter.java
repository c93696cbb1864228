/*
 * Keeps Gogo command names, taken from the osgi.command.scope and osgi.command.function service
 * properties, in a sorted map of scopes, and offers them to JLine as completions. serviceChanged
 * registers or deregisters each reference as services come and go, so a MODIFIED event removes and
 * then re-adds it. complete reads the map under the same lock as the register methods.
 */
package org.evdevia.osgi.gogo.ssh;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoCompleter implements Completer, ServiceListener {

	private static final Logger log = LoggerFactory.getLogger(GogoCompleter.class);
	
	public class ScopeCommands {
		
		private final String scope;
		private final SortedSet<String> commands;
		
		public ScopeCommands(String scope) {
			this.scope = scope;
			this.commands = new TreeSet<>();
		}
		
		public void addCommands(final String[] cmds) {
			if (log.isDebugEnabled())
				log.debug("Adding commands [{}] to scope [{}].", Arrays.toString(cmds), scope);
			for (final String cmd : cmds) {
				commands.add(cmd);
			}
		}
		
		/**
		 * Removing a name that is not present has no effect. Returns whether any commands remain,
		 * and false tells the caller to drop the scope.
		 */
		public boolean removeCommands(final String[] cmds) {
			if (log.isDebugEnabled())
				log.debug("Removing commands [{}] from scope [{}].", Arrays.toString(cmds), scope);
			for (final String cmd : cmds) {
				commands.remove(cmd);
			}
			return commands.size() > 0;
		}


		public String getScope() {
			return scope;
		}


		public SortedSet<String> getCommands() {
			return commands;
		}
		
		/**
		 * tailSet starts at the first name not less than head. Names sharing a prefix are
		 * contiguous in a sorted set, so the loop stops at the first mismatch: with {bundle,
		 * bundles, cd} and head "b" it adds bundle and bundles, then stops at cd. A null or empty
		 * head adds every name.
		 */
		public void complete(final String head, final SortedSet<String> completions) {
			SortedSet<String> sub = (head == null || head.isEmpty()) ? commands : commands.tailSet(head);
			for (final String cmd : sub) {
				if (head != null && ! cmd.startsWith(head))
					break;
				completions.add(cmd);
			}
		}
		
		/**
		 * Same prefix walk as complete, but each match is written as scope:command.
		 */
		public void completeWithScope(final String head, final SortedSet<String> completions) {
			SortedSet<String> sub = (head == null || head.isEmpty()) ? commands : commands.tailSet(head);
			for (final String cmd : sub) {
				if (head != null && ! cmd.startsWith(head))
					break;
				completions.add(scope + ":" + cmd);
			}
		}

	}
	
	
	/**
	 * Guarded by this; scopes with no commands left are removed.
	 */
	private final SortedMap<String, ScopeCommands> scopes = new TreeMap<>();
	
	/**
	 * The function property may be a single String or a String[]; any other type, or a scope that
	 * is not a String, is ignored. A scope entry is created on first use.
	 */
	public synchronized void registerServiceReference(final ServiceReference<?> ref) {
		final Object scope_o = ref.getProperty("osgi.command.scope");
		final Object function_o = ref.getProperty("osgi.command.function");
		if (scope_o instanceof String && (function_o instanceof String || function_o instanceof String[])) {
			final String scope = (String)scope_o;
			ScopeCommands scopeCommands = scopes.get(scope);
			if (scopeCommands == null) {
				scopeCommands = new ScopeCommands(scope);
				scopes.put(scope, scopeCommands);
			}
			final String[] commands = (function_o instanceof String) ? new String[] { (String)function_o } : (String[])function_o;
			scopeCommands.addCommands(commands);
		}
	}

	/**
	 * A scope is removed when its last command is removed.
	 */
	public synchronized void deregisterServiceReference(final ServiceReference<?> ref) {
		final Object scope_o = ref.getProperty("osgi.command.scope");
		final Object function_o = ref.getProperty("osgi.command.function");
		if (scope_o instanceof String && (function_o instanceof String || function_o instanceof String[])) {
			final String scope = (String)scope_o;
			final String[] commands = (function_o instanceof String) ? new String[] { (String)function_o } : (String[])function_o;
			final ScopeCommands scopeCommands = scopes.get(scope);
			if (scopeCommands != null) {
				if (! scopeCommands.removeCommands(commands)) {
					scopes.remove(scope);
				}
			}
		}
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.MODIFIED_ENDMATCH || event.getType() == ServiceEvent.UNREGISTERING || event.getType() == ServiceEvent.MODIFIED) {
			deregisterServiceReference(event.getServiceReference());
		}
		if (event.getType() == ServiceEvent.REGISTERED || event.getType() == ServiceEvent.MODIFIED) {
			registerServiceReference(event.getServiceReference());
		}
	}

	@Override
	public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
		String head = line.word();
		if (log.isDebugEnabled())
			log.debug("Completing command [{}].", head);
		final SortedSet<String> completions = new TreeSet<>();
		int cpos = head.indexOf(':');
		if (cpos < 0) {
			/* Complete scopes plus scopeless commands */
			synchronized (this) {
				// The prefix walk from ScopeCommands.complete, applied to scope names.
				SortedMap<String,ScopeCommands> tailMap = scopes.tailMap(head);
				for (Map.Entry<String, ScopeCommands> entry : tailMap.entrySet()) {
					final String scope = entry.getKey();
					final ScopeCommands scopeCommands = entry.getValue();
					if (! scope.startsWith(head))
						break;
					scopeCommands.completeWithScope(null, completions);
				}
				for (final ScopeCommands scopeCommands : scopes.values()) {
					if (scopeCommands != null)
						scopeCommands.complete(head, completions);
				}
			}
		} else {
			String scope = head.substring(0, cpos);
			head = head.substring(cpos+1);
			synchronized (this) {
				final ScopeCommands scopeCommands = scopes.get(scope);
				if (scopeCommands != null) {
					scopeCommands.completeWithScope(head, completions);
				}
			}
		}
		if (completions.size() > 0) {
			for (final String c : completions) {
				candidates.add(new Candidate(c));
			}
		}
	}

}
