/*
 * Starts the Activator without a BundleContext, finds the shown window, types two patterns into
 * its field and checks the listed output. It then checks that stopping hides the window. The
 * expected text says the window is connected to the platform MBean server, lists
 * java.lang:type=Memory on its own line and reports the malformed pattern.
 */
package org.apache.felix.sandbox.mbean.shell.rui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

public class ActivatorTest
{
    @Test
    public void windowListsMBeansUntilStopped() throws Exception
    {
        Activator activator = new Activator();
        activator.start(null);
        Window window = null;
        for (Window w : Window.getWindows())
        {
            // Keeps the last showing window in Window.getWindows order; windows that are not
            // showing are skipped.
            window = w.isShowing() ? w : window;
        }
        assertEquals(new Rectangle(60, 60, 400, 300), window.getBounds());
        JTextField field = find(window, JTextField.class);
        JTextArea output = find(window, JTextArea.class);
        // postActionEvent calls the field's listener synchronously on this dispatch thread, so the
        // output is complete when invokeAndWait returns.
        EventQueue.invokeAndWait(() -> {
            field.setText("java.lang:type=Memory");
            field.postActionEvent();
            field.setText("nonsense");
            field.postActionEvent();
        });
        String text = output.getText();
        assertTrue(text, text.startsWith("Connected to the platform MBean server"));
        assertTrue(text, text.contains("\njava.lang:type=Memory\n"));
        assertTrue(text, text.contains("MalformedObjectNameException"));
        activator.stop(null);
        assertFalse(window.isShowing());
    }

    private static <T> T find(Container container, Class<T> type)
    {
        for (Component c : container.getComponents())
        {
            // Depth-first search: a matching component is returned at once, otherwise its children
            // are searched; null means nothing in the tree matched.
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
