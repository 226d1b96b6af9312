/*
 * Stands in for the Gnutella core: one upload of a shared file to a peer that asked for it,
 * kept under the upload speed limit of the settings.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.SharingSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Uploader extends BandwidthTracker {

	public static final int CONNECTING = 0;
	public static final int UPLOADING = 1;
	public static final int COMPLETE = 2;
	public static final int INTERRUPTED = 3;

	private final String host;
	private final FileDesc fd;
	private final Map<String, String> headers;
	private volatile int state = CONNECTING;

	Uploader(String host, FileDesc fd, Map<String, String> headers) {
		this.host = host;
		this.fd = fd;
		this.headers = headers;
	}

	/** Sends the whole file; the program hears of each change of state. */
	void upload(OutputStream out) {
		ActivityCallback callback = RouterService.getCallback();
		startTransfer();
		state = UPLOADING;
		callback.uploaderStateChanged(this);
		long limit = SharingSettings.UPLOAD_SPEED.getInt() * 1024L;
		long start = System.currentTimeMillis();
		byte[] buf = new byte[8192];
		try (InputStream in = new FileInputStream(fd.getFile())) {
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + getFileSize() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				amount += n;
				long ahead = limit > 0 ? amount * 1000 / limit - (System.currentTimeMillis() - start) : 0;
				if (ahead > 0)
					Thread.sleep(ahead);
			}
			out.flush();
			state = COMPLETE;
		} catch (IOException | InterruptedException e) {
			state = INTERRUPTED;
		}
		callback.uploaderStateChanged(this);
	}

	public String getHost() {
		return host;
	}

	public int getIndex() {
		return fd.getIndex();
	}

	public String getFileName() {
		return fd.getFile().getName();
	}

	public FileDesc getFileDesc() {
		return fd;
	}

	public String getUserAgent() {
		return headers.get("user-agent");
	}

	public boolean isBrowseHostEnabled() {
		return "true".equalsIgnoreCase(headers.get("x-browse-host"));
	}

	/** The port the downloading peer listens on, or 0 when it did not say. */
	public int getGnutellaPort() {
		try {
			return Integer.parseInt(headers.get("x-listen-port"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getState() {
		return state;
	}

	public long getFileSize() {
		return fd.getFile().length();
	}

	/** Requests are for whole files. */
	public long getAmountRequested() {
		return getFileSize();
	}

	public long getTotalAmountUploaded() {
		return amount;
	}
}
