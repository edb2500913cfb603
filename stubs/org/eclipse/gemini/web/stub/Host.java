// Example playing the hosting runtime: starts Felix with EventAdmin and the extender, sends the web events.
package org.eclipse.gemini.web.stub;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.eclipse.gemini.web.core.WebContainer;
import org.eclipse.gemini.web.extender.Activator;
import org.eclipse.gemini.web.tomcat.spi.ContainerProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Host {

	public final StubWebContainer container = new StubWebContainer();
	public final BundleContext context;
	private final Felix felix;

	public Host() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("felix.systembundle.activators", Arrays.asList(new org.apache.felix.eventadmin.impl.Activator(), new Activator()));
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		// The container registered here for both interfaces is StubWebContainer, which only keeps
		// started applications in an in-memory map keyed by context path, so no servlet engine
		// serves any application installed through this host.
		context.registerService(new String[] { ContainerProvider.class.getName(), WebContainer.class.getName() }, container, null);
	}

	public Map<String, Object> starting(Bundle bundle, String configFile) {
		Map<String, Object> properties = new HashMap<String, Object>();
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("TOMCAT_CONFIG_FILE", configFile);
		event.put("APPLICATION_BUNDLE", bundle);
		event.put("PROPERTIES", properties);
		event.put("BEAN_CLASSLOADER", Host.class.getClassLoader());
		event.put("RUNTIME_MODEL", bundle.getSymbolicName());
		send("STARTING", event);
		return properties;
	}

	public void stoped(Bundle bundle) {
		send("STOPED", Collections.<String, Object> singletonMap("source-bundle", bundle));
	}

	private void send(String topic, Map<String, Object> event) {
		context.getService(context.getServiceReference(EventAdmin.class)).sendEvent(new Event("com/alipay/plugin/event/web/" + topic, event));
	}

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(0);
	}

	public static void main(String[] args) throws Exception {
		Host host = new Host();
		Bundle[] bundles = new Bundle[args.length - 1];
		for (int i = 0; i < bundles.length; i++) {
			Bundle bundle = bundles[i] = host.context.installBundle("file:" + args[i + 1]);
			Map<String, Object> properties = host.starting(bundle, args[0]);
			System.out.println(bundle.getSymbolicName() + " STARTING: PROPERTIES " + properties + ", running " + host.container.running.keySet());
		}
		for (Bundle bundle : bundles) {
			host.stoped(bundle);
			System.out.println(bundle.getSymbolicName() + " STOPED: running " + host.container.running.keySet());
		}
		host.stop();
	}
}
