/*
 * A Tomcat webapp class loader that, when started, adds jars named by a picklist file under the
 * webapp's WEB-INF. start first resolves the webapp's docBase and then builds up to three wildcard
 * filters: an include list, an exclude list, and default excludes from loader.properties. It asks
 * the default Repository to resolve the picklist into plugins and their classpath URLs, and adds
 * each jar that exists and is not filtered out. A jar matched by the include filter is always
 * added, even when an exclude pattern also matches it.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionedJarRepositoryLoader extends WebappClassLoaderBase {

	/**
	 * Paths appended to the resolved docBase. The two pattern files hold one wildcard pattern per
	 * line.
	 */
	private static final String PICKLIST = "/WEB-INF/picklist";
	private static final String INCLUDE_PATTERNS = "/WEB-INF/picklist.includes";
	private static final String EXCLUDE_PATTERNS = "/WEB-INF/picklist.excludes";

    private Logger logger = LogManager.getLogger(VersionedJarRepositoryLoader.class);

    /**
     * Construct a new ClassLoader with no defined repositories and no
     * parent ClassLoader.
     */
    public VersionedJarRepositoryLoader() {

        super();

    }


    /**
     * Construct a new ClassLoader with no defined repositories and the
     * given parent ClassLoader.
     */
    public VersionedJarRepositoryLoader(ClassLoader parent) {

        super(parent);

    }

    /**
     * The copy gets the same parent and the copied base state, then is started, so its own start
     * adds the picklist jars again; a LifecycleException is rethrown unchecked.
     */
    @Override
    public VersionedJarRepositoryLoader copyWithoutTransformers() {

    	VersionedJarRepositoryLoader result =
            new VersionedJarRepositoryLoader(getParent());

        super.copyStateWithoutTransformers(result);

        try {
            result.start();
        } catch (LifecycleException e) {
            throw new IllegalStateException(e);
        }

        return result;

    }


    /**
     * Use this loader itself as the class loading lock.
     */
    @Override
    protected Object getClassLoadingLock(String className) {
        // Returning this for every class name makes all class loading through this loader share
        // one lock.
        return this;
    }

    /**
     * Every line, blank ones included, becomes a pattern. A missing or empty file gives null,
     * which start reads as "no filter". A read error becomes an IllegalStateException that aborts
     * start.
     */
    private WildcardFileFilter getFilter (String docBase, String path) {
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
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ex) {

                }
    		}
    	}
    	if (list.size() > 0) {
    		return new WildcardFileFilter(list.toArray(new String[list.size()]));
    	}
    	return null;
    }

    /**
     * Reads loader.properties next to this class. An "excludes" value of "a*.jar,b*.jar" gives two
     * patterns, and since nothing is trimmed, a space after a comma stays in the pattern. The
     * method returns null when the property is absent.
     */
    private WildcardFileFilter getDefaultExcludeFilter () {
    	WildcardFileFilter filter = null;

    	Properties props = new Properties();
    	InputStream in = this.getClass().getResourceAsStream("loader.properties");
    	try {
    		props.load(in);
    		String excludesProperty = props.getProperty("excludes");
    		if (excludesProperty != null) {
    			String[] patterns = excludesProperty.split(",");
    			filter = new WildcardFileFilter(patterns);
    			if (logger.isDebugEnabled()) {
    				logger.debug("Added " + patterns.length + " default exclude patterns");
    			}
    		}
    	} catch (IOException ex) {
    		throw new IllegalStateException(ex.getMessage());
    	} finally {
    		if (in != null) {
    			try {
              in.close();
          } catch (IOException e) {
          }
    		}
      }

    	return filter;
    }

    private String getDocBase (StandardContext context) {
    	String docBase = null;
    	 logger.info("Context is " + context);
       // Resolve the webapp's docbase
       docBase = context.getDocBase();
       // Example: "../webapps/app" with CATALINA_BASE "/opt/tc" gives "/opt/tc/webapps/app",
       // because substring(2) keeps the leading separator.
       if (docBase.startsWith("../") || docBase.startsWith("..\\")) {
      	 // use $CATALINA_BASE in that case
      	 String ctnBase = System.getenv("CATALINA_BASE");
      	 docBase = ctnBase + docBase.substring(2);
       } else if (!new File(docBase).isAbsolute()) {
      	 // any other relative docbase is relative to the Host's appBase
      	 docBase = new File(((Host)context.getParent()).getAppBaseFile(), docBase).getPath();
       }
       return docBase;
    }

    @Override
    public void start() throws LifecycleException {

        // The base loader must be started first; the jars found below are added only after it.
        super.start();

        // If a picklist exists under the webapp and the resources contain a
        // docbase (there is a context) pull the picklist from the webapp
        // docbase and use it to add jars to the classloader.
        if (resources instanceof StandardRoot &&
            resources.getContext() instanceof StandardContext) {
        	// Picklist handling runs only when the resources are a StandardRoot whose context is a
        	// StandardContext, since only a StandardContext has the docBase needed to find the
        	// files.
        	StandardContext context = (StandardContext)resources.getContext();

          String docBase = getDocBase(context);

          // Process include list if there is one
          WildcardFileFilter includeFilter = getFilter(docBase, INCLUDE_PATTERNS);

          // Process exclude list if there is one
          WildcardFileFilter excludeFilter = getFilter(docBase, EXCLUDE_PATTERNS);

          // Add default excludes from loader.properties
          WildcardFileFilter defaultExcludeFilter = getDefaultExcludeFilter();

          // With no picklist file, no jars are added and the loader works like its base class.
          File file = new File(docBase + PICKLIST);
          logger.info("Checking for picklist " + file);
          if (file.exists()) {
              try {
            	  logger.info("Accessing VJR with " + file);
            	  PickList picklist = new PickList(file);
                  Repository repo = Repository.getDefaultRepository();
                  Plugin plugins[] = repo.find(picklist);
                  URL[] urls = Repository.getClasspath(plugins);
                  for (int i = 0; i < urls.length; i++) {
                      URI uri;
                      try {
                          uri = urls[i].toURI();
                      } catch (URISyntaxException e) {
                          // only this jar is skipped; the others are still added
                          logger.error(e.getMessage());
                          continue;
                      }
                      File jar = new File(uri);
                      // A classpath entry whose file is missing is skipped and logged only at
                      // debug level.
                      if (jar.exists() == false) {
                    	  if (logger.isDebugEnabled()) {
                    		  logger.debug("File not found, ignoring: " + uri.toString());
                    	  }
                      } else {
	                      // Example: with include "*-api*.jar" and default exclude "*.jar",
	                      // foo-api.jar is added and bar.jar is skipped; a jar that matches no
	                      // filter is added.
	                      if (includeFilter != null && includeFilter.accept(jar)) {
	                    	  if (logger.isDebugEnabled()) {
	                    		  logger.debug("Including jar " + jar);
	                    	  }
	                      } else if ((excludeFilter != null && excludeFilter.accept(jar)) ||
	                    		  (defaultExcludeFilter != null && defaultExcludeFilter.accept(jar))) {
	                    	  if (logger.isDebugEnabled()) {
	                    		  logger.debug("Excluding jar " + jar);
	                    	  }
	                    	  continue;
	                      }
                      	  try {
                      		  // If converting to a URL fails, only this jar is left out and the
                      		  // loop goes on.
                      		  addURL(uri.toURL());
                      	  } catch (MalformedURLException e) {
                      		  logger.error(e.getMessage());
                      	  }
						  if (logger.isDebugEnabled()) {
							  logger.debug("Added URI " + uri.toString());
						  }
                      }
                  }
              } catch (RepositoryException er) {
            	  // A RepositoryException from the lookup ends all further adding; jars already
            	  // added stay, and each unsatisfied plugin request is logged with its version
            	  // range.
            	  logger.error(er.getMessage());
            	  PluginRequest unsats[] = er.getUnsatisfiedRequests();
            	  for (PluginRequest unsat: unsats) {
            		  logger.error("Unsatisfied plugin " +
            				  unsat.getName() + ", version " + unsat.getRange().toVersionString());
            	  }
              }
        }
      }
    }

}
