package com.torremex;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DownloadTest {

	/** Serves at 256 KB/s, so that a 3 MB file takes long enough to be stopped. */
	private Peer a;
	private Peer b;

	private void start(String... shared) throws Exception {
		a = new Peer("UPLOAD_SPEED=256");
		// A fixed seed gives the same file contents on every run.
		Random random = new Random(7);
		for (String name : shared) {
			// Names starting with "big" get 3 << 20 = 3,145,728 bytes; others get 40000.
			byte[] data = new byte[name.startsWith("big") ? 3 << 20 : 40000];
			random.nextBytes(data);
			Files.write(new File(a.shared(), name).toPath(), data);
		}
		a.start();
		b = new Peer().knowing(a).start();
		// The connection line must arrive before any search, or the query would reach no peer.
		b.await("1");
	}

	/** Searches for name and returns the result's local index. */
	private String find(String name) {
		try {
			b.send("search|" + name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Only the first result line is used; field 10 is its local index.
		return Peer.fields(b.await("5"))[10];
	}

	/** The next stats line of the download with that index. */
	private String[] stats(String index) {
		while (true) {
			// await consumes lines, so stats lines of other downloads are skipped and never seen
			// again.
			String[] f = Peer.fields(b.await("11"));
			if (f[1].equals(index))
				return f;
		}
	}

	@After
	public void kill() {
		a.kill();
		b.kill();
	}

	@Test
	public void downloadsUploadsAndCancels() throws Exception {
		start("small.bin", "big.bin");
		// No search has run yet, so 99 is beyond the result list, and "x" fails to parse; both
		// produce an error line.
		b.send("download|99");
		b.send("download|x");
		b.awaitError("no such result: 99");
		b.awaitError("no such result: x");

		b.send("download|" + find("small"));
		// The first download gets download index 0.
		assertEquals("0", Peer.fields(b.await("9"))[1]);
		String[] last = stats("0");
		while (!last[2].equals("4"))
			last = stats("0");
		// Field 4 must have reached the file's full 40000 bytes.
		assertEquals("40000", last[4]);
		assertEquals("10<aq/>0", b.await("10"));
		assertArrayEquals(Files.readAllBytes(new File(a.shared(), "small.bin").toPath()),
			Files.readAllBytes(new File(b.saved(), "small.bin").toPath()));
		assertEquals("small.bin", Peer.fields(a.await("6"))[3]);
		a.await("8");
		assertEquals("small.bin", Peer.fields(a.await("7"))[3]);

		b.send("download|" + find("big"));
		// Download indices keep counting, so the second download is 1.
		assertEquals("1", Peer.fields(b.await("9"))[1]);
		// At 256 KB/s the 3 MB file needs about 12 s, long enough to catch it mid-transfer and
		// cancel.
		while (!stats("1")[2].equals("2"))
			;
		assertTrue(new File(b.saved(), "big.bin.part").exists());
		// cancel takes the download index, not the result's local index.
		b.send("cancel|1");
		assertEquals("10<aq/>1", b.await("10"));
		assertFalse(new File(b.saved(), "big.bin.part").exists());
		assertFalse(new File(b.saved(), "big.bin").exists());
	}

	@Test
	public void unfinishedDownloadIsResumedAfterRestart() throws Exception {
		start("big.bin");
		b.send("download|" + find("big"));
		while (!stats("0")[2].equals("2"))
			;
		// Quitting with the big download unfinished writes it into downloads.dat.
		assertEquals(0, b.stop(true));
		assertTrue(new String(Files.readAllBytes(b.settings("downloads.dat").toPath())).contains("big.bin"));
		// The same home folder is reused, so the restart reads the snapshot and adds the download
		// again.
		b.start();
		assertEquals("big.bin", Peer.fields(b.await("9"))[2]);
	}

	@Test
	public void corruptDownloadIsKept() throws Exception {
		start("data.bin");
		// The search runs first, so the result carries the hash of the original bytes.
		String index = find("data");
		// the bytes change after the file was hashed for sharing
		try (RandomAccessFile f = new RandomAccessFile(new File(a.shared(), "data.bin"), "rw")) {
			// Overwrites the first 100 bytes with zeros and leaves the size unchanged, so the
			// fetched data cannot match the hash.
			f.write(new byte[100]);
		}
		b.send("download|" + index);
		String[] last = stats("0");
		while (!last[2].equals("9"))
			last = stats("0");
		assertEquals("10<aq/>0", b.await("10"));
		// The partial file is left behind.
		assertTrue(new File(b.saved(), "data.bin.part").exists());
	}
}
