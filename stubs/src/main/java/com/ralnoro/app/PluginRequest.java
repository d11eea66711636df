/*
 * Stand-in for the versioned jar repository, which cannot be had: see the README.
 */
package com.ralnoro.app;

/**
 * One line of a picklist: a plugin name and the range of versions it accepts.
 */
public class PluginRequest {

	private final String name;
	private final VersionRange range;

	PluginRequest(String name, VersionRange range) {
		this.name = name;
		this.range = range;
	}

	public String getName() {
		return name;
	}

	public VersionRange getRange() {
		return range;
	}
}
