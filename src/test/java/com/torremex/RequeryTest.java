/*
 * a and c are child peers that share identical bytes, while b is this JVM, running the core with
 * b's home folder. b finds the file at a, a quits, and the download waits with no source. Then c
 * starts and dials b. retryDownload is invoked by reflection on each waiting download, and the
 * file must arrive whole from c.
 */
package com.torremex;

import com.limegroup.gnutella.DownloadManager;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;

/**
 * The core runs in this test's own process, so that DownloadRetry's requery of waiting downloads
 * can be run without its hour's wait.
 */
public class RequeryTest {

	private static void command(String... fields) {
		// The fields are passed as the dispatcher's Vector, first the command name, then its
		// fields.
		AqDispatcher.dispatchCommand(new Vector(Arrays.asList(fields)));
	}

	@Test
	public void waitingDownloadFindsANewSourceOnRequery() throws Exception {
		byte[] data = new byte[50000];
		// The same seed at a and c gives both copies the same SHA-1 URN, so c counts as a source
		// for the same download.
		new java.util.Random(3).nextBytes(data);
		Peer a = new Peer();
		Peer c = new Peer();
		Peer b = new Peer().knowing(a);
		Files.write(new File(a.shared(), "data.bin").toPath(), data);
		Files.write(new File(c.shared(), "data.bin").toPath(), data);
		// c dials b, since b's host cache knows only a.
		Peer.write(c.settings("gnutella.net"), "127.0.0.1:" + b.port + "\n");
		// Set before RouterService starts, so the core here uses b's settings and folders.
		System.setProperty("user.home", b.home.getPath());
		try {
			a.start();
			new RouterService(new AqEventHandler()).start();
			Peer.until("connection to a", () -> RouterService.getConnectionManager().getNumInitializedConnections() == 1);
			command("search", "data");
			Peer.until("result from a", () -> AqEventHandler.responses.size() == 1);
			// With a gone, the download has no live source and has to wait.
			a.stop(true);
			Peer.until("a gone", () -> RouterService.getConnectionManager().getNumInitializedConnections() == 0);

			command("download", "0");
			DownloadManager dm = RouterService.getDownloadManager();
			Peer.until("waiting download", () -> dm.getWaitingDownloads().size() == 1);

			c.start();
			Peer.until("connection from c", () -> RouterService.getConnectionManager().getNumInitializedConnections() == 1);
			// retryDownload is private, so it is reached by reflection.
			Method retry = DownloadRetry.class.getDeclaredMethod("retryDownload", ManagedDownloader.class);
			retry.setAccessible(true);
			for (Object d : dm.getWaitingDownloads())
				retry.invoke(new DownloadRetry(), d);
			File saved = new File(b.saved(), "data.bin");
			Peer.until("download from c", () -> saved.exists());
			assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		} finally {
			a.kill();
			c.kill();
		}
	}
}
