/*
 * Stand-in for the versioned jar repository, which cannot be had: see the README.
 */
package com.ralnoro.app;

import java.io.File;

/**
 * One plugin jar of the repository, named {@code <name>_<version>.jar}.
 */
public class Plugin {

	private final String name;
	private final String version;
	private final File jar;

	Plugin(String name, String version, File jar) {
		this.name = name;
		this.version = version;
		this.jar = jar;
	}

	String getName() {
		return name;
	}

	String getVersion() {
		return version;
	}

	File getJar() {
		return jar;
	}
}
