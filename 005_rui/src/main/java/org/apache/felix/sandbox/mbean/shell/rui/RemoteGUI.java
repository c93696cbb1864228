/*
 * Builds a Swing window whose text field takes ObjectName patterns and lists, sorted, the names an
 * MBean server connection returns for each. Every Swing step goes through swing(), which runs it
 * on the event dispatch thread and waits for it, so the constructor and the static calls may come
 * from any thread. The static bundle flag, read when a window is built, chooses dispose or exit on
 * close. The static started list holds the shown windows that stopAll closes.
 */
package org.apache.felix.sandbox.mbean.shell.rui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * 
 * Shell window on the MBeans of an MBean server connection: each line
 * entered is an ObjectName pattern, the matching names are listed under it
 * 
 */
public class RemoteGUI
{
    /**
     * Must be set through setBundle before a window is built; windows built earlier keep the close
     * operation they already got.
     */
    private static boolean bundle;
    /**
     * Only touched inside swing() tasks, so all access happens on the event dispatch thread.
     */
    private static final List<RemoteGUI> started = new ArrayList<RemoteGUI>();

    private MBeanServerConnection connection;
    private JFrame frame;
    private JTextArea output;

    public RemoteGUI(MBeanServerConnection connection, int x, int y, int width, int height)
    {
        this.connection = connection;
        swing(() -> {
            frame = new JFrame("MBean shell");
            // Inside a bundle closing must leave the framework running.
            frame.setDefaultCloseOperation(bundle ? WindowConstants.DISPOSE_ON_CLOSE
                : WindowConstants.EXIT_ON_CLOSE);
            output = new JTextArea();
            output.setEditable(false);
            JTextField command = new JTextField();
            command.addActionListener(e -> {
                execute(command.getText());
                command.setText("");
            });
            frame.add(new JScrollPane(output), BorderLayout.CENTER);
            frame.add(command, BorderLayout.SOUTH);
            frame.setBounds(x, y, width, height);
        });
    }

    public static void setBundle(boolean inBundle)
    {
        bundle = inBundle;
    }

    public void start()
    {
        swing(() -> {
            started.add(this);
            frame.setVisible(true);
        });
    }

    public void actionConnectPlatform()
    {
        swing(() -> {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Replaces any connection given to the constructor, so later commands query the
            // platform server.
            connection = server;
            print("Connected to the platform MBean server (" + server.getMBeanCount() + " MBeans)");
        });
    }

    public static void stopAll()
    {
        swing(() -> {
            for (RemoteGUI gui : started)
            {
                gui.frame.dispose();
            }
            started.clear();
        });
    }

    private void execute(String line)
    {
        print("> " + line);
        if (connection == null)
        {
            print("Not connected");
            return;
        }
        try
        {
            // queryNames with a null query returns every name matching the pattern, and the
            // TreeSet sorts them since ObjectName is Comparable. A malformed pattern such as
            // "nonsense" throws MalformedObjectNameException, which is printed below by its
            // toString.
            for (ObjectName name : new TreeSet<ObjectName>(connection.queryNames(new ObjectName(line), null)))
            {
                print(name.toString());
            }
        }
        catch (Exception e)
        {
            print(e.toString());
        }
    }

    private void print(String line)
    {
        output.append(line + "\n");
    }

    private static void swing(Runnable task)
    {
        if (EventQueue.isDispatchThread())
        {
            task.run();
            return;
        }
        try
        {
            // invokeAndWait's checked InterruptedException and InvocationTargetException are both
            // rethrown unchecked.
            EventQueue.invokeAndWait(task);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
