/*
 * Stands in for the Gnutella core: serves peers' requests for shared files, by URN, within the
 * upload slots of the settings. It remembers which peers took a whole file, as that file's
 * alternate locations, and the rate of the last upload, which query replies give as this host's
 * speed.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.SharingSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UploadManager {

	private final List<Uploader> uploads = new ArrayList<>();
	private final Map<URN, Set<Endpoint>> alternates = new HashMap<>();
	/** Of the last upload, in KB/s; below 0 while none has been measured. */
	private float lastRate = -1;

	public synchronized List getActiveUploads() {
		return new ArrayList<>(uploads);
	}

	synchronized int freeSlots() {
		return SharingSettings.UPLOAD_SLOTS.getInt() - uploads.size();
	}

	/** In kbit/s: the last upload's rate, or else the upload limit. */
	synchronized int getSpeed() {
		return Math.round(isSpeedMeasured() ? lastRate * 8 : SharingSettings.UPLOAD_SPEED.getInt() * 8);
	}

	synchronized boolean isSpeedMeasured() {
		return lastRate >= 0;
	}

	synchronized Set<Endpoint> getAlternates(URN urn) {
		return new LinkedHashSet<>(alternates.getOrDefault(urn, new LinkedHashSet<>()));
	}

	/** request: "GET /uri-res/N2R?urn:sha1:... HTTP/1.1"; its headers follow in in. */
	void serve(Socket s, InputStream in, String request) throws IOException {
		Map<String, String> headers = ManagedConnection.readHeaders(in);
		OutputStream out = s.getOutputStream();
		String[] parts = request.split(" ");
		FileDesc fd = null;
		if (parts.length > 1 && parts[1].startsWith("/uri-res/N2R?"))
			fd = RouterService.getFileManager().get(URN.createSHA1Urn(parts[1].substring(13)));
		if (fd == null) {
			out.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Uploader up = new Uploader(s.getInetAddress().getHostAddress(), fd, headers);
		synchronized (this) {
			if (freeSlots() <= 0) {
				out.write("HTTP/1.1 503 Busy\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			uploads.add(up);
		}
		ActivityCallback callback = RouterService.getCallback();
		callback.addUpload(up);
		up.upload(out);
		boolean last;
		synchronized (this) {
			uploads.remove(up);
			last = uploads.isEmpty();
			if (up.getState() == Uploader.COMPLETE) {
				lastRate = up.getAverageBandwidth();
				if (up.getGnutellaPort() > 0)
					alternates.computeIfAbsent(fd.getSHA1Urn(), k -> new LinkedHashSet<>()).add(new Endpoint(up.getHost(), up.getGnutellaPort()));
			}
		}
		callback.removeUpload(up);
		if (last)
			callback.uploadsComplete();
	}
}
