/*
 * Stands in for the Gnutella core: the downloads, active and waiting. writeSnapshot saves the
 * unfinished ones to downloads.dat in the settings folder (URN, size, name and sources, tab
 * separated, one a line), and start resumes them.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadManager {

	private final File snapshot = new File(CommonUtils.getUserSettingsDir(), "downloads.dat");
	private final List<ManagedDownloader> downloads = new ArrayList<>();

	public synchronized List getActiveDownloads() {
		return list(false);
	}

	public synchronized List getWaitingDownloads() {
		return list(true);
	}

	private List<ManagedDownloader> list(boolean waiting) {
		List<ManagedDownloader> l = new ArrayList<>();
		for (ManagedDownloader d : downloads)
			if ((d.getState() == ManagedDownloader.WAITING_FOR_RESULTS) == waiting)
				l.add(d);
		return l;
	}

	synchronized void download(String name, long size, URN urn, Collection<Endpoint> sources) {
		ManagedDownloader d = new ManagedDownloader(name, size, urn, sources);
		downloads.add(d);
		RouterService.getCallback().addDownload(d);
		RouterService.background(d);
	}

	/** Called by a download once it has completed, turned out corrupt or been stopped. */
	public synchronized void remove(ManagedDownloader d) {
		downloads.remove(d);
		RouterService.getCallback().removeDownload(d);
		if (downloads.isEmpty())
			RouterService.getCallback().downloadsComplete();
	}

	public synchronized void writeSnapshot() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (ManagedDownloader d : downloads) {
			sb.append(d.getSHA1Urn()).append('\t').append(d.getContentLength()).append('\t')
				.append(d.getFileName().replace('\t', ' ')).append('\t');
			for (java.util.Iterator i = d.getHosts(); i.hasNext(); )
				sb.append(i.next()).append(',');
			sb.append('\n');
		}
		CommonUtils.writeText(snapshot, sb.toString());
	}

	void readSnapshot() {
		try {
			for (String line : Files.readAllLines(snapshot.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t", -1);
				Set<Endpoint> sources = new HashSet<>();
				for (String s : f[3].split(","))
					if (s.length() > 0)
						sources.add(new Endpoint(s));
				download(f[2], Long.parseLong(f[1]), URN.createSHA1Urn(f[0]), sources);
			}
		} catch (IOException | RuntimeException e) {
			// no snapshot, or a line that is no download
		}
	}
}
