// A stand-in for Eclipse, the host that loads this plug-in: it sets up what Eclipse has running,
// starts the bundle as OSGi would, and hands one JUnit run to every registered test-run listener.
package stubs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jdt.internal.junit.JUnitCorePlugin;
import org.eclipse.jdt.internal.junit.model.TestCaseElement;
import org.eclipse.jdt.internal.junit.model.TestElement;
import org.eclipse.jdt.internal.junit.model.TestRunSession;
import org.eclipse.jdt.junit.TestRunListener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class EclipseJUnitRun {

    public static void main(String[] args) throws Exception {
        startEclipse();
        String jar = System.getProperty("java.class.path").split(File.pathSeparator)[0];
        String activator = new JarFile(jar).getManifest().getMainAttributes().getValue("Bundle-Activator");
        ((BundleActivator) Class.forName(activator).getConstructor().newInstance()).start(context());
        play(args);
        Thread.sleep(2000);
        System.exit(0);
    }

    public static void startEclipse() throws Exception {
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        new JUnitCorePlugin();
    }

    /** The plug-in's runtime asks the context only for its bundle, and there is none here. */
    public static BundleContext context() {
        // Every method of this proxy returns null, and one with a primitive result throws
        // NullPointerException, unlike an OSGi framework's context, which gives real bundles,
        // properties and services.
        return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
    }

    public static void play(String... tests) {
        ListenerList<TestRunListener> listeners = JUnitCorePlugin.getDefault().getNewTestRunListeners();
        TestRunSession session = new TestRunSession("JUnit run", null);
        listeners.forEach(listener -> listener.sessionStarted(session));
        for (int i = 0; i < tests.length; i++) {
            String[] test = tests[i].split("[#=]");  // class, method, result
            TestCaseElement element = new TestCaseElement(session.getTestRoot(), String.valueOf(i),
                    test[1] + "(" + test[0] + ")", null, false, null, null);
            listeners.forEach(listener -> listener.testCaseStarted(element));
            if (!test[2].equals("OK")) {
                session.registerTestFailureStatus(element, test[2].equals("ERROR")
                        ? TestElement.Status.ERROR : TestElement.Status.FAILURE, test[2], null, null);
            }
            session.registerTestEnded(element, true);
            listeners.forEach(listener -> listener.testCaseFinished(element));
            System.out.println(test[0] + " " + test[1] + " " + element.getTestResult(true));
        }
        listeners.forEach(listener -> listener.sessionFinished(session));
    }
}
