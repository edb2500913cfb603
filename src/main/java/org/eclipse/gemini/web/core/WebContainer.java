/*
 * Tells web bundles apart from other bundles and builds a WebApplication from one.
 */
package org.eclipse.gemini.web.core;

import org.osgi.framework.Bundle;

public interface WebContainer {

	boolean isWebBundle(Bundle bundle);

	WebApplication createWebApplication(Bundle bundle);
}
