/*
 * Stand-in for the versioned jar repository, which cannot be had: see the README.
 */
package com.ralnoro.app;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of plugin jars named {@code <name>_<version>.jar}. The default repository is the
 * folder named by the system property {@value #REPOSITORY_PROPERTY}.
 */
public class Repository {

	public static final String REPOSITORY_PROPERTY = "com.ralnoro.app.repository";

	private final List<Plugin> plugins = new ArrayList<Plugin>();

	Repository(File folder) throws RepositoryException {
		File[] jars = folder.listFiles();
		if (jars == null) {
			throw new RepositoryException("Cannot read repository " + folder, new PluginRequest[0]);
		}
		for (File jar : jars) {
			String fileName = jar.getName();
			int separator = fileName.lastIndexOf('_');
			if (fileName.endsWith(".jar") && separator > 0) {
				plugins.add(new Plugin(fileName.substring(0, separator),
						fileName.substring(separator + 1, fileName.length() - 4), jar));
			}
		}
	}

	public static Repository getDefaultRepository() throws RepositoryException {
		String folder = System.getProperty(REPOSITORY_PROPERTY);
		if (folder == null) {
			throw new RepositoryException("System property " + REPOSITORY_PROPERTY + " is not set",
					new PluginRequest[0]);
		}
		return new Repository(new File(folder));
	}

	/**
	 * Picks for each request the highest version in its range.
	 */
	public Plugin[] find(PickList picklist) throws RepositoryException {
		List<Plugin> found = new ArrayList<Plugin>();
		List<PluginRequest> unsatisfied = new ArrayList<PluginRequest>();
		for (PluginRequest request : picklist.getRequests()) {
			Plugin best = null;
			for (Plugin plugin : plugins) {
				if (plugin.getName().equals(request.getName()) && request.getRange().contains(plugin.getVersion())
						&& (best == null || VersionRange.compare(plugin.getVersion(), best.getVersion()) > 0)) {
					best = plugin;
				}
			}
			if (best == null) {
				unsatisfied.add(request);
			} else {
				found.add(best);
			}
		}
		if (!unsatisfied.isEmpty()) {
			throw new RepositoryException(unsatisfied.size() + " plugin request(s) cannot be satisfied",
					unsatisfied.toArray(new PluginRequest[unsatisfied.size()]));
		}
		return found.toArray(new Plugin[found.size()]);
	}

	public static URL[] getClasspath(Plugin[] plugins) throws RepositoryException {
		URL[] urls = new URL[plugins.length];
		for (int i = 0; i < plugins.length; i++) {
			try {
				urls[i] = plugins[i].getJar().toURI().toURL();
			} catch (MalformedURLException ex) {
				throw new RepositoryException(ex.getMessage(), new PluginRequest[0]);
			}
		}
		return urls;
	}
}
