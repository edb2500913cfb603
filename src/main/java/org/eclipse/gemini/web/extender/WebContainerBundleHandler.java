/*
 * Handles two event topics for web bundles. A starting event first boots the Tomcat container
 * provider and looks up the WebContainer, done once under a lock. It then builds, configures and
 * starts a web application for the event's bundle and records it by bundle id. A stopped event
 * stops and forgets that tracked application. Startup must run before shutdown can act, because
 * shutdown does nothing while the container field is still null.
 */
package org.eclipse.gemini.web.extender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.gemini.web.core.WebApplication;
import org.eclipse.gemini.web.core.WebContainer;
import org.eclipse.gemini.web.tomcat.spi.ContainerProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebContainerBundleHandler implements EventHandler {
	
	private final Logger LOGGER = LoggerFactory.getLogger(WebContainerBundleHandler.class);
	
	private static final String TOPIC_PLUGIN_EVENT_WEB_STARTING = "com/alipay/plugin/event/web/STARTING";
	private static final String TOPIC_PLUGIN_EVENT_WEB_STOPED = "com/alipay/plugin/event/web/STOPED";
	private static final String MULTIPLE_TOMCAT_CONFIG_FILE = "/tomcat/tomcat-config.xml";
	private static final String TOMCAT_CONFIG_FILE = "TOMCAT_CONFIG_FILE";
	private static final String APPLICATION_BUNDLE = "APPLICATION_BUNDLE";
	private static final String PROPERTIES = "PROPERTIES";
	private static final String BEAN_CLASSLOADER = "BEAN_CLASSLOADER";
	@Deprecated
	private static final String RUNTIME_MODEL = "RUNTIME_MODEL";
	private static final String DEPLOY_CATEGORY = "deploy_category";
	private static final String DEPLOY_CATEGORY_MULTIPLE = "multiple";
	private static final String WEB_START_ERROR = "WEB_START_ERROR";

	private WebContainer container;
	private BundleContext context;
	private Object monitor = new Object();
	/**
	 * Guarded by monitor. It becomes true only after doStartContainer returns, so if a container
	 * start throws, the next starting event tries again.
	 */
	private volatile boolean isInit = false;
	/**
	 * Maps bundle id to its started web application, so a stop event can find the instance that a
	 * start event created.
	 */
	private ConcurrentMap<Long, WebApplication> webBundleTracker = new ConcurrentHashMap<Long, WebApplication>();

	public WebContainerBundleHandler(BundleContext context) {
		this.context = context;
	}
	
	/**
	 * Start Tomcat container and WebContainer, make it works and can be handle
	 * 
	 * @param event
	 */
	private void doStartContainer(Event event) {
		// In multiple-deploy mode this path is replaced by the parent of the work directory plus
		// the fixed suffix. For example, a work dir of /a/b/work gives
		// /a/b/tomcat/tomcat-config.xml.
		String tomcatConfig = event.getProperty(TOMCAT_CONFIG_FILE).toString();
		String category = context.getProperty(DEPLOY_CATEGORY);
		Map<String, Object> properties = (Map<String, Object>) event.getProperty(PROPERTIES);
		if (DEPLOY_CATEGORY_MULTIPLE.equals(category)) {
			String workdir = context.getProperty("cloudengine.work.dir");
			File workPath = new File(workdir);
			tomcatConfig = workPath.getParent() + MULTIPLE_TOMCAT_CONFIG_FILE;
		}
		System.out.println("tomcat config location >>>> " + tomcatConfig);
		File file = new File(tomcatConfig);
		InputStream configFile = null;
		// If the file does not exist, configFile stays null and the provider is started with null.
		if (file.exists()) {
			try {
				configFile = new FileInputStream(file);
			} catch (FileNotFoundException ignore) {
			}
		}
		// start Tomcat
		try {
			ServiceReference<ContainerProvider> containerProvider = context.getServiceReference(ContainerProvider.class);
			context.getService(containerProvider).start(configFile);
		} catch (Exception e) {
			LOGGER.error("Start Tomcat container got an error!", e);
			// Writes the error into the event's own properties map so the event sender can read it
			// after the call, then rethrows the failure wrapped.
			properties.put(WEB_START_ERROR, "Start Tomcat container got an error!");
			throw new RuntimeException(e);
		}

		// get WebContainer
		ServiceReference<WebContainer> reference = context.getServiceReference(WebContainer.class);
		// Assigned only after the Tomcat start succeeds; doWebBundleStartup relies on this field
		// being set.
		container = context.getService(reference);
	}

	public void handleEvent(Event event) {
		if (TOPIC_PLUGIN_EVENT_WEB_STARTING.equals(event.getTopic())) {
			// The check and the start share one lock, so concurrent starting events boot the
			// container just once.
			synchronized (monitor) {
				if (!isInit) {
					doStartContainer(event);
					isInit = true;
				}
			}
			// Runs outside the lock for every starting event, including the one that booted the
			// container.
			doWebBundleStartup(event);
		} else if (TOPIC_PLUGIN_EVENT_WEB_STOPED.equals(event.getTopic())) {
			doWebBundleShutdown(event);
		}
	}

	/**
	 * Start a web bundle: create a web application based on bundle and save in
	 * WebContainer, and add it to web bundle tracker
	 *
	 * @param event
	 */
	private void doWebBundleStartup(Event event) {
		Bundle aceBundle = (Bundle) event.getProperty(APPLICATION_BUNDLE);
		Object runtimeModel = event.getProperty(RUNTIME_MODEL);
		Map<String, Object> properties = (Map<String, Object>) event.getProperty(PROPERTIES);
		ClassLoader beanClassLoader = (ClassLoader) event.getProperty(BEAN_CLASSLOADER);
		// Bundles the container does not recognise as web bundles are ignored without error.
		if (container.isWebBundle(aceBundle)) {
			try {
				WebApplication webApplication = container.createWebApplication(aceBundle);
				// The attributes are set before start, so the application can already read them
				// while it starts.
				webApplication.getServletContext().setAttribute(RUNTIME_MODEL, runtimeModel);
				webApplication.getServletContext().setAttribute(APPLICATION_BUNDLE, aceBundle);
				webApplication.getServletContext().setAttribute(PROPERTIES, properties);
				webApplication.getServletContext().setAttribute(BEAN_CLASSLOADER, beanClassLoader);
				webApplication.start();
				// If an application is already tracked for this bundle id, the earlier one stays
				// in the map and the new one is stopped.
				if (webBundleTracker.putIfAbsent(aceBundle.getBundleId(), webApplication) != null) {
					webApplication.stop();
				}
			} catch (Exception e) {
				properties.put(WEB_START_ERROR, "Start WebApplication got an Exception!");
				LOGGER.error("Start WebApplication got an Exception!", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Stop a web bundle: destroy web application in WebContainer and remove web
	 * application from web bundle tracker
	 * 
	 * @param event
	 */
	private void doWebBundleShutdown(Event event) {
		// The bundle is read from the "source-bundle" property here, while startup reads it from
		// APPLICATION_BUNDLE.
		Bundle bundle = (Bundle) event.getProperty("source-bundle");
		// A stop event that arrives before any successful container start is ignored.
		if (container != null && container.isWebBundle(bundle)) {
			WebApplication webApplication = webBundleTracker.get(bundle.getBundleId());
			if (webApplication != null) {
				webApplication.stop();
				// The entry is removed only after the application has been stopped.
				webBundleTracker.remove(bundle.getBundleId());
			}
		}
	}
}
