package com.torremex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchAndBrowseTest {

	private Peer a;
	private Peer b;

	/** a shares an MP3 file with tags and a text file; b is connected to it. */
	@Before
	public void start() throws Exception {
		a = new Peer();
		Peer.mp3(new File(a.shared(), "Blue Moon.mp3"), "The Artist", "The Album", "Blue Moon");
		Peer.write(new File(a.shared(), "notes blue.txt"), "some notes");
		a.start();
		b = new Peer().knowing(a).start();
		b.await("1");
	}

	@After
	public void kill() {
		a.kill();
		b.kill();
	}

	/** Searches reach the peer that has the files, with their tags; each query has its index. */
	@Test
	public void searches() throws Exception {
		b.send("search|moon blue");
		String[] r = Peer.fields(b.await("5"));
		assertEquals("0", r[1]);
		assertEquals("127.0.0.1", r[2]);
		assertEquals("" + a.port, r[3]);
		assertEquals("" + new File(a.shared(), "Blue Moon.mp3").length(), r[6]);
		assertEquals("Blue Moon.mp3", r[7]);
		assertTrue(r[8], r[8].matches("urn:sha1:[A-Z2-7]{32}"));
		assertEquals("128", r[9]);
		assertEquals("0", r[10]);
		assertEquals("The Artist", r[12]);
		assertEquals("The Album", r[13]);
		assertEquals("Blue Moon", r[14]);

		// an empty search sends nothing and takes no query index
		b.send("search|");
		b.send("search|notes");
		r = Peer.fields(b.await("5"));
		assertEquals("1", r[1]);
		assertEquals("notes blue.txt", r[7]);
		assertEquals("", r[12]);
	}

	/** A browse lists all the host's files; one of a port where nothing listens fails. */
	@Test
	public void browses() throws Exception {
		b.send("browse|127.0.0.1|" + a.port);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			String[] r = Peer.fields(b.await("5"));
			assertEquals("0", r[1]);
			names.add(r[7]);
		}
		assertEquals(Set.of("Blue Moon.mp3", "notes blue.txt"), names);

		b.send("browse|127.0.0.1|" + new Peer().port);
		b.awaitError("browseHostFailed");
	}
}
