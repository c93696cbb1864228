/*
 * Installs and starts the bundle jars found under /WEB-INF/bundles/ of the web application into an
 * OSGi framework. start publishes the bundle context as a servlet-context attribute and asks
 * findBundles for the jars; findBundles turns each container resource URL into a file URL below
 * the server's webapps directory via convert_jndi_to_url. start installs every jar first and then
 * starts them. The constructor calls start once with the context it is given, and when used as a
 * system bundle activator the framework calls start again with the system bundle context.
 */
package org.apache.felix.http.samples.bridge;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public final class ProvisionActivator implements BundleActivator
{

	/**
	 * started is still false here because field initializers run before the body, so start always
	 * runs once. With a null bundle context it stores null under the attribute, which the servlet
	 * API treats as removal, and finds the jars but installs none. Exceptions are logged, not
	 * thrown.
	 */
	public ProvisionActivator(ServletContext servletContext, BundleContext bundleContext)
	{
		log("ProvisionActivactor::ProvisionActivator(servletContext="+servletContext,null);
		servlet_context = servletContext;
		bundle_context = bundleContext;
		log("ProvisionActivactor::ProvisionAcivator(bundle_context=" + bundle_context, null);

		log("ProvisionActivactor::ProvisionAcivator before start(bundle_context)", null);

		try
		{
			if (!started)
				start(bundle_context);
		}
		catch (Exception excp)
		{
			log("ProvisionActivator::ProvisionActivator LINE 47 start(bundle_context) has thrown exception message=" + bundle_context, excp);
		}
	}

	private ServletContext servlet_context = null;
	/**
	 * Context given to the constructor; start works on its own parameter of the same name, so the
	 * framework's later call does not update this field.
	 */
	public BundleContext bundle_context = null;
	
	/**
	 * Set by start before installing; only the constructor checks it.
	 */
	public boolean started = false;

	/**
	 * Rewrites a jndi resource URL into a file URL below the server's
	 * webapps directory.
	 */
	public URL convert_jndi_to_url(String url) {
		// Sample value only; it is overwritten by the extracted suffix below.
		String test_url = "[jndi:/localhost/org.apache.felix.http.samples.bridge-2.2.3-SNAPSHOT/WEB-INF/bundles/org.apache.felix.http.bridge.jar]";
		int localhost_position = 0;

		log ("ProvisionActivator::convert_jndi_to_url(url) url=" + url, null);
		if (url != null)
		{
			localhost_position = url.indexOf("localhost");
		}
		log ("ProvisionActivator::convert_jndi_to_url(url) LINE 56 localhost_position=" + localhost_position, null);
		int localhost_length = "localhost/".length();
		log ("ProvisionActivator::convert_jndi_to_url(url) LINE 58 localhost_length=" + localhost_length, null);

		// Example: for jndi:/localhost/app/WEB-INF/bundles/x.jar the index is 6; adding 10 for
		// "localhost/" gives 16, and the kept suffix is app/WEB-INF/bundles/x.jar. Without
		// "localhost" the index -1 becomes 9.
		localhost_position += localhost_length;
		log ("ProvisionActivator::convert_jndi_to_url(url) LINE 60 localhost_position=" + localhost_position, null);
		if (localhost_position < 0)
			localhost_position = 0;

		// [jndi:/localhost/org.apache.felix.http.samples.bridge-2.2.3-SNAPSHOT/WEB-INF/bundles/org.apache.felix.http.bridge.jar]
		int length = url.length() - localhost_position;
		if (length < 1)
			length = 1;

		log ("ProvisionActivator::convert_jndi_to_url(url) LINE 64 before test_url = url.substring(localhost_position, localhost_position + length) url=" + url, null);
		// Because length reaches the end of url, this takes the whole remainder after the computed
		// position.
		test_url = url.substring(localhost_position, localhost_position + length);

		StringBuffer sb = new StringBuffer();
		String absolute_path = new File(".").getAbsolutePath();
		// The working directory is the server's bin folder.
		int bin_location = absolute_path.indexOf(File.separator + "bin");
		// Requires the working directory path to contain separator + "bin"; everything before its
		// first occurrence is taken as the server root. For example /srv/server/bin/. gives
		// /srv/server, and the result becomes /srv/server/webapps/app/WEB-INF/bundles/x.jar.
		String refactored_absolute_path = absolute_path.substring(0, bin_location);
		log ("ProvisionActivator::convert_jndi_to_url(url) absolutePath=" + refactored_absolute_path, null);
		sb.append(refactored_absolute_path);
		sb.append("/webapps/");
		sb.append(test_url);
		String fullpath = sb.toString();
		log ("ProvisionActivator::convert_jndi_to_url LINE 72 url=" + fullpath, null);
		URL return_url = null;
		try
		{
			// On a malformed URL the error is logged and null is returned, which findBundles
			// skips.
			return_url = new File(fullpath).toURI().toURL();
		}
		catch (MalformedURLException malformed)
		{
			log ("test_url=" + test_url + " has thrown MalformedURLException message=" + malformed.getMessage(), malformed);
		}
		log ("ProvisionActivator::convert_jndi_to_url LINE 82  return_url=" + return_url, null);

		return return_url;
	}

	/**
	 * The parameter shadows the bundle_context field. The context is stored under BundleContext's
	 * class name so other web components can fetch it from the servlet context. All jars are
	 * installed before any is started, so each start resolves against the full installed set; a
	 * failing install or start throws out of this method.
	 */
	public void start(BundleContext bundle_context) throws Exception
	{
		log ("ProvisionActivator::start bundle_context=" + bundle_context, null);
		log ("ProvisionActivator::start before servlet_context.setAttribute(BundleContext.class.getName()=" + BundleContext.class.getName(), null);
		servlet_context.setAttribute(BundleContext.class.getName(), bundle_context);
		log ("ProvisionActivator::start servletContext=" + servlet_context, null);
		ArrayList<Bundle> installed = new ArrayList<Bundle>();
		log ("ProvisionActivator::start installed packages =" + installed, null);
		started = true;
		for (URL url : findBundles())
		{
			log("ProvisionActicator::start Installing bundle [" + url + "]", null);
			if (bundle_context != null)
			{

				String str = url.toExternalForm();
				if (str != null)
				{
					// The file URL string serves as the bundle location from which the framework
					// reads the jar.
					Bundle bundle = bundle_context.installBundle(str);
					log("ProvisionActivator::start installed.add(bundle) bundle=" + bundle, null);
					if (installed != null)
						installed.add(bundle);
				}
			}
		}
		log("ProvisionActivator::findBundles before for(Bundle bundle: installed) installed=" + installed, null);
		for (Bundle bundle: installed)
		{
			log("ProvisionActivator::findBundles bundle.start() where bundle=" + bundle, null);
			bundle.start();
			log("ProvisionActivator::findBundles bundle.start() bundle started bundle=" + bundle, null);
		}
	}

	/**
	 * Only logs; it stops and uninstalls nothing.
	 */
	public void stop(BundleContext context) throws Exception
	{
		log("ProvisionActivator::stop(BundleContext context) context=" + context, null);
	}

	private List<URL> findBundles() throws Exception
	{
		ArrayList<URL> list = new ArrayList<URL>();
		log ("ProvisionActivator::findBundles list=" + list, null);
		log ("ProvisionActivator::findBundles before for (Object o : this.servlet_context.getResourcePaths('/WEB-INF/bundles/ this.servletContext.getResourcePaths('/WEB-INF/bundles/'" + this.servlet_context.getResourcePaths("/WEB-INF/bundles/"), null);
		// getResourcePaths lists the directory's entries as path strings; only those ending in
		// .jar are resolved to container URLs and converted, and null conversions are skipped.
		for (Object o : this.servlet_context.getResourcePaths("/WEB-INF/bundles/"))
		{
			String name = (String) o;
			log ("ProvisionActivator::findBundles bundle name=" + name, null);
			if (name.endsWith(".jar"))
			{
				URL url_first = this.servlet_context.getResource(name);
				URL url = convert_jndi_to_url(url_first.toString());
				if (url != null)
				{
					log ("ProvisionActivator::findBundles before list.add(url) url =" + url, null);
					list.add(url);
				}
			}
		}
		log ("ProvisionActivator::findBundles returns list=" + list, null);
		return list;
	}
	
    /**
     * Messages are dropped while no servlet context is set.
     */
    private void log(String message, Throwable cause)
    {
    	if (servlet_context != null)
    		servlet_context.log(message, cause);
    }
}
