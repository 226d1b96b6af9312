package com.torremex;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartAndShutdownTest {

	/** Start, the periodic events, then quit or the end of standard input shuts down in order and saves. */
	private static void startAndStop(boolean quit) throws Exception {
		Peer p = new Peer().start();
		try {
			// Peer passes "/bundle/" + port as the program argument; the program must echo it on
			// standard error.
			p.awaitError("/bundle/" + p.port);
			p.await("13");
			p.await("12");
			p.await("14");
			p.send("bogus|1");
			p.awaitError("unknown command: bogus");
			assertEquals(0, p.stop(quit));
		} finally {
			p.kill();
		}
		List<String> shutdown = new ArrayList<>();
		for (String line : p.out)
			if (!shutdown.isEmpty() || line.startsWith("9"))
				shutdown.add(line);
		assertEquals(Arrays.asList("90", "91", "93", "94", "95", "96"), shutdown);
		for (String name : new String[] { "gnutella.net", "torremex.props", "urns.cache", "createtimes.cache", "downloads.dat" })
			assertTrue(name, p.settings(name).exists());
	}

	@Test
	public void shutsDownOnQuit() throws Exception {
		startAndStop(true);
	}

	@Test
	public void shutsDownAtEndOfInput() throws Exception {
		startAndStop(false);
	}
}
