/*
 * Stands in for the Gnutella core: the hosts this instance knows, read from and written to the
 * host cache file (gnutella.net in the settings folder, one host:port a line).
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HostCatcher {

	private final File file = new File(CommonUtils.getUserSettingsDir(), "gnutella.net");
	private final Set<Endpoint> hosts = new LinkedHashSet<>();

	synchronized List<Endpoint> read() {
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (line.indexOf(':') > 0)
					hosts.add(new Endpoint(line));
		} catch (IOException | RuntimeException e) {
			// no host cache yet, or a line that is no host
		}
		return new ArrayList<>(hosts);
	}

	synchronized void add(Endpoint e) {
		hosts.add(e);
	}

	public synchronized void write() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Endpoint e : hosts)
			sb.append(e).append('\n');
		CommonUtils.writeText(file, sb.toString());
	}
}
