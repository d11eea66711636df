/*
 * A web-app class loader that extends the normal start with jars chosen from a repository. It
 * reads a picklist file under the context's doc base, resolves it to plugins through the default
 * repository, and appends each plugin jar's URL to its search path. Wildcard include and exclude
 * files next to the picklist, plus default excludes from loader.properties, decide which jars are
 * added. getDocBase finds the directory, getFilter and getDefaultExcludeFilter build the filters,
 * and start ties them together. Missing jars, bad URIs and unresolved plugins are logged and do
 * not fail the start.
 */
package com.ralnoro.vfabrictcsvr.loader;

import com.ralnoro.app.PickList;
import com.ralnoro.app.Plugin;
import com.ralnoro.app.PluginRequest;
import com.ralnoro.app.Repository;
import com.ralnoro.app.RepositoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappClassLoaderBase;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

public class VersionedJarRepositoryLoader extends WebappClassLoaderBase {

	/**
	 * The path is relative to the doc base; the filter files add a suffix, e.g.
	 * "/WEB-INF/picklist.includes".
	 */
	private static final String PICKLIST = "/WEB-INF/picklist";
	private static final String INCLUDE_PATTERNS = PICKLIST + ".includes";
	private static final String EXCLUDE_PATTERNS = PICKLIST + ".excludes";
	
	private Logger logger = Logger.getLogger(VersionedJarRepositoryLoader.class);
	
	public VersionedJarRepositoryLoader() {
		super();
	}

	public VersionedJarRepositoryLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	public VersionedJarRepositoryLoader copyWithoutTransformers() {
	    VersionedJarRepositoryLoader result =
	        new VersionedJarRepositoryLoader(getParent());
	    super.copyStateWithoutTransformers(result);
	    try {
	        result.start();
	    } catch (LifecycleException exp) {
	        throw new IllegalStateException(exp);
	    }
	    return result;
	}

	@Override
	protected Object getClassLoadingLock(String className) {
	    return this;
	}
	
	/**
	 * Each line of the file, blank lines included, becomes one wildcard pattern. Null is returned
	 * for a missing or empty file, which start treats as no filter. A read error becomes an
	 * IllegalStateException carrying only its message.
	 */
	private WildcardFileFilter getFilter(String docBase, String path) {
		List<String> list = new ArrayList<String>();
		File file = new File(docBase + path);
		if (file.exists()) {
			BufferedReader reader = null;
			logger.info("Reading patterns from " + file);
			try {
				reader = new BufferedReader(new FileReader(file));
				String line = null;
				while ((line = reader.readLine()) != null) {
					list.add(line);
				}
			} catch (Exception ex) {
				throw new IllegalStateException(ex.getMessage());
			} finally {
				try { if (reader != null) reader.close(); } catch (Exception ex) {}
			}
		}
		if (list.size() > 0) {
			return new WildcardFileFilter(list.toArray(new String[list.size()]));
		} else {
			return null;
		}
	}

	/**
	 * loader.properties is looked up relative to this class's package; null is returned when it
	 * has no "excludes" key.
	 */
	private WildcardFileFilter getDefaultExcludeFilter() {

		WildcardFileFilter filter = null;
		Properties props = new Properties();
		InputStream in = this.getClass().getResourceAsStream("loader.properties");
        try {
            props.load(in);
            String excludesProperty = props.getProperty("excludes");
            if (excludesProperty != null) {
            	// Example: "a*.jar,b*.jar" gives two patterns; the parts are not trimmed.
            	String[] patterns = excludesProperty.split(",");
            	filter = new WildcardFileFilter(patterns);
            	if (logger.isDebugEnabled())
            		logger.debug("Added " + patterns.length + " default exclude patterns");
            }
        } catch (IOException ex) {
        	throw new IllegalStateException(ex.getMessage());
        } finally {
        	if (in != null) try { in.close(); } catch (IOException ex) {}
        }
        return filter;
	}
	
	/**
	 * An absolute doc base is kept. A relative one starting with "../" or "..\" is joined to the
	 * CATALINA_BASE environment variable, and any other relative one is resolved against the
	 * host's app base.
	 */
	private String getDocBase(StandardContext context) {
        String docBase = null;
        logger.info("Context is " + context);
        docBase = context.getDocBase();
        if (docBase.startsWith("../") || docBase.startsWith("..\\")) {
        	String ctnBase = System.getenv("CATALINA_BASE");
        	// Example: "../webapps/app" with CATALINA_BASE "/srv/tc" gives "/srv/tc/webapps/app";
        	// the ".." is replaced, not resolved as a parent.
        	docBase = ctnBase + docBase.substring(2);
        } else if (!new File(docBase).isAbsolute()) {
        	docBase = new File(((Host)context.getParent()).getAppBaseFile(), docBase).getPath();
        }
        return docBase;
	}
	
	@Override
	public void start() throws LifecycleException {

		// The base start runs first, so resources and the context are set up before they are read
		// here.
		super.start();
		StandardContext context = null;
		// Without a StandardRoot backed by a StandardContext, no picklist is read and the loader
		// acts like its base class.
		if (resources instanceof StandardRoot) {
			if (resources.getContext() instanceof StandardContext) {
				context = (StandardContext)resources.getContext();
			}
		}

		if (context != null) {

			String docBase = getDocBase(context);
	        WildcardFileFilter includeFilter = getFilter(docBase, INCLUDE_PATTERNS);
	        WildcardFileFilter excludeFilter = getFilter(docBase, EXCLUDE_PATTERNS);
	        // add file patterns which should not be considered part of classpath
	        WildcardFileFilter defaultExcludeFilter = getDefaultExcludeFilter();
	        File file = new File(docBase + PICKLIST);
			logger.info("Checking for picklist " + file);
			if (file.exists()) {
	        	try {
	        		logger.info("Accessing VJR with " + file);
	        		PickList picklist = new PickList(file);
	        		Repository repo = Repository.getDefaultRepository();
	        		// An unresolvable picklist is meant to raise RepositoryException, which is
	        		// handled below.
	        		Plugin[] plugins = repo.find(picklist);
	        		URL[] urls = Repository.getClasspath(plugins);
	        		for (int i=0; i<urls.length; i++) {
	        			URI uri;
	        			try {
	        				uri = urls[i].toURI();
	        			} catch (URISyntaxException ex) {
	        				// only this jar is skipped; the others are still added
	        				logger.error(ex.getMessage());
	        				continue;
	        			}
	        			File jar = new File(uri);
	        			// A classpath entry whose file is absent is skipped, with a log line at
	        			// debug level only.
	        			if (!jar.exists()) {
	    	        		if (logger.isDebugEnabled()) {
	    	        			logger.debug("File not found, ignoring: " + uri.toString());
	    	        		}
	        			} else {
		        			// Include wins: a jar matching the include patterns is added even if
		        			// an exclude also matches; otherwise a match in either exclude filter
		        			// skips it, and a jar matching nothing is added. Example: include
		        			// "*-api*.jar", exclude "*.jar" adds foo-api.jar and skips foo.jar.
		        			if (includeFilter != null && includeFilter.accept(jar)) {
		        				if (logger.isDebugEnabled()) {
		        					logger.debug("Including jar " + jar);
		        				}
		        			} else if ((excludeFilter != null && excludeFilter.accept(jar))
		        					|| (defaultExcludeFilter != null && defaultExcludeFilter.accept(jar))) {
	    	        			if (logger.isDebugEnabled()) {
	    	        				logger.debug("Excluding jar " + jar);
	    	        			}
		        				continue;		        				
		        			}
		        			try {
		        				addURL(uri.toURL());
		        			} catch (MalformedURLException ex) {
		        				logger.error(ex.getMessage());
		        			}
		        			if (logger.isDebugEnabled()) {
		        				logger.debug("Added URI " + uri.toString());
		        			}
	        			}
	        		}
	        	} catch (RepositoryException ex) {
					logger.error(ex.getMessage());
					// Each unsatisfied request is logged with its name and version range, and
					// start still returns normally.
					for (PluginRequest request : ex.getUnsatisfiedRequests()) {
						logger.error("Unsatisfied plugin " + request.getName() + ", version " + request.getRange().toVersionString());
					}
	        	}
	        }
		}
	}
}
