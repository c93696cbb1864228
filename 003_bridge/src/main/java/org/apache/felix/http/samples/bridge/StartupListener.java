/*
 * Ties the embedded OSGi framework's lifetime to the web application: on context initialization it
 * creates a FrameworkService with the servlet context, whose constructor starts Felix, and on
 * destruction it stops that framework.
 */
package org.apache.felix.http.samples.bridge;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class StartupListener implements ServletContextListener
{

	public StartupListener() {
		// servlet_context is still null here, so log discards this message.
		log("StartupListener::StartupListener() LINE 27", null);
	}

	public ServletContext servlet_context = null;
	public void contextInitialized(ServletContextEvent event)
	{
		log("StartupListener::contextInitialized(ServletContextEvent event) LINE 32 event=" + event, null);
		if (event != null)
		{
			servlet_context = event.getServletContext();
			log("StartupListener::contextInitialized(service) servlet_context=" + servlet_context, null);
		}
		// The FrameworkService constructor starts the framework.
		if (servlet_context != null)
			service = new FrameworkService(servlet_context);
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		log("StartupListener::contextDestroyed(ServletContextEvent event) LINE 40 before service.stop() event=" + event, null);
		// Relies on contextInitialized having created service for this web application.
		service.stop();
	}

	private FrameworkService service;
	

    private void log(String message, Throwable cause)
    {
		if (servlet_context != null)
			servlet_context.log(message, cause);
    }

}
