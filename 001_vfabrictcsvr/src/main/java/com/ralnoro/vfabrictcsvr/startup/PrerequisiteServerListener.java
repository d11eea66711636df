/*
 * Tomcat lifecycle listener that runs the StartWrapper prerequisite check once, on the before-init
 * event, and ignores all other events.
 */
package com.ralnoro.vfabrictcsvr.startup;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class PrerequisiteServerListener implements LifecycleListener{

	private static final Log   log         = LogFactory.getLog(PrerequisiteServerListener.class);

	@Override
	public void lifecycleEvent(LifecycleEvent event) {
		// Only run the prerequisite check before the server initializes
		if (!event.getType().equals(Lifecycle.BEFORE_INIT_EVENT))
			return;
		
		log.trace("PrerequisiteServerListener: initializing");

		// A new wrapper per event; nothing is kept between events.
		StartWrapper wrapper = new StartWrapper();
		wrapper.check();
	}

}
