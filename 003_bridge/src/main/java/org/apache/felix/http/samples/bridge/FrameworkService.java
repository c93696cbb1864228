/*
 * Boots an embedded Felix OSGi framework inside a web application and tracks one framework
 * service. The servlet-context constructor calls start(), which goes through doStart:
 * readFrameworkProperties loads /WEB-INF/framework.properties into a config map and adds a
 * ProvisionActivator as system bundle activator, then Felix is created and started; stop() later
 * shuts down that same instance. Separately, start(BundleContext) and serviceChanged keep m_ref
 * and m_frameworkService pointing at one registered FrameworkService service that has a Language
 * property, sharing those fields under the object's lock. Steps are logged to the servlet context,
 * or to standard output when that logging throws.
 */
package org.apache.felix.http.samples.bridge;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public final class FrameworkService implements ServiceListener
{

	/**
	 * Leaves servlet_context null, so each log call from an instance built this way throws inside
	 * log and falls back to standard output.
	 */
	public FrameworkService() {
		log("FrameworkService::FrameworkService()", null);
	}

	/**
	 * Field initializers run before this body, so the null initializer declared further down does
	 * not overwrite this assignment; start() then boots Felix, which needs servlet_context to read
	 * properties and to log.
	 */
	public FrameworkService(ServletContext context) {
		log("FrameworkService::FrameworkService servlet_context=" + context.toString(), null);
		servlet_context = context;
		if (!started)
			this.start();
	}

	private ServletContext servlet_context = null;
	private Felix felix;	
	/**
	 * Reference to the currently tracked framework service; null means nothing is held, and only
	 * then does a REGISTERED event adopt a new one.
	 */
	private ServiceReference m_ref = null;
	/**
	 * Service object obtained for m_ref; it is always cleared or replaced together with m_ref.
	 */
	private FrameworkService m_frameworkService = null;
	/**
	 * Set only by start(BundleContext); serviceChanged needs it to get and release service
	 * objects.
	 */
	private BundleContext bundle_context = null;

	/**
	 * Handles events matching the filter registered in start(BundleContext). A registration is
	 * adopted only while nothing is tracked, so the first one wins. When the tracked reference
	 * unregisters, its service is released and the first remaining match, if any, replaces it.
	 * Synchronized so it cannot interleave with the initial lookup in start(BundleContext).
	 */
	public synchronized void serviceChanged(ServiceEvent event)
	{
		log("FrameworkService::serviceChanged serviceChanged(ServiceEvent event) event=" + event, null);
		String[] objectClass = (String[]) event.getServiceReference().getProperty(Constants.OBJECTCLASS);
		log("FrameworkService::serviceChanged objectClass=" + objectClass, null);
		if (event.getType() == ServiceEvent.REGISTERED)
		{
			log("FrameworkService::serviceChanged event.getType() == REGISTERED", null);            
			if (m_ref == null)
			{
				if (event != null) {
					log ("FrameworkService::serviceChanged before m_ref = event.getServiceReference()", null);
					m_ref = event.getServiceReference();
					log("FrameworkService::serviceChanged m_ref=" + m_ref, null);    
				}
				// Getting a service object requires a bundle context; without one only the
				// reference is kept.
				if ((bundle_context != null) && (m_ref != null)) {
					log ("FrameworkService::serviceChanged before m_frameworkService = (FrameworkService) bundle_context.getService(m_ref) m_ref=" + m_ref, null);
					m_frameworkService = (FrameworkService) bundle_context.getService(m_ref);
					log("FrameworkService::serviceChanged m_frameworkService=" + m_frameworkService, null);					
				}

			}	    
		}
		else if (event.getType() == ServiceEvent.UNREGISTERING)
		{
			log("FrameworkService::serviceChanged UNREGISTERING before event.getServiceReference()=" + event.getServiceReference(), null);
			// Events for other references are ignored; only the tracked one triggers release and
			// replacement.
			if (event.getServiceReference() == m_ref)
			{
				log ("FrameworkService::serviceChanged before bundle_context.ungetService(m_ref) m_ref=" + m_ref, null);
				// Releases this bundle's use of the service before both fields are dropped.
				bundle_context.ungetService(m_ref);
				m_ref = null;
				m_frameworkService = null;
				// Query to see if we can get another framework service.
				ServiceReference[] refs = null;
				try
				{
					log("FrameworkService::serviceChanged InvalidSyntaxException before refs = bundle_context.getServiceReferences(FrameworkService.class.getName(),'(Language=*)", null);
					refs = bundle_context.getServiceReferences(
							FrameworkService.class.getName(), "(Language=*)");
					log("FrameworkService::serviceChanged refs=" + refs, null);  
				}
				catch (InvalidSyntaxException ex)
				{
					// This should never happen because the filter is legitimate.
					log("FrameworkService::serviceChanged InvalidSyntaxException has been thrown message=" + ex.getMessage(), null);					
				}

				// getServiceReferences returns null, not an empty array, when nothing matches, so
				// both fields then stay null.
				if (refs != null)
				{
					m_ref = refs[0];
					log("FrameworkService::serviceChanged InvalidSyntaxException m_ref=" + m_ref, null);  
					m_frameworkService = (FrameworkService) bundle_context.getService(m_ref);
					log("FrameworkService::serviceChanged InvalidSyntaxException m_frameworkService=" + m_frameworkService, null);	
				}
			}
		}

	}

	/**
	 * Set by start() only after doStart succeeds; the servlet-context constructor checks it, and
	 * start(BundleContext) never changes it.
	 */
	public boolean started = false;

	/**
	 * A null argument keeps any context stored earlier. The listener is added before existing
	 * services are queried, so a registration that happens between the two steps still arrives as
	 * an event; holding the lock makes that event wait until the initial pick is stored.
	 */
	public void start(BundleContext bundleContext) throws Exception
	{
		if (bundleContext != null)
			bundle_context = bundleContext;

		log("FrameworkService::start bundleContext = " + bundleContext, null);

		synchronized (this)
		{
			log("FrameworkService::start before bundle_context.addServiceListener objectClass=" + FrameworkService.class.getName(), null);
			bundle_context.addServiceListener(this, "(&(objectClass=" + FrameworkService.class.getName() + ")(Language=*))");
			log("FrameworkService::start before ServiceReference[] refs =bundle_context.getServiceReferences(DictionaryService.class.getName(), '(Language=*)", null);
			ServiceReference[] refs = bundle_context.getServiceReferences(FrameworkService.class.getName(), "(Language=*)");
			log("FrameworkService::start refs=" + refs, null);    

			if (refs != null)
			{
				// When several services match, the first reference returned is taken.
				m_ref = refs[0];

				log("FrameworkService::start m_ref=" + m_ref, null);    

				// Get the service object.
				log ("FrameworkService::start before m_frameworkService = (FrameworkService) bundle_context.getService(m_ref)", null);
				m_frameworkService = (FrameworkService) bundle_context.getService(m_ref);
			}
		}
	}
	
	/**
	 * Failures from doStart are logged and swallowed rather than thrown, leaving started false.
	 */
	public void start()
	{
		try
		{
			log("FrameworkService::start before doStart()", null);
			doStart();
			started = true;
		}
		catch (Exception e)
		{
			log("Framework::doStart() Failed to start framework", e);
		}
		log("FrameworkService::start Framework Started!!", null);
	}

	public void stop() {
		try {
			log("FrameworkService::stop() before doStop()", null);
			doStop();
		}
		catch (Exception e) {
			log("FrameworkService::stop() Error stopping framework", e);
		}
		log("FrameworkService::stop() FrameworkStopped", null);
	}

	/**
	 * Builds the configuration first, then creates and starts Felix. felix is assigned only after
	 * tmp.start() returns, so a framework whose start threw is never stored there and doStop will
	 * not try to stop it. Exceptions are logged with their cause and rethrown to start().
	 */
	private void doStart() throws Exception {
		log("FrameworkService::doStart() before readFrameworkProperties()", null);
		Map<String,Object> config_map = readFrameworkProperties();
		log("FrameworkService::doStart() config_map=" + config_map, null);        

		Felix tmp = null;

		try {
			log("FrameworkService::doStart LINE 78 before tmp = new Felix(readFrameworkProperties()) readFrameworkProperties() returns" + config_map, null);
			tmp = new Felix(config_map);
			log("FrameworkService::doStart LINE 75 before tmp.start() tmp=" + tmp, null);
			tmp.start();
			log("FrameworkService::doStart LINE 77 this.felix=tmp", null);        
			felix =  tmp;
			log("FrameworkService::doStart LINE 79 OSGi framework started", null);
		}
		catch(Exception excp) {
			log("FrameworkService::doStart LINE 83 throws Exception message=" + excp.getMessage(), excp);
			throw excp;
		}
	}

	private void doStop() throws Exception {
		// When no start has succeeded felix is null and nothing is stopped.
		if (felix != null) {
			log("FrameworkService::doStop LINE 92 before this.felix.stop()", null);
		    felix.stop();		    
		}
		log("FrameworkService::doStop LINE 96 OSGi framework stopped", null);
	}

	/**
	 * Builds the framework configuration from /WEB-INF/framework.properties
	 * and registers the provisioning activator as system bundle activator.
	 */
	private Map<String,Object> readFrameworkProperties() throws Exception {
		log("FrameworkService::readFrameworkProperties()", null);
		Properties props = new Properties();
		log("FrameworkService::createConfig LINE 103 about to read org.osgi.framework.system.packages from /WEB-INF/framework.properties", null);
		// The properties resource is read through the servlet context, and try-with-resources
		// closes the stream once it is loaded.
		try (InputStream in = servlet_context.getResourceAsStream("/WEB-INF/framework.properties")) {
			props.load(in);
		}
		log("FrameworkService::createConfig LINE 105 props=" + props, null);        
		HashMap<String,Object> map = new HashMap<String,Object>();
		log("FrameworkService::createConfig LINE 108 map=" + map, null);        
		// Keys are copied with toString() so the map handed to Felix has String keys; values are
		// stored as loaded.
		for (Object key : props.keySet()) {
			log("FrameworkService::createConfig LINE 111 key=" + key, null);
			log("FrameworkService::createConfig LINE 112 before props.get(key)=" + props.get(key), null);
			map.put(key.toString(), props.get(key));
		}
		log("FrameworkService::createConfig LINE 115 before provision_activator = new ProvisionActivator(this.servlet_context) context=" + servlet_context + " bundle_context=" + bundle_context, null);
		// The activator receives the current bundle_context, which is null unless
		// start(BundleContext) ran earlier; its constructor immediately runs its own start once.
		if (servlet_context != null)
			provision_activator = new ProvisionActivator(servlet_context, bundle_context);

		log("FrameworkService::createConfig provision_activator=" + provision_activator, null);
		log("FrameworkService::createConfig before map.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP=" + FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, null);
		log("FrameworkService::createConfig before map.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, Arrays.asList(provision_activator))", null);
		// Felix calls start on each activator in this list with the system bundle context while
		// the framework starts, which is how the web application's bundles get installed.
		map.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, Arrays.asList(provision_activator));
		log("FrameworkService::createConfig map=" + map, null);        
		return map;
	}
	
	/**
	 * Holds the activator handed to Felix; rebuilt on each configuration build while a servlet
	 * context is present.
	 */
	public ProvisionActivator provision_activator = null;
	
    /**
     * Any exception from servlet-context logging, including one caused by a null context, sends
     * just the message to standard output; the cause is not printed then.
     */
    private void log(String message, Throwable cause)
    {
    	try
    	{
    		servlet_context.log(message,cause);
    	}
    	catch (Exception excp)
    	{
    		System.out.println(message);
    	}
    }
}
