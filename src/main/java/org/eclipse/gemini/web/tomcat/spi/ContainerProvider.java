/*
 * Entry point for starting a container, with its configuration passed in as a stream.
 */
package org.eclipse.gemini.web.tomcat.spi;

import java.io.InputStream;

public interface ContainerProvider {

	void start(InputStream configFile) throws Exception;
}
