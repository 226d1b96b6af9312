/*
 * Runs the event side in this process: AqEvent.writer is pointed at a byte buffer, handler calls
 * are made directly, and the captured text is split into lines and "<aq/>" fields. The first test
 * drives a download's add, stats and remove events. The second calls handleQueryResult from four
 * threads at once. It then checks that the local index in each result line points into
 * AqEventHandler.responses at the result that line names.
 */
package com.torremex;

import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.URN;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.xml.LimeXMLDocument;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AqEventTest {

	/** A stats line equal to the last one is dropped, and a download removed unfinished loses its file. */
	@Test
	public void repeatedStatsAreDroppedAndUnfinishedFileIsDeleted() throws Exception {
		// A fresh empty home folder is set before the downloader is built below.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every event is written to writer, so wrapping the buffer captures them all as UTF-8
		// text.
		AqEvent.writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		ManagedDownloader d = new ManagedDownloader("f.bin", 10,
			URN.createSHA1Urn("urn:sha1:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"), Collections.emptyList());
		// The file has to exist beforehand, or the last assertion could not show that
		// removeDownload deleted it.
		d.getFile().getParentFile().mkdirs();
		d.getFile().createNewFile();

		AqEventHandler handler = new AqEventHandler();
		handler.addDownload(d);
		// The same stats event twice in a row: the three expected lines show the second one wrote
		// nothing.
		AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
		AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
		// The download never finished, so this removal counts as unfinished.
		handler.removeDownload(d);

		String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
		// One add line (9), one stats line (11) and one remove line (10).
		assertEquals(3, lines.length);
		// The 0 after the event number is the download index, the first one this handler gave out.
		assertEquals("9<aq/>0<aq/>f.bin<aq/>0<aq/>10<aq/>0", lines[0]);
		// Only the leading fields are compared; the rest of the stats line is not checked.
		assertTrue(lines[1], lines[1].startsWith("11<aq/>0<aq/>0<aq/>10<aq/>0<aq/>"));
		assertEquals("10<aq/>0", lines[2]);
		assertFalse(d.getFile().exists());
	}

	/** Results that arrive at once on several threads each go out with the local index of their own result. */
	@Test
	public void concurrentResultsKeepTheirOwnLocalIndex() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AqEvent.writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		// This constructor is not public, so it is reached by reflection.
		Constructor<RemoteFileDesc> result = RemoteFileDesc.class.getDeclaredConstructor(
			Endpoint.class, String.class, long.class, URN.class, LimeXMLDocument.class);
		result.setAccessible(true);
		AqEventHandler handler = new AqEventHandler();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// The results are built before the threads start, so only handleQueryResult runs
			// concurrently.
			RemoteFileDesc[] results = new RemoteFileDesc[5000];
			for (int n = 0; n < results.length; n++)
				results[n] = result.newInstance(new Endpoint("127.0.0.1", 6346), t + "-" + n, 1L, null, null);
			threads[t] = new Thread(() -> {
				for (RemoteFileDesc r : results)
					handler.handleQueryResult(r, new HostData("127.0.0.1", 6346, 0, false, 0, false,
						GUID.makeGuid(), GUID.makeGuid()), Collections.emptySet());
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();

		String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
		// 4 threads × 5000 results = 20000 lines: none lost, none merged.
		assertEquals(20000, lines.length);
		for (String line : lines) {
			String[] fields = line.split("<aq/>");
			// Field 10 is the local index and field 7 the file name. An index handed to the wrong
			// line would find a different name here.
			RemoteFileDesc sent = (RemoteFileDesc) AqEventHandler.responses.get(Integer.parseInt(fields[10]));
			assertEquals(fields[7], sent.getFileName());
		}
	}
}
