/*
 * Stands in for the Gnutella core: the open peer connections, and the routing of queries and
 * their replies. A query goes to every peer, which answers from its share and passes it on while
 * its hops last; each query id is handled once, and replies go back the way the query came.
 */
package com.limegroup.gnutella;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager {

	/** Hops a query makes: to the peers, and once on from each. */
	private static final int TTL = 2;

	private final List<ManagedConnection> connections = new CopyOnWriteArrayList<>();
	/** Queries seen from peers, by the connection each came in on. */
	private final Map<GUID, ManagedConnection> routes = Collections.synchronizedMap(new HashMap<>());
	/** Queries sent from here. */
	private final Set<GUID> own = Collections.synchronizedSet(new HashSet<>());

	public int getNumInitializedConnections() {
		return connections.size();
	}

	/** Dials a host in the background. */
	void connect(Endpoint e) {
		new Thread(() -> {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(e.getAddress(), e.getPort()), 5000);
				run(new ManagedConnection(s, new BufferedInputStream(s.getInputStream()), true));
			} catch (IOException x) {
				System.err.println("cannot connect to " + e + ": " + x.getMessage());
			}
		}).start();
	}

	/** Shakes hands, tells the program, then reads the connection's messages until it ends. */
	void run(ManagedConnection c) {
		ActivityCallback callback = RouterService.getCallback();
		callback.connectionInitializing(c);
		try {
			c.handshake();
			connections.add(c);
			callback.connectionInitialized(c);
			if (c.isOpen())
				RouterService.getHostCatcher().add(new Endpoint(c.getAddress(), c.getPort()));
			c.loop();
		} catch (Exception e) {
			// the connection ended
		}
		c.close();
		connections.remove(c);
		callback.connectionClosed(c);
	}

	void query(GUID guid, String text) {
		own.add(guid);
		send("QUERY\t" + guid + "\t" + TTL + "\t" + text.replace('\t', ' ') + "\n", null);
	}

	void handleQuery(ManagedConnection from, GUID guid, int ttl, String text) throws IOException {
		if (own.contains(guid) || routes.putIfAbsent(guid, from) != null)
			return;
		RouterService.getCallback().handleQueryString(text);
		if (ttl > 1)
			send("QUERY\t" + guid + "\t" + (ttl - 1) + "\t" + text + "\n", from);
		for (FileDesc fd : RouterService.getFileManager().query(text))
			from.send(RouterService.hitLine(guid, fd, from.getLocalAddress()));
	}

	void handleHit(String line, String[] f) throws Exception {
		GUID guid = GUID.fromHexString(f[1]);
		ManagedConnection back = routes.get(guid);
		if (own.contains(guid))
			RouterService.handleHit(f);
		else if (back != null)
			back.send(line + "\n");
	}

	private void send(String message, ManagedConnection except) {
		for (ManagedConnection c : connections) {
			if (c == except)
				continue;
			try {
				c.send(message);
			} catch (IOException e) {
				c.close();
			}
		}
	}
}
