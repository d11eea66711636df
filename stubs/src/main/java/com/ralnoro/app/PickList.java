/*
 * Stand-in for the versioned jar repository, which cannot be had: see the README.
 */
package com.ralnoro.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A picklist file: one plugin a line, its name optionally followed by a version range; blank
 * lines and lines starting with '#' are skipped.
 */
public class PickList {

	private final List<PluginRequest> requests = new ArrayList<PluginRequest>();

	public PickList(File file) throws RepositoryException {
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath());
		} catch (IOException ex) {
			throw new RepositoryException("Cannot read picklist " + file + ": " + ex.getMessage(),
					new PluginRequest[0]);
		}
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s+", 2);
			requests.add(new PluginRequest(parts[0], new VersionRange(parts.length > 1 ? parts[1].trim() : "")));
		}
	}

	List<PluginRequest> getRequests() {
		return requests;
	}
}
