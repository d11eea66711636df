/*
 * Stand-in for the versioned jar repository, which cannot be had: see the README.
 */
package com.ralnoro.app;

/**
 * A picklist or repository that cannot be read, or requests that no plugin satisfies.
 */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final PluginRequest[] unsatisfiedRequests;

	public RepositoryException(String message, PluginRequest[] unsatisfiedRequests) {
		super(message);
		this.unsatisfiedRequests = unsatisfiedRequests;
	}

	public PluginRequest[] getUnsatisfiedRequests() {
		return unsatisfiedRequests;
	}
}
