package com.belvatra.junitmusicbox;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jdt.junit.JUnitCore;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class JUnitMusicBoxPlugin extends Plugin {

    /** The plugin ID. */
    public static final String PLUGIN_ID = "com.example.junitmusicbox";

    private static JUnitMusicBoxPlugin plugin;
    private JUnitMusicBoxListener listener;

    public JUnitMusicBoxPlugin() {
    }

    /**
     * Starts the plugin.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // The listener opens the synthesizer in its constructor, so a MidiUnavailableException
        // here makes start fail.
        listener = new JUnitMusicBoxListener();
        JUnitCore.addTestRunListener(listener);
    }

    /**
     * Stops the plugin.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared first so that getDefault returns null once the plugin has stopped.
        plugin = null;
        JUnitCore.removeTestRunListener(listener);
        listener.close();
        super.stop(context);
    }

    /**
     * @return The single instance of this plugin.
     */
    public static JUnitMusicBoxPlugin getDefault() {
        return plugin;
    }
}
