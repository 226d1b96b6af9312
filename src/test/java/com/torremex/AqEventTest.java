package com.torremex;

import com.limegroup.gnutella.URN;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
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
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AqEvent.writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		ManagedDownloader d = new ManagedDownloader("f.bin", 10,
			URN.createSHA1Urn("urn:sha1:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"), Collections.emptyList());
		d.getFile().getParentFile().mkdirs();
		d.getFile().createNewFile();

		AqEventHandler handler = new AqEventHandler();
		handler.addDownload(d);
		AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
		AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
		handler.removeDownload(d);

		String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(3, lines.length);
		assertEquals("9<aq/>0<aq/>f.bin<aq/>0<aq/>10<aq/>0", lines[0]);
		assertTrue(lines[1], lines[1].startsWith("11<aq/>0<aq/>0<aq/>10<aq/>0<aq/>"));
		assertEquals("10<aq/>0", lines[2]);
		assertFalse(d.getFile().exists());
	}
}
