/*
 * Stands in for the Gnutella core: a peer connection over TCP. The handshake is text lines: the
 * dialling side sends "GNUTELLA CONNECT/0.6", the other answers "GNUTELLA/0.6 200 OK", and each
 * then sends its headers (User-Agent, X-Ultrapeer, Listen-Port, X-Temp-Connection) and an empty
 * line. Messages follow, one a line, fields separated by tabs.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.settings.ConnectionSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ManagedConnection extends Connection {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final boolean outgoing;
	private Map<String, String> headers = new HashMap<>();
	private int port;

	/** in: the socket's input, of which an incoming connection's first line is already read. */
	ManagedConnection(Socket socket, InputStream in, boolean outgoing) throws IOException {
		this.socket = socket;
		this.in = in;
		this.out = socket.getOutputStream();
		this.outgoing = outgoing;
		this.port = socket.getPort();
	}

	void handshake() throws IOException {
		String own = "User-Agent: " + RouterService.USER_AGENT + "\r\nX-Ultrapeer: "
			+ ConnectionSettings.ULTRAPEER.getBoolean() + "\r\nListen-Port: "
			+ ConnectionSettings.PORT.getInt() + "\r\n\r\n";
		if (outgoing) {
			send("GNUTELLA CONNECT/0.6\r\n" + own);
			String status = readLine(in);
			if (status == null || !status.startsWith("GNUTELLA/0.6 200"))
				throw new IOException("refused: " + status);
			headers = readHeaders(in);
		} else {
			headers = readHeaders(in);
			send("GNUTELLA/0.6 200 OK\r\n" + own);
			if (headers.containsKey("listen-port"))
				port = Integer.parseInt(headers.get("listen-port").trim());
		}
	}

	/** Reads messages until the connection ends. */
	void loop() throws Exception {
		ConnectionManager manager = RouterService.getConnectionManager();
		for (String line; (line = readLine(in)) != null; ) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("QUERY") && f.length == 4)
				manager.handleQuery(this, GUID.fromHexString(f[1]), Integer.parseInt(f[2]), f[3]);
			else if (f[0].equals("HIT"))
				manager.handleHit(line, f);
		}
	}

	synchronized void send(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	String getLocalAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	public String getAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	/** The port the peer listens on: the one dialled, or the one its handshake names. */
	public int getPort() {
		return port;
	}

	public String getUserAgent() {
		return headers.get("user-agent");
	}

	public boolean isTempConnection() {
		return "true".equalsIgnoreCase(headers.get("x-temp-connection"));
	}

	/** The peer is an ultrapeer. */
	public boolean isSupernodeConnection() {
		return "true".equalsIgnoreCase(headers.get("x-ultrapeer"));
	}

	/** This host is a leaf and the peer its ultrapeer. */
	public boolean isClientSupernodeConnection() {
		return !ConnectionSettings.ULTRAPEER.getBoolean() && isSupernodeConnection();
	}

	/** This host is an ultrapeer and the peer its leaf. */
	public boolean isSupernodeClientConnection() {
		return ConnectionSettings.ULTRAPEER.getBoolean() && !isSupernodeConnection();
	}

	boolean isOpen() {
		return !socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** One line without its line end, read byte by byte so that what follows stays in the stream; null at its end. */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = line.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** "Name: value" lines up to an empty one, by lower-case name. */
	public static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> h = new HashMap<>();
		for (String line; (line = readLine(in)) != null && line.length() > 0; ) {
			int colon = line.indexOf(':');
			if (colon > 0)
				h.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		return h;
	}
}
