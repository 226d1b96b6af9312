/*
 * Stands in for the Gnutella core: one download. It asks its sources in turn for the file by its
 * URN (GET /uri-res/N2R?urn:sha1:...), writes it to name.part in the save folder, checks its
 * SHA-1 and renames it to its name. With no source left it waits for one, which a requery can
 * bring.
 */
package com.limegroup.gnutella.downloader;

import com.limegroup.gnutella.BandwidthTracker;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.ManagedConnection;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.URN;
import com.limegroup.gnutella.settings.ConnectionSettings;
import com.limegroup.gnutella.settings.SharingSettings;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ManagedDownloader extends BandwidthTracker implements Downloader, Runnable {

	public static final int QUEUED = 0;
	public static final int CONNECTING = 1;
	public static final int DOWNLOADING = 2;
	public static final int WAITING_FOR_RESULTS = 3;
	public static final int COMPLETE = 4;
	public static final int ABORTED = 5;
	public static final int CORRUPT_FILE = 9;
	public static final int HASHING = 11;
	public static final int SAVING = 12;

	private final String name;
	private final long size;
	private final URN urn;
	private final Set<Endpoint> sources = new LinkedHashSet<>();
	private final Set<Endpoint> busy = new LinkedHashSet<>();
	private volatile int state = QUEUED;
	private volatile boolean stopped = false;
	private volatile File file;
	private volatile Socket socket;

	public ManagedDownloader(String name, long size, URN urn, Collection<Endpoint> sources) {
		this.name = name;
		this.size = size;
		this.urn = urn;
		this.sources.addAll(sources);
		this.file = new File(SharingSettings.DIRECTORY_FOR_SAVING_FILES.getFile(), name + ".part");
	}

	public void run() {
		while (!stopped) {
			Endpoint source = nextSource();
			if (source == null)
				break;
			try {
				fetch(source);
				break;
			} catch (IOException e) {
				synchronized (this) {
					sources.remove(source);
				}
			}
		}
		if (stopped)
			state = ABORTED;
		else
			verify();
		RouterService.getDownloadManager().remove(this);
	}

	/** The next source to try; with none it waits for one, or returns null once stopped. */
	private synchronized Endpoint nextSource() {
		while (sources.isEmpty() && !stopped) {
			state = WAITING_FOR_RESULTS;
			try {
				wait();
			} catch (InterruptedException e) {
				stopped = true;
			}
		}
		if (stopped)
			return null;
		state = CONNECTING;
		return sources.iterator().next();
	}

	private void fetch(Endpoint source) throws IOException {
		socket = new Socket();
		try {
			if (stopped)
				throw new IOException("stopped");
			socket.connect(new InetSocketAddress(source.getAddress(), source.getPort()), 5000);
			OutputStream out = socket.getOutputStream();
			out.write(("GET /uri-res/N2R?" + urn + " HTTP/1.1\r\nUser-Agent: " + RouterService.USER_AGENT
				+ "\r\nX-Listen-Port: " + ConnectionSettings.PORT.getInt() + "\r\nX-Browse-Host: true\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String status = ManagedConnection.readLine(in);
			ManagedConnection.readHeaders(in);
			synchronized (this) {
				if (status != null && status.contains(" 503 "))
					busy.add(source);
				else
					busy.remove(source);
			}
			if (status == null || !status.contains(" 200 "))
				throw new IOException(source + " answered " + status);
			file.getParentFile().mkdirs();
			startTransfer();
			state = DOWNLOADING;
			byte[] buf = new byte[8192];
			try (OutputStream f = new FileOutputStream(file)) {
				while (amount < size) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, size - amount));
					if (n < 0)
						throw new EOFException(source + " sent " + amount + " of " + size + " bytes");
					f.write(buf, 0, n);
					amount += n;
				}
			}
		} finally {
			socket.close();
		}
	}

	/** Checks the SHA-1; a match is saved under the file's name, a mismatch goes to the program. */
	private void verify() {
		state = HASHING;
		try {
			if (URN.createSHA1Urn(file).equals(urn)) {
				state = SAVING;
				File done = new File(file.getParentFile(), name);
				for (int i = 1; done.exists(); i++)
					done = new File(file.getParentFile(), "(" + i + ") " + name);
				if (file.renameTo(done))
					file = done;
				state = COMPLETE;
				return;
			}
		} catch (IOException e) {
			System.err.println("cannot check " + file + ": " + e.getMessage());
		}
		state = CORRUPT_FILE;
		RouterService.getCallback().promptAboutCorruptDownload(this);
	}

	public void discardCorruptDownload(boolean delete) {
		if (delete) {
			file.delete();
			state = ABORTED;
		} else {
			state = CORRUPT_FILE;
		}
	}

	public void stop() {
		stopped = true;
		synchronized (this) {
			notifyAll();
		}
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	/** Sends a query for this file's URN; a reply with the same URN becomes a source. */
	public void sendRequeryImmediately() {
		RouterService.requery(new GUID(GUID.makeGuid()), this, urn);
	}

	public synchronized void addSource(RemoteFileDesc rfd) {
		if (urn.equals(rfd.getSHA1Urn()) && sources.add(rfd.getEndpoint()))
			notifyAll();
	}

	public URN getSHA1Urn() {
		return urn;
	}

	public String getFileName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public int getContentLength() {
		return (int) size;
	}

	public int getAmountReadDW() {
		return (int) amount;
	}

	public File getFile() {
		return file;
	}

	/** The sources, as Endpoints. */
	public synchronized Iterator getHosts() {
		return new ArrayList<>(sources).iterator();
	}

	public int numberOfDownloaders() {
		return state == DOWNLOADING ? 1 : 0;
	}

	public synchronized int getBusyHostCount() {
		return busy.size();
	}

	public int numberOfFiles() {
		return 1;
	}

	/** Uploads of this core are never queued, so no source holds this download in a queue. */
	public int getQueuedHostCount() {
		return 0;
	}
}
