/*
 * Checks which registered FrameworkService a started FrameworkService uses. The one registered
 * before the start, with Language "en", is taken and held. When it is unregistered, use moves to
 * the one registered later with "fr". getUsingBundles returns null while no bundle has got a
 * service, so it shows which one is in use.
 */
package org.apache.felix.http.samples.bridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Hashtable;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class FrameworkServiceTest
{
	@Test
	public void tracksALanguageServiceAndTakesTheNextWhenItGoes() throws Exception
	{
		Felix felix = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, "tracking-cache"));
		felix.start();
		try
		{
			BundleContext context = felix.getBundleContext();
			ServiceRegistration<?> english = register(context, "en");
			new FrameworkService().start(context);
			ServiceRegistration<?> french = register(context, "fr");
			// The tracker holds the service it uses; the other one has no user.
			assertNotNull(english.getReference().getUsingBundles());
			assertNull(french.getReference().getUsingBundles());
			english.unregister();
			assertNotNull(french.getReference().getUsingBundles());
		}
		finally
		{
			felix.stop();
			felix.waitForStop(10000);
		}
	}

	private static ServiceRegistration<?> register(BundleContext context, String language)
	{
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("Language", language);
		// Registers a FrameworkService instance under its own class name, with only the Language
		// property set.
		return context.registerService(FrameworkService.class.getName(), new FrameworkService(), properties);
	}
}
