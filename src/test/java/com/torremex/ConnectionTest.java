/*
 * Starts two child peers: b has a in its host cache, so b dials a. Each then reports a "1" line
 * with the other's listen port, agent and mode. A raw socket then sends a handshake with no user
 * agent, and a must close it. After b quits, a reports a "2" line. Last, a's saved host cache and
 * settings are checked.
 */
package com.torremex;

import org.junit.Test;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionTest {

	/** Peers from the host cache connect both ways, one without a user agent is dropped, a peer that goes is told. */
	@Test
	public void connectsFiltersAndReportsClose() throws Exception {
		Peer a = new Peer().start();
		// b runs as an ultrapeer, so a reports it as Ultrapeer and b reports a as Leaf.
		Peer b = new Peer("ULTRAPEER=true").knowing(a).start();
		try {
			assertEquals("1<aq/>127.0.0.1<aq/>" + b.port + "<aq/>Torremex/0.1<aq/>Ultrapeer", a.await("1"));
			assertEquals("1<aq/>127.0.0.1<aq/>" + a.port + "<aq/>Torremex/0.1<aq/>Leaf", b.await("1"));

			try (Socket raw = new Socket("127.0.0.1", a.port)) {
				raw.getOutputStream().write("GNUTELLA CONNECT/0.6\r\nListen-Port: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				InputStream in = raw.getInputStream();
				raw.setSoTimeout(10000);
				// Reading to end of stream waits for a to drop the socket. The 10 s timeout makes
				// a hang fail the test instead.
				while (in.read() != -1)
					;
			}
			assertEquals(0, b.stop(true));
			assertEquals("2<aq/>127.0.0.1<aq/>" + b.port, a.await("2"));
			assertEquals(0, a.stop(true));
		} finally {
			a.kill();
			b.kill();
		}
		// No connection line may name any port but b's, so the raw socket (Listen-Port 1) was
		// never reported as connected.
		for (String line : a.out)
			assertTrue(line, !line.startsWith("1<aq/>") || line.contains("<aq/>" + b.port + "<aq/>"));
		assertTrue(new String(Files.readAllBytes(a.settings("gnutella.net").toPath())).contains("127.0.0.1:" + b.port));
		assertTrue(new String(Files.readAllBytes(a.settings("torremex.props").toPath())).contains("EVER_ACCEPTED_INCOMING=true"));
	}
}
