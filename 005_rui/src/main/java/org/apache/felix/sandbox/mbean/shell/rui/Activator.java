/*
 * Opens a RemoteGUI window when the OSGi bundle starts and connects it to the platform, then shuts
 * down every RemoteGUI when the bundle stops.
 */
package org.apache.felix.sandbox.mbean.shell.rui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 
 * Main class to start shell from a bundle
 * 
 */
public class Activator implements BundleActivator
{
    public void start(BundleContext context) throws Exception
    {
        // Set before the window is constructed, so the GUI knows it runs inside a bundle.
        RemoteGUI.setBundle(true);
        RemoteGUI s = new RemoteGUI(null, 60, 60, 400, 300);
        s.start();
        s.actionConnectPlatform();
    }

    public void stop(BundleContext context) throws Exception
    {
        RemoteGUI.stopAll();
    }

}
