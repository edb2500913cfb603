// Stand-in for the servlet container that the hosting runtime provides.
package org.eclipse.gemini.web.stub;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.eclipse.gemini.web.core.WebApplication;
import org.eclipse.gemini.web.core.WebContainer;
import org.eclipse.gemini.web.tomcat.spi.ContainerProvider;
import org.osgi.framework.Bundle;
import org.springframework.mock.web.MockServletContext;

public class StubWebContainer implements ContainerProvider, WebContainer {

	public String config;
	public Map<String, WebApplication> running = new ConcurrentHashMap<String, WebApplication>();

	public void start(InputStream configFile) {
		config = configFile == null ? null : new Scanner(configFile, "UTF-8").useDelimiter("\\A").next();
	}

	public boolean isWebBundle(Bundle bundle) {
		return bundle.getHeaders().get("Web-ContextPath") != null;
	}

	public WebApplication createWebApplication(Bundle bundle) {
		final String path = bundle.getHeaders().get("Web-ContextPath");
		// Each application gets Spring's MockServletContext, so requests are never dispatched to
		// servlets, unlike in a real web container.
		final ServletContext servletContext = new MockServletContext();
		return new WebApplication() {

			public ServletContext getServletContext() {
				return servletContext;
			}

			public void start() {
				if (running.putIfAbsent(path, this) != null) {
					throw new IllegalStateException(path + " runs already");
				}
			}

			public void stop() {
				running.remove(path, this);
			}
		};
	}
}
