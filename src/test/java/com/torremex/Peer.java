package com.torremex;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * One instance of the program, started as the front end starts it: a child process with its own
 * home folder, whose standard output and error are collected line by line.
 */
class Peer {

	final File home;
	final int port;
	final List<String> out = new CopyOnWriteArrayList<>();
	final List<String> err = new CopyOnWriteArrayList<>();
	private Process process;
	/** How many lines of out await has passed over. */
	private int read = 0;

	/** A new home with a free port; settings are further "KEY=value" lines of the settings file. */
	Peer(String... settings) throws IOException {
		home = Files.createTempDirectory("peer").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StringBuilder props = new StringBuilder("PORT=" + port + "\n");
		for (String setting : settings)
			props.append(setting).append('\n');
		write(new File(home, ".torremex/torremex.props"), props.toString());
		shared().mkdirs();
	}

	File shared() {
		return new File(home, "torremex-shared");
	}

	File saved() {
		return new File(home, "torremex-saved");
	}

	File settings(String name) {
		return new File(home, ".torremex/" + name);
	}

	Peer knowing(Peer other) throws IOException {
		write(settings("gnutella.net"), "127.0.0.1:" + other.port + "\n");
		return this;
	}

	Peer start() throws IOException {
		out.clear();
		read = 0;
		process = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
			"com.torremex.AqMain", "/bundle/" + port).start();
		collect(process.getInputStream(), out);
		collect(process.getErrorStream(), err);
		await("14");
		read = 0;
		return this;
	}

	private static void collect(java.io.InputStream in, List<String> into) {
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; )
					into.add(line);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void send(String command) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	/** The next line of standard output, after those already passed, that starts with prefix + "<aq/>" or is prefix. */
	String await(String prefix) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			while (read < out.size()) {
				String line = out.get(read++);
				if (line.equals(prefix) || line.startsWith(prefix + AqEvent.kSep))
					return line;
			}
			sleep(20);
		}
		fail("no line " + prefix + " from peer " + port + "; out: " + out + "; err: " + err);
		return null;
	}

	/** Waits until standard error holds a line that contains text. */
	void awaitError(String text) {
		until("error " + text + " from peer " + port + "; err: " + err, () -> err.stream().anyMatch(l -> l.contains(text)));
	}

	/** Waits up to 20 seconds for a condition. */
	static void until(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("not seen: " + what);
			sleep(20);
		}
	}

	/** Sends quit, or ends standard input, and returns the exit status. */
	int stop(boolean quit) throws Exception {
		if (quit)
			send("quit");
		else
			process.getOutputStream().close();
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("peer " + port + " did not exit");
		}
		Thread.sleep(200);
		return process.exitValue();
	}

	void kill() {
		if (process != null)
			process.destroyForcibly();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** An MP3 file of silent 128 kbit/s frames with ID3v2 artist, album and title. */
	static File mp3(File into, String artist, String album, String title) throws Exception {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		File raw = File.createTempFile("raw", ".mp3");
		try (OutputStream o = Files.newOutputStream(raw.toPath())) {
			for (int i = 0; i < 40; i++)
				o.write(frame);
		}
		Mp3File mp3 = new Mp3File(raw);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist(artist);
		tag.setAlbum(album);
		tag.setTitle(title);
		mp3.setId3v2Tag(tag);
		mp3.save(into.getPath());
		return into;
	}

	/** The fields of an event line. */
	static String[] fields(String line) {
		return line.split(AqEvent.kSep, -1);
	}
}
