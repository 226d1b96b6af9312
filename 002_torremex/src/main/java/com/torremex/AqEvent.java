/*
 * Turns core network callbacks into one-line text records and writes them to standard output as
 * UTF-8, one record per line. Each record starts with the numeric event type, followed by fields
 * joined with the "<aq/>" separator. Text values pass through fieldText so that line breaks or the
 * separator itself cannot split a record. The event handler calls signalEvent with a type and up
 * to three objects, and the switch casts those objects according to the type. Query results are
 * also appended to the handler's shared vectors, and download-stats records are compared with a
 * per-download cache so that unchanged ones are dropped.
 */
package com.torremex;

import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.ManagedConnection;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.util.I18NConvert;
import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so the writer and the stats cache are shared by every thread that
 * signals an event.
 */
public class AqEvent {
    /**
     * Read by signalEvent to decide which range of types is emitted; AqMain.killSelf clears it
     * before shutdown, so the normal types below 90 stop.
     */
    public static boolean shouldSignalEvents = true;
    /**
     * Separator between fields in every record. The switch cases write the same literal text
     * directly, and fieldText strips this constant, so the two must stay equal for stripping to
     * protect field boundaries.
     */
    public static final String kSep = "<aq/>";
    /**
     * Created on the first signalEvent; it stays null if creating the UTF-8 writer fails, in which
     * case each record goes through System.out.println instead.
     */
    public static OutputStreamWriter writer = null;
    /**
     * Maps each downloader to the last stats record written for it; the entry is removed by the
     * download-removed event. Synchronized, because those two events come from different threads.
     */
    public static Map downloadStateCache = Collections.synchronizedMap(new HashMap());
    /**
     * The event type is the first field of each record. The switch and the handler use these
     * names, so changing a value here changes the output.
     */
    public static final int kLWEventConnectionInitialized = 1;
    public static final int kLWEventConnectionClosed = 2;
    public static final int kLWEventUpdateConnectionStats = 3;
    public static final int kLWEventConnectionsUpdated = 14;
    public static final int kLWEventQueryResult = 5;
    public static final int kLWEventAddUpload = 6;
    public static final int kLWEventRemoveUpload = 7;
    public static final int kLWEventUpdateUploadStats = 8;
    public static final int kLWEventUploadsUpdated = 12;
    public static final int kLWEventAddDownload = 9;
    public static final int kLWEventRemoveDownload = 10;
    public static final int kLWEventUpdateDownloadStats = 11;
    public static final int kLWEventDownloadsUpdated = 13;
    public static final int kLWEventCorruptDownload = 15;

    /**
     * Callers must pass a non-empty search that does not occur in replace, because the scan
     * restarts at index 0 after each change. Example: ("a\nb\n", "\n", " ") gives "a b " after two
     * passes.
     */
    public static String replaceStringWithString(String string,
	    String search, String replace) {
	String result = string;
	int loc = 0;
	// The for header does all the work: the condition finds the next match and the update splices
	// the replacement around it, so the body is empty.
	for (; -1 < (loc = result.indexOf(search)); result = new StringBuffer()
		.append(result.substring(0, loc)).append(replace).append(
			result.substring(loc + search.length())).toString()) {
	    
	}
	return result;
    }
    
    /**
     * Applied to the audio metadata values from the XML document; null stays null. "&amp;" is
     * turned back into "&" first. The bare "apos;" and "amp;" passes run after the full-entity
     * passes, so they also catch remains without a leading ampersand. Example: "Rock &amp; Roll"
     * becomes "Rock & Roll".
     */
    public static String correctedString(String text) {
	if (text == null)
	    return null;
	text = replaceStringWithString(text, "&amp;", "&");
	text = replaceStringWithString(text, "&apos;", "'");
	text = replaceStringWithString(text, "apos;", "'");
	text = replaceStringWithString(text, "amp;", "");
	return text;
    }

    /**
     * Carriage returns and newlines become spaces so the record stays on one line, and any "<aq/>"
     * text is removed so it cannot be read as a field boundary. Example: "a\r\nb" becomes "a  b".
     * Null passes through as null.
     */
    private static String fieldText(String text) {
	if (text == null)
	    return null;
	text = replaceStringWithString(text, "\r", " ");
	text = replaceStringWithString(text, "\n", " ");
	text = replaceStringWithString(text, kSep, "");
	return text;
    }

    public AqEvent() {
    }

    /**
     * The shorter overloads pass null for the objects they lack. Only the default branch checks
     * for null, so each typed case needs the objects its case casts.
     */
    public static void signalEvent(int type) {
	signalEvent(type, null, null, null);
    }

    public static void signalEvent(int type, Object obj) {
	signalEvent(type, obj, null, null);
    }

    public static void signalEvent(int type, Object obj, Object obj2) {
	signalEvent(type, obj, obj2, null);
    }

    /**
     * Builds the record for the type, then writes it. A case may leave event null, which
     * suppresses output.
     */
    public static void signalEvent(int type, Object obj, Object obj2, Object obj3) {
	// Types below 90 are only sent while signalling is on, types 90 and above only while it is off
	if ((shouldSignalEvents == false && 90 > type)
		|| (shouldSignalEvents == true && type >= 90)) {
	    return;
	} else {
	    String event = null;
	    // Wraps standard output once so records are encoded as UTF-8. If this fails, writer stays
	    // null and the write step below falls back to System.out. Only one thread creates it, so
	    // all lock the same one.
	    synchronized (AqEvent.class) {
		if (writer == null) {
		    try {
			writer = new OutputStreamWriter(System.out, "UTF-8");
		    } catch (Exception e) {
			System.err.println(e);
		    }
		}
	    }
	    switch (type) {
	    // A supernode link in either client or plain form is reported as Ultrapeer, a
	    // supernode-client link as Leaf, and anything else as Peer. A null user agent becomes an
	    // empty field so the field count stays fixed.
	    case kLWEventConnectionInitialized:
		ManagedConnection managedconnection = (ManagedConnection) obj;
		String userAgent = managedconnection.getUserAgent();
		String connectionType;
		if (managedconnection.isClientSupernodeConnection()
			|| managedconnection.isSupernodeConnection())
		    connectionType = "Ultrapeer";
		else if (managedconnection.isSupernodeClientConnection())
		    connectionType = "Leaf";
		else
		    connectionType = "Peer";
		if (userAgent == null)
		    userAgent = "";
		userAgent = fieldText(userAgent);
		event = new StringBuffer().append(type).append("<aq/>")
			.append(managedconnection.getAddress()).append(
				"<aq/>").append(managedconnection.getPort())
			.append("<aq/>").append(userAgent).append("<aq/>").append(
				connectionType).toString();
		break;

	    // Address and port alone identify the connection, matching the first two fields of the
	    // initialized record.
	    case kLWEventConnectionClosed:
		ManagedConnection closedConnection = (ManagedConnection) obj;
		event = new StringBuffer().append(type).append("<aq/>")
			.append(closedConnection.getAddress()).append(
				"<aq/>").append(closedConnection.getPort())
			.toString();
		break;

	    // Carries the same fields as the closed record; only the type differs.
	    case kLWEventUpdateConnectionStats:
		ManagedConnection statsConnection = (ManagedConnection) obj;
		event = new StringBuffer().append(type).append("<aq/>")
			.append(statsConnection.getAddress()).append(
				"<aq/>").append(statsConnection.getPort())
			.toString();
		break;

	    // obj, obj2 and obj3 must be the result, its host data and its alternate-location set, in
	    // that order. The set must not be null, because its size is the last field.
	    case kLWEventQueryResult:
		RemoteFileDesc remotefiledesc = (RemoteFileDesc) obj;
		HostData hostdata = (HostData) obj2;
		Set set = (Set) obj3;
		// Example: quality 3 from a host with a measured speed of 2500 becomes 4; the same host
		// with an unmeasured speed stays at 3. A negative quality is sent as 0.
		int quality = hostdata.getQuality();
		if (quality < 0)
		    quality = 0;
		if (quality == 3 && hostdata.getSpeed() > 2000
			&& hostdata.isMeasuredSpeed())
		    quality = 4;
		// This is the position of the result's query GUID string in the handler's queries list, or
		// -1 when that query is not listed there.
		int queryIndex = AqEventHandler.queries.indexOf(new GUID(hostdata
			.getMessageGUID()).toString());
		// The three vectors grow together, so one index finds the result, its alternate set and
		// its query GUID. localIndex is that index and is sent as a field. Results come on several
		// connection threads, so the appends and the index are taken under one lock.
		int localIndex;
		synchronized (AqEventHandler.responses) {
		    AqEventHandler.responses.add(remotefiledesc);
		    AqEventHandler.alts.add(set);
		    AqEventHandler.queryGUIDs.add(new GUID(hostdata
			    .getMessageGUID()));
		    localIndex = AqEventHandler.responses.size() - 1;
		}
		int bitrate = 0;
		String artist = null;
		String album = null;
		String title = null;
		LimeXMLDocument limexmldocument = remotefiledesc.getXMLDoc();
		if (limexmldocument != null) {
		    // Bitrate text that is not a number gives 0, and values above 1000 are also reset to 0
		    // further down.
		    String value = limexmldocument
			    .getValue("audios__audio__bitrate__");
		    if (value != null)
			try {
			    bitrate = Integer.parseInt(value);
			} catch (Exception e) {
			    bitrate = 0;
			}
		    artist = AqEvent.correctedString(limexmldocument
			    .getValue("audios__audio__artist__"));
		    album = AqEvent.correctedString(limexmldocument
			    .getValue("audios__audio__album__"));
		    title = AqEvent.correctedString(limexmldocument
			    .getValue("audios__audio__title__"));
		}
		// The file name goes through I18NConvert.compose before line breaks and separators are
		// stripped.
		String filename = fieldText(I18NConvert.instance().compose(remotefiledesc.getFileName()));
		if (bitrate > 1000)
		    bitrate = 0;
		// Missing tags become empty fields so every result record has the same number of fields.
		if (artist == null)
		    artist = "";
		if (album == null)
		    album = "";
		if (title == null)
		    title = "";
		artist = fieldText(artist);
		album = fieldText(album);
		title = fieldText(title);
		// Browsable hosts are remembered under a key of IP, a colon and port, mapping to the
		// client GUID. For example, host "h" with port 6346 gives key "h:6346". The first GUID
		// seen for a key is kept.
		int browseHost = hostdata.isBrowseHostEnabled() ? 1 : 0;
		synchronized (AqEventHandler.hosts) {
		    if (browseHost == 1
			    && !AqEventHandler.hosts.containsKey(new StringBuffer()
				    .append(hostdata.getIP()).append(":").append(
					    hostdata.getPort()).toString())) {
			GUID guid = new GUID(hostdata.getClientGUID());
			AqEventHandler.hosts.put(new StringBuffer().append(
				hostdata.getIP()).append(":").append(hostdata.getPort())
				.toString(), guid);
		    }
		}
		// Empty when the result has no SHA-1 URN.
		String sha1 = "";
		if (remotefiledesc.getSHA1Urn() != null)
		    sha1 = remotefiledesc.getSHA1Urn().toString();
		// Fields in order: type, query index, IP, port, quality, speed, size, file name, SHA-1,
		// bitrate, local index, browse flag, artist, album, title, alternate count.
		event = new StringBuffer().append(type).append("<aq/>")
			.append(queryIndex).append("<aq/>").append(hostdata.getIP())
			.append("<aq/>").append(hostdata.getPort())
			.append("<aq/>").append(quality).append("<aq/>").append(
				hostdata.getSpeed()).append("<aq/>").append(
				remotefiledesc.getSize()).append("<aq/>")
			.append(filename).append("<aq/>").append(sha1).append(
				"<aq/>").append(bitrate).append("<aq/>").append(
				localIndex).append("<aq/>").append(browseHost).append("<aq/>")
			.append(artist).append("<aq/>").append(album).append(
				"<aq/>").append(title).append("<aq/>").append(
				set.size()).toString();
		break;

	    // The path field is empty when the uploader has no file descriptor. The file name, user
	    // agent and path pass through fieldText, while the host does not.
	    case kLWEventAddUpload:
		Uploader uploader = (Uploader) obj;
		String uploadUserAgent = uploader.getUserAgent();
		String uploadPath = "";
		int uploadBrowseHost = uploader.isBrowseHostEnabled() ? 1 : 0;
		if (uploader.getFileDesc() != null)
		    uploadPath = uploader.getFileDesc().getPath();
		if (uploadUserAgent == null)
		    uploadUserAgent = "";
		event = new StringBuffer().append(type).append("<aq/>")
			.append(uploader.getHost()).append("<aq/>").append(
				uploader.getIndex()).append("<aq/>").append(
				fieldText(uploader.getFileName())).append("<aq/>").append(
				fieldText(uploadUserAgent)).append("<aq/>").append(uploader.getState())
			.append("<aq/>").append(uploader.getAmountRequested())
			.append("<aq/>").append(fieldText(uploadPath)).append("<aq/>").append(
				uploadBrowseHost).append("<aq/>").append(
				uploader.getGnutellaPort()).toString();
		break;

	    case kLWEventRemoveUpload:
		Uploader removedUploader = (Uploader) obj;
		event = new StringBuffer().append(type).append("<aq/>")
			.append(removedUploader.getHost()).append("<aq/>").append(
				removedUploader.getIndex()).append("<aq/>").append(
				fieldText(removedUploader.getFileName())).append("<aq/>").append(
				removedUploader.getState()).toString();
		break;

	    // Both bandwidth values are multiplied by 1024. If the measured getter throws, both values
	    // stay 0; if only the average getter throws, the measured value is kept. The record is
	    // written either way.
	    case kLWEventUpdateUploadStats:
		Uploader statsUploader = (Uploader) obj;
		float uploadMeasured = 0.0F;
		float uploadAverage = 0.0F;
		try {
		    uploadMeasured = statsUploader.getMeasuredBandwidth() * 1024F;
		    uploadAverage = statsUploader.getAverageBandwidth() * 1024F;
		} catch (Exception e) {
		}
		event = new StringBuffer().append(type).append("<aq/>")
			.append(statsUploader.getHost()).append("<aq/>").append(
				statsUploader.getIndex()).append("<aq/>").append(
				fieldText(statsUploader.getFileName())).append("<aq/>").append(
				statsUploader.getState()).append("<aq/>").append(
				statsUploader.getFileSize()).append("<aq/>").append(
				statsUploader.getTotalAmountUploaded()).append(
				"<aq/>").append(uploadMeasured).append("<aq/>").append(uploadAverage)
			.toString();
		break;

	    // The index is the string given out by the handler's addDownload; a downloader that is not
	    // registered gets an empty index field.
	    case kLWEventAddDownload:
		ManagedDownloader manageddownloader = (ManagedDownloader) obj;
		String addIndex = (String) AqEventHandler.downloadsToIndices
			.get(manageddownloader);
		if (addIndex == null)
		    addIndex = "";
		event = new StringBuffer().append(type).append("<aq/>")
			.append(addIndex).append("<aq/>").append(
				fieldText(manageddownloader.getFileName())).append(
				"<aq/>").append(manageddownloader.getState())
			.append("<aq/>").append(
				manageddownloader.getContentLength()).append(
				"<aq/>").append(
				manageddownloader.getAmountReadDW())
			.toString();
		break;

	    // Besides the record, this case drops the cached stats entry and deletes the file of a
	    // cancelled download. These side effects sit inside the switch, so they happen only when
	    // type 10 passes the signalling check at the top.
	    case kLWEventRemoveDownload:
		ManagedDownloader removedDownloader = (ManagedDownloader) obj;
		String removeIndex = (String) AqEventHandler.downloadsToIndices
			.get(removedDownloader);
		if (removeIndex == null)
		    removeIndex = "";
		event = new StringBuffer().append(type).append("<aq/>")
			.append(removeIndex).toString();
		AqEvent.downloadStateCache.remove(removedDownloader);
		if (removedDownloader.isCancelled()
			&& removedDownloader.getFile() != null)
		    removedDownloader.getFile().delete();
		break;

	    case kLWEventUpdateDownloadStats:
		ManagedDownloader statsDownloader = (ManagedDownloader) obj;
		String statsIndex = (String) AqEventHandler.downloadsToIndices
			.get(statsDownloader);
		if (statsIndex == null)
		    statsIndex = "";
		String filePath = "";
		if (statsDownloader.getFile() != null)
		    filePath = fieldText(statsDownloader.getFile().getAbsolutePath());
		float downloadMeasured = 0.0F;
		float downloadAverage = 0.0F;
		try {
		    downloadMeasured = statsDownloader.getMeasuredBandwidth() * 1024F;
		    downloadAverage = statsDownloader.getAverageBandwidth() * 1024F;
		} catch (Exception e) {
		}
		// A negative content length is sent as 1. In states 11 and 12 the amount read is sent as
		// that length rather than the downloader's own count.
		int length = statsDownloader.getContentLength();
		if (length < 0)
		    length = 1;
		int amountRead;
		if (statsDownloader.getState() == ManagedDownloader.HASHING
			|| statsDownloader.getState() == ManagedDownloader.SAVING)
		    amountRead = length;
		else
		    amountRead = statsDownloader.getAmountReadDW();
		// Each source host is written as address:port followed by a comma, so a non-empty list
		// ends with a comma. For example, two hosts give "a:1,b:2,".
		String hostList = "";
		Iterator iterator = statsDownloader.getHosts();
		while (iterator.hasNext()) {
		    Endpoint endpoint = (Endpoint) iterator.next();
		    hostList = new StringBuffer().append(hostList)
			    .append(endpoint.getAddress()).append(":").append(
				    endpoint.getPort()).append(",").toString();
		}

		event = new StringBuffer().append(type).append("<aq/>")
			.append(statsIndex).append("<aq/>").append(
				statsDownloader.getState()).append("<aq/>")
			.append(length).append("<aq/>").append(amountRead)
			.append("<aq/>").append(downloadMeasured).append("<aq/>").append(
				downloadAverage).append("<aq/>").append(
				statsDownloader.numberOfDownloaders())
			.append("<aq/>").append(
				statsDownloader.getBusyHostCount()).append(
				"<aq/>").append(statsDownloader.numberOfFiles())
			.append("<aq/>").append(
				statsDownloader.getQueuedHostCount())
			.append("<aq/>").append(filePath).append("<aq/>").append(
				hostList).toString();
		// Skip the event when nothing changed since the last one written for this download
		String lastWritten = (String) AqEvent.downloadStateCache
			.get(statsDownloader);
		if (lastWritten != null && lastWritten.equals(event)) {
		    event = null;
		    break;
		}
		// The cache changes only when a record is written, so the next call is compared with the
		// last record actually sent.
		AqEvent.downloadStateCache.put(statsDownloader, event);
		break;

	    case kLWEventCorruptDownload:
		ManagedDownloader corruptDownloader = (ManagedDownloader) obj;
		String corruptIndex = (String) AqEventHandler.downloadsToIndices
			.get(corruptDownloader);
		if (corruptIndex == null)
		    corruptIndex = "";
		event = new StringBuffer().append(type).append("<aq/>")
			.append(corruptIndex).toString();
		break;

	    // These values skip fieldText. Example: signalEvent(14) gives "14", and signalEvent(99,
	    // "x") gives "99<aq/>x", but type 99 is sent only while signalling is off.
	    default:
		String objPart = "";
		String obj2Part = "";
		String obj3Part = "";
		if (obj != null)
		    objPart = new StringBuffer().append("<aq/>").append(obj)
			    .toString();
		if (obj2 != null)
		    obj2Part = new StringBuffer().append("<aq/>").append(obj2)
			    .toString();
		if (obj3 != null)
		    obj3Part = new StringBuffer().append("<aq/>").append(obj3)
			    .toString();
		event = new StringBuffer().append(type).append(objPart).append(
			obj2Part).append(obj3Part).toString();
		break;
	    }
	    // Writing and flushing happen under the writer's lock so that records from different
	    // threads do not interleave. If the writer is missing or a write throws, the record goes
	    // to System.out.println under System.out's lock instead.
	    if (event != null) {
		boolean wasWritten = false;
		if (writer != null)
		    synchronized (writer) {
			try {
			    writer.write(event);
			    writer.write("\n");
			    writer.flush();
			    wasWritten = true;
			} catch (Exception e) {
			    System.err.println(e);
			    wasWritten = false;
			}
		    }
		if (wasWritten == false) {
		    synchronized (System.out) {
			System.out.println(event);
		    }
		}
	    }
	}
    }
}
