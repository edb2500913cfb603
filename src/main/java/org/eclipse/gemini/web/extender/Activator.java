/*
 * Hooks the extender into EventAdmin, so that web events reach a WebContainerBundleHandler built
 * on this bundle's context.
 */
package org.eclipse.gemini.web.extender;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator {

	public void start(BundleContext context) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(EventConstants.EVENT_TOPIC, "com/alipay/plugin/event/web/*");
		context.registerService(EventHandler.class, new WebContainerBundleHandler(context), properties);
	}

	public void stop(BundleContext context) {
	}
}
