/*
 * Runs WebContainerBundleHandler in a real Felix framework through Host, which sends STARTING and
 * STOPED events. Each test then checks StubWebContainer for the config text it received and the
 * context paths that are running, and checks the error text put into the properties map of each
 * STARTING event. tearDown stops host, so every test must assign host before anything can fail.
 */
package org.eclipse.gemini.web.extender;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.eclipse.gemini.web.stub.Host;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;

public class WebContainerBundleHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Host host;

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/**
	 * When web is set, the manifest gains Web-ContextPath /name, and the stub container keys
	 * running by that header, so jar("web", true) runs at /web.
	 */
	private InputStream jar(String name, boolean web) throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + (web ? "\nWeb-ContextPath: /" + name + "\n" : "\n");
		new JarOutputStream(jar, new Manifest(new ByteArrayInputStream(manifest.getBytes()))).close();
		return new ByteArrayInputStream(jar.toByteArray());
	}

	private Bundle install(String name, boolean web) throws Exception {
		return host.context.installBundle(name, jar(name, web));
	}

	private String file(String text) throws Exception {
		return Files.write(folder.newFile().toPath(), text.getBytes()).toString();
	}

	@Test
	public void startingStartsContainerOnceAndEachWebBundle() throws Exception {
		host = new Host();
		Bundle web = install("web", true);
		// Expects the container config to be this file's exact text, and every event value to be
		// copied onto the servlet context under the same key.
		Map<String, Object> properties = host.starting(web, file("<Server/>"));
		assertEquals("<Server/>", host.container.config);
		ServletContext servletContext = host.container.running.get("/web").getServletContext();
		assertSame(web, servletContext.getAttribute("APPLICATION_BUNDLE"));
		assertSame(properties, servletContext.getAttribute("PROPERTIES"));
		assertSame(Host.class.getClassLoader(), servletContext.getAttribute("BEAN_CLASSLOADER"));
		assertEquals("web", servletContext.getAttribute("RUNTIME_MODEL"));
		// A non-web bundle with a different config must neither restart the container nor add
		// anything to running.
		host.starting(install("plain", false), file("<Other/>"));
		assertEquals("<Server/>", host.container.config);
		assertEquals(1, host.container.running.size());
	}

	@Test
	public void stopedStopsAndUntracksTheApplication() throws Exception {
		host = new Host();
		Bundle web = install("web", true);
		// A STOPED event for a bundle that was never started, sent straight to a fresh handler,
		// must not throw.
		new WebContainerBundleHandler(host.context).handleEvent(new Event("com/alipay/plugin/event/web/STOPED", Collections.singletonMap("source-bundle", web)));
		host.starting(web, "none.xml");
		assertNull(host.container.config);
		host.stoped(web);
		host.starting(web, "none.xml");
		assertEquals(1, host.container.running.size());
		// The update keeps the same Bundle object and the /web path but renames the bundle web2,
		// and the STOPED after the next STARTING must still leave nothing running.
		web.update(jar("web2", true));
		host.starting(web, "none.xml");
		host.stoped(web);
		assertTrue(host.container.running.isEmpty());
	}

	@Test
	public void multipleReadsConfigBesideWorkDir() throws Exception {
		// In multiple mode the config is expected from tomcat/tomcat-config.xml beside the work
		// dir, so <root>/work gives <root>/tomcat, and the event's <Event/> file is ignored.
		System.setProperty("deploy_category", "multiple");
		System.setProperty("cloudengine.work.dir", folder.getRoot() + "/work");
		try {
			host = new Host();
			Files.write(new File(folder.newFolder("tomcat"), "tomcat-config.xml").toPath(), "<Server/>".getBytes());
			host.starting(install("web", true), file("<Event/>"));
			assertEquals("<Server/>", host.container.config);
		} finally {
			System.clearProperty("deploy_category");
			System.clearProperty("cloudengine.work.dir");
		}
	}

	@Test
	public void failuresLeaveWebStartError() throws Exception {
		host = new Host();
		Bundle web = install("web", true);
		// An empty file makes the stub's Scanner.next() throw, which is reported as the container
		// error.
		assertEquals("Start Tomcat container got an error!", host.starting(web, file("")).get("WEB_START_ERROR"));
		assertNull(host.starting(web, file("<Server/>")).get("WEB_START_ERROR"));
		// /web still runs from the previous call, so the stub's start throws
		// IllegalStateException, which is reported as the application error.
		assertEquals("Start WebApplication got an Exception!", host.starting(web, "none.xml").get("WEB_START_ERROR"));
	}
}
