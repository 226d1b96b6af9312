/*
 * Stands in for the Gnutella core: the files of the shared folder, each with its SHA-1 URN and
 * tags, and the search over their names.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.SharingSettings;
import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class FileManager {

	private final List<FileDesc> files = new ArrayList<>();

	void load(ActivityCallback callback) {
		File dir = SharingSettings.SHARED_DIRECTORY.getFile();
		dir.mkdirs();
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list) {
			if (!f.isFile())
				continue;
			try {
				URN urn = UrnCache.instance().getUrn(f);
				CreationTimeCache.instance().addTime(urn);
				FileDesc fd;
				synchronized (this) {
					fd = new FileDesc(f, files.size(), urn, LimeXMLDocument.forFile(f));
					files.add(fd);
				}
				callback.handleFileManagerEvent(new FileManagerEvent(FileManagerEvent.ADD, fd));
			} catch (IOException e) {
				System.err.println("not shared: " + f + ": " + e);
			}
		}
	}

	synchronized List<FileDesc> getAll() {
		return new ArrayList<>(files);
	}

	synchronized FileDesc get(URN urn) {
		for (FileDesc fd : files)
			if (fd.getSHA1Urn().equals(urn))
				return fd;
		return null;
	}

	/**
	 * The files whose names hold every word of the query, or the file whose URN the query is.
	 */
	synchronized List<FileDesc> query(String text) {
		List<FileDesc> hits = new ArrayList<>();
		String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
		for (FileDesc fd : files) {
			String name = fd.getFile().getName().toLowerCase(Locale.ROOT);
			boolean all = words[0].length() > 0;
			for (String w : words)
				all &= name.contains(w);
			if (all || fd.getSHA1Urn().toString().equalsIgnoreCase(text.trim()))
				hits.add(fd);
		}
		return hits;
	}
}
