/*
 * Starts an embedded Tomcat on the bridge web application. Through the BundleContext published as
 * a servlet context attribute, it checks that wifibot.master is installed once and active and that
 * port 6666 accepts connections. Stopping Tomcat must then stop the framework within 10 s, return
 * the bundle to RESOLVED and close the port.
 */
package org.apache.felix.http.samples.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;

/**
 * Runs from the bin folder of target/tomcat, whose webapps/bridge the build lays out.
 */
public class StartupListenerTest
{
	@Test
	public void startsTheBundlesOnceAndStopsWithTheWebApplication() throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("..");
		StandardContext webapp = (StandardContext) tomcat.addWebapp("/bridge", new File("../webapps/bridge").getAbsolutePath());
		// The test shares the web application's OSGi classes.
		webapp.setDelegate(true);
		tomcat.getServer().start();

		BundleContext context = (BundleContext) webapp.getServletContext().getAttribute(BundleContext.class.getName());
		Bundle master = null;
		// The null check fails on a second bundle with the same symbolic name; with none at all,
		// master stays null and the state check throws.
		for (Bundle bundle : context.getBundles())
			if ("wifibot.master".equals(bundle.getSymbolicName()))
			{
				assertEquals(null, master);
				master = bundle;
			}
		assertEquals(Bundle.ACTIVE, master.getState());
		assertTrue(listens());

		// Bundle 0 is the system bundle, which is the Framework itself, so waitForStop can be
		// called on it.
		Framework framework = (Framework) context.getBundle(0);
		tomcat.stop();
		assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(10000).getType());
		assertEquals(Bundle.RESOLVED, master.getState());
		assertFalse(listens());
	}

	private static boolean listens()
	{
		// Any connection accepted on the loopback port counts as listening; a refused one gives
		// false.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 6666))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
