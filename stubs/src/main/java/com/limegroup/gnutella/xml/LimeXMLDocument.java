/*
 * Stands in for the Gnutella core: the audio tags of a file, by field name
 * (audios__audio__bitrate__, __artist__, __album__, __title__). An MP3 file's come from its ID3
 * tags and frames.
 */
package com.limegroup.gnutella.xml;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class LimeXMLDocument {

	public static final String[] AUDIO_FIELDS = { "audios__audio__bitrate__", "audios__audio__artist__",
		"audios__audio__album__", "audios__audio__title__" };

	private final Map<String, String> values;

	/** Takes the AUDIO_FIELDS values in order; empty ones are left out. */
	public LimeXMLDocument(String[] audioValues) {
		values = new LinkedHashMap<>();
		for (int i = 0; i < AUDIO_FIELDS.length; i++)
			if (audioValues[i] != null && audioValues[i].length() > 0)
				values.put(AUDIO_FIELDS[i], audioValues[i]);
	}

	/** The tags of an MP3 file, or null for any other file or one that cannot be read. */
	public static LimeXMLDocument forFile(File f) {
		if (!f.getName().toLowerCase().endsWith(".mp3"))
			return null;
		try {
			Mp3File mp3 = new Mp3File(f);
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
			if (tag == null)
				return new LimeXMLDocument(new String[] { "" + mp3.getBitrate(), null, null, null });
			return new LimeXMLDocument(new String[] { "" + mp3.getBitrate(), tag.getArtist(), tag.getAlbum(), tag.getTitle() });
		} catch (Exception e) {
			return null;
		}
	}

	public String getValue(String field) {
		return values.get(field);
	}
}
