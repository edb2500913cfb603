/*
 * One web application, reached through its servlet context and started or stopped as a whole.
 */
package org.eclipse.gemini.web.core;

import javax.servlet.ServletContext;

public interface WebApplication {

	ServletContext getServletContext();

	void start();

	void stop();
}
