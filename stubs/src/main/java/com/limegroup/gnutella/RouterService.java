/*
 * Stands in for the Gnutella core: starts it and holds its parts. start() indexes the shared
 * folder, listens on the settings' port on this machine's loopback address, dials the hosts of
 * the host cache and resumes the downloads of the snapshot. One port serves everything: the first
 * line a peer sends says whether it is a peer connection, a file request (GET) or a browse.
 *
 * A query reply is one line per file: HIT, query id, IP, port, speed in kbit/s, whether the speed
 * was measured, quality, client id, size, URN, name, bitrate, artist, album, title and alternate
 * locations (host:port, comma-separated), separated by tabs.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.settings.ConnectionSettings;
import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RouterService {

	public static final String USER_AGENT = "Torremex/0.1";

	private static final GUID CLIENT_GUID = new GUID(GUID.makeGuid());
	private static final ConnectionManager manager = new ConnectionManager();
	private static final HostCatcher catcher = new HostCatcher();
	private static final FileManager fileManager = new FileManager();
	private static final DownloadManager downloadManager = new DownloadManager();
	private static final UploadManager uploadManager = new UploadManager();
	/** Queries a waiting download sent for more sources, by query id. */
	private static final Map<GUID, ManagedDownloader> requeries = Collections.synchronizedMap(new HashMap<>());
	private static ActivityCallback callback;
	private static volatile boolean acceptedIncoming = false;

	public RouterService(ActivityCallback activityCallback) {
		callback = activityCallback;
	}

	public void start() {
		fileManager.load(callback);
		try {
			ServerSocket server = new ServerSocket(ConnectionSettings.PORT.getInt(), 50, InetAddress.getLoopbackAddress());
			// Not a daemon: the core keeps the program alive until it is shut down.
			new Thread(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						background(() -> handle(s));
					} catch (IOException e) {
						return;
					}
				}
			}).start();
		} catch (IOException e) {
			System.err.println("cannot listen on port " + ConnectionSettings.PORT.getValue() + ": " + e.getMessage());
		}
		for (Endpoint e : catcher.read())
			manager.connect(e);
		downloadManager.readSnapshot();
	}

	private static void handle(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String first = ManagedConnection.readLine(in);
			if (first == null) {
				return;
			} else if (first.startsWith("GNUTELLA CONNECT")) {
				acceptedIncoming = true;
				manager.run(new ManagedConnection(s, in, false));
			} else if (first.startsWith("GET ")) {
				uploadManager.serve(s, in, first);
			} else if (first.startsWith("BROWSE\t")) {
				GUID guid = GUID.fromHexString(first.substring(7).trim());
				StringBuilder sb = new StringBuilder();
				for (FileDesc fd : fileManager.getAll())
					sb.append(hitLine(guid, fd, s.getLocalAddress().getHostAddress()));
				s.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// the peer went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Runs r on a thread of its own that does not keep the program alive. */
	public static void background(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static ActivityCallback getCallback() {
		return callback;
	}

	public static ConnectionManager getConnectionManager() {
		return manager;
	}

	public static HostCatcher getHostCatcher() {
		return catcher;
	}

	public static DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public static UploadManager getUploadManager() {
		return uploadManager;
	}

	static FileManager getFileManager() {
		return fileManager;
	}

	public static boolean acceptedIncomingConnection() {
		return acceptedIncoming;
	}

	/** Sends a query for text to every connected peer; its replies come back with this id. */
	public static void query(GUID guid, String text) {
		manager.query(guid, text);
	}

	/** Sends a query for a waiting download's URN; replies become its sources. */
	public static void requery(GUID guid, ManagedDownloader d, URN urn) {
		requeries.put(guid, d);
		manager.query(guid, urn.toString());
	}

	/** Downloads a file from the host that has it and from its alternate locations (Endpoints). */
	public static void download(RemoteFileDesc rfd, Set alts) {
		Set<Endpoint> sources = new HashSet<>();
		sources.add(rfd.getEndpoint());
		sources.addAll(alts);
		downloadManager.download(rfd.getFileName(), rfd.getSize(), rfd.getSHA1Urn(), sources);
	}

	/** Asks a host for all its shared files; they come back as replies with this id. */
	public static void doAsynchronousBrowseHost(String host, int port, GUID guid) {
		background(() -> {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), 5000);
				s.getOutputStream().write(("BROWSE\t" + guid + "\r\n").getBytes(StandardCharsets.UTF_8));
				InputStream in = new BufferedInputStream(s.getInputStream());
				for (String line; (line = ManagedConnection.readLine(in)) != null; )
					handleHit(line.split("\t", -1));
			} catch (Exception e) {
				callback.browseHostFailed(guid);
			}
		});
	}

	static String hitLine(GUID guid, FileDesc fd, String ip) {
		StringBuilder sb = new StringBuilder("HIT\t").append(guid).append('\t').append(ip).append('\t')
			.append(ConnectionSettings.PORT.getInt()).append('\t').append(uploadManager.getSpeed()).append('\t')
			.append(uploadManager.isSpeedMeasured() ? 1 : 0).append('\t')
			.append(Math.max(0, Math.min(3, uploadManager.freeSlots()))).append('\t').append(CLIENT_GUID).append('\t')
			.append(fd.getFile().length()).append('\t').append(fd.getSHA1Urn()).append('\t').append(clean(fd.getFile().getName()));
		for (String field : LimeXMLDocument.AUDIO_FIELDS)
			sb.append('\t').append(fd.getXMLDocument() == null ? "" : clean(fd.getXMLDocument().getValue(field)));
		sb.append('\t');
		for (Endpoint e : uploadManager.getAlternates(fd.getSHA1Urn()))
			sb.append(e).append(',');
		return sb.append('\n').toString();
	}

	private static String clean(String s) {
		return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	/** A reply for a waiting download's query becomes its source; any other goes to the program. */
	static void handleHit(String[] f) throws Exception {
		GUID guid = GUID.fromHexString(f[1]);
		Endpoint host = new Endpoint(f[2], Integer.parseInt(f[3]));
		String[] tags = { f[11], f[12], f[13], f[14] };
		LimeXMLDocument xml = String.join("", tags).length() == 0 ? null : new LimeXMLDocument(tags);
		RemoteFileDesc rfd = new RemoteFileDesc(host, f[10], Long.parseLong(f[8]), URN.createSHA1Urn(f[9]), xml);
		ManagedDownloader d = requeries.get(guid);
		if (d != null) {
			d.addSource(rfd);
			return;
		}
		Set<Endpoint> alts = new HashSet<>();
		for (String alt : f[15].split(","))
			if (alt.length() > 0)
				alts.add(new Endpoint(alt));
		// every host of this core serves browse requests
		HostData hd = new HostData(f[2], host.getPort(), Integer.parseInt(f[4]), f[5].equals("1"),
			Integer.parseInt(f[6]), true, GUID.fromHexString(f[7]).bytes(), guid.bytes());
		callback.handleQueryResult(rfd, hd, alts);
	}
}
