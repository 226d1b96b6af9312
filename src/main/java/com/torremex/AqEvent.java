/*
 * Turns notifications from the Gnutella core into one text line per event on standard output,
 * written as UTF-8. Each line holds the numeric event type, then its fields, each preceded by the
 * <aq/> separator. signalEvent is the single entry point: the shorter overloads pad with nulls,
 * and a switch on the type picks which fields to read from the objects passed in. Query results
 * are also appended to AqEventHandler's shared vectors and host map, and download events read that
 * class's downloader-to-index map. downloadStateCache holds the last stats line for each
 * downloader so that an identical repeat is dropped, and shouldSignalEvents switches output
 * between normal events and the shutdown-progress codes.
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

public class AqEvent {
    
    /**
     * While true, only types below 90 are emitted; once false, only types 90 and above are, so
     * clearing it switches output to shutdown progress.
     */
    public static boolean shouldSignalEvents = true;
    
    /**
     * Field separator inside each line; fieldValue strips it from free-text values so they cannot
     * add extra fields.
     */
    public static final String kSep = "<aq/>";
    
    /**
     * Created lazily by the first signalEvent call and shared by all later calls, which also lock
     * on it while writing.
     */
    public static OutputStreamWriter writer = null;
    
    /**
     * Maps each downloader to the last stats line written for it; an entry is removed when its
     * download is removed. Synchronized, because stats and removal come from different threads.
     */
    public static Map downloadStateCache = Collections.synchronizedMap(new HashMap());
    
    /* Event Constants */
    public final static int kLWEventConnectionInitialized = 1;
    public final static int kLWEventConnectionClosed = 2;
    public final static int kLWEventUpdateConnectionStats = 3;
    public final static int kLWEventConnectionsUpdated = 14;
    
    public final static int kLWEventQueryResult = 5;
    
    public final static int kLWEventAddUpload = 6;
    public final static int kLWEventRemoveUpload = 7;
    public final static int kLWEventUpdateUploadStats = 8;
    public final static int kLWEventUploadsUpdated = 12;
    
    public final static int kLWEventAddDownload = 9;
    public final static int kLWEventRemoveDownload = 10;
    public final static int kLWEventUpdateDownloadStats = 11;
    public final static int kLWEventDownloadsUpdated = 13;
    
    
    // The following are signalled while the core is shutting down
    public final static int kShutdownHostCache= 90;
    /**
     * signalEvent compares against kShutdownHostCache, so every shutdown code must stay at or
     * above 90 and every normal event below it.
     */
    public final static int kShutdownSettingsHandler = 91;
    
    public final static int kShutdownDownloadsCache = 93;
    public final static int kShutdownURNCache = 94;
    public final static int kShutdownCreationTime = 95;
    public final static int kShutdownTigerTree = 96;
    
    /* end Constants */
    
    
    
    public static String replaceStringWithString(String string, String occurrence,
    String replacement) {
        // Rescans from the start after each replacement until no occurrence remains, so
        // replacements can cascade: replacing "ab" with "" in "aabb" gives "ab" and then "".
        int index = string.indexOf(occurrence);
        while (index > -1) { // While occurrences are found, replace them
            string = new StringBuffer().append(string.substring(0, index)).append(
                replacement).append(
            string.substring(index + occurrence.length())).
            toString();
            index = string.indexOf(occurrence);
        }
        return string;
    }

    /**
     * Flattens a value to one line and removes the separator, so a filename or tag containing a
     * newline or "<aq/>" cannot split the line or shift later fields; null passes through so
     * callers can apply their own defaults.
     */
    private static String fieldValue(String s) {
        if (s == null)
            return null;
        s = s.replace('\r', ' ').replace('\n', ' ');
        return replaceStringWithString(s, kSep, "");
    }

    /**
     * Turns "&amp;" back into "&" first, then "&apos;" and the bare "apos;" into an apostrophe, and
     * removes a bare "amp;". Handling the ampersand forms first means "Rock &apos;n Roll" becomes
     * "Rock 'n Roll" rather than keeping the "&", and "Rock &amp; Roll" becomes "Rock & Roll".
     */
    public static String correctedString(String s) {
        if (s == null)
            return null;
            
        s = replaceStringWithString(s, "&amp;", "&");
        s = replaceStringWithString(s, "&apos;", "'");
        s = replaceStringWithString(s, "apos;", "'");
        
        s = replaceStringWithString(s, "amp;", "");
        
        return s;
    }
    
    /**
     * Convenience overloads; missing objects become null, which the default case leaves out of the
     * line.
     */
    public static void signalEvent(int type) {
    	signalEvent(type, null, null, null);
    }

    public static void signalEvent(int type, Object o1) {
        signalEvent(type, o1, null, null);
    }

    public static void signalEvent(int type, Object o1, Object o2) {
        signalEvent(type, o1, o2, null);
    }

    /**
     * Each branch builds the line into event, or leaves it null to emit nothing; the cases cast o1
     * to o3 to fixed types, so passing a different object fails with a ClassCastException.
     */
    public static void signalEvent(int type, Object o1, Object o2, Object o3) {
    	
    	// Together these two checks keep exactly one family of codes live: with the flag set, 5
    	// passes and 91 is dropped; with it cleared, 91 passes and 5 is dropped.
    	if (!(shouldSignalEvents) && (type < kShutdownHostCache))
    		return;
    		
    	if ((shouldSignalEvents) && (type >= kShutdownHostCache))
    		return;
    			
        String event = null;

        // If creating the writer fails, it stays null, the next call tries again, and this line
        // falls back to System.out.println below. Only one thread creates it, so all lock the same
        // one.
        synchronized (AqEvent.class) {
            if (writer == null) {
                try {
                    writer = new OutputStreamWriter(System.out, "UTF-8");
                }
                catch (Exception e) {
                    System.err.println(e);
                }
            }
        }
        
        RemoteFileDesc r;
        HostData hd;
        Set locs;
        ManagedConnection c;
        Uploader u;
        ManagedDownloader d;
        int quality;
        int queryIndex;
        int localIndex;
        LimeXMLDocument xml;
        int bitrate;
        String filename;
        String artist;
        String album;
        String title;
        String ua;
        String sha1;
        boolean bh;
        String p = "";
        String hosts = "";

        switch (type) {
            // Result lines carry, in order: query index, IP, port, quality, speed, size, filename,
            // SHA-1 URN, bitrate, local index, browse-host flag, artist, album, title and
            // alternate-location count.
            case kLWEventQueryResult:
                r = (RemoteFileDesc) o1;
                hd = (HostData) o2;
                locs = (Set) o3;

                // Negative quality is raised to 0. A quality of 3 becomes 4 when the speed is
                // measured and above 2000: quality 3 at measured speed 2500 gives 4, while the
                // same speed unmeasured stays 3.
                quality = hd.getQuality();
                if (quality < 0)
                	quality = 0;
                	
                if ((quality == 3) && (hd.getSpeed() > 2000) && (hd.isMeasuredSpeed())) 
                {
                    // highly rated
                    quality = 4;
                }

                // Position of this result's query GUID string in AqEventHandler.queries, or -1 if
                // that query is not listed.
                queryIndex = AqEventHandler.queries.indexOf(new GUID(hd.getMessageGUID()).toString());

                // The three vectors are appended together, so one index picks out the result, its
                // alternate locations and its query GUID; localIndex is that shared index, for
                // example 0 for the first result. Results come on several connection threads, so
                // the appends and the index are taken under one lock.
                synchronized (AqEventHandler.responses) {
                    AqEventHandler.responses.add(r);
                    AqEventHandler.alts.add(locs);
                    AqEventHandler.queryGUIDs.add(new GUID(hd.getMessageGUID()));
                    localIndex = AqEventHandler.responses.size() - 1;
                }

                bitrate = 0;
                artist = null;
                album = null;
                title = null;

                // Bitrate, artist, album and title come only from the attached XML. A bitrate that
                // does not parse stays 0, and any bitrate above 1000 is later also sent as 0.
                xml = r.getXMLDoc();
                if (xml != null) {
                    String value = xml.getValue("audios__audio__bitrate__");
                    if (value != null) {
                        try {
                            bitrate = Integer.parseInt(value);
                        } catch (Exception e) {
                            bitrate = 0;
                        }
                    }
                    
                    artist = fieldValue(correctedString(xml.getValue("audios__audio__artist__")));
                    album = fieldValue(correctedString(xml.getValue("audios__audio__album__")));
                    title = fieldValue(correctedString(xml.getValue("audios__audio__title__")));
                }

                // Filename is composed by I18NConvert, then flattened like the tags.
                filename = fieldValue(I18NConvert.instance().compose(r.getFileName()));

                if (bitrate > 1000)
                    bitrate = 0;

                if (artist == null)
                    artist = "";

                if (album == null)
                    album = "";

                if (title == null)
                    title = "";

                bh = hd.isBrowseHostEnabled();
                if (bh) {
                    synchronized (AqEventHandler.hosts) {
                        if (!(AqEventHandler.hosts.containsKey(new StringBuffer().append(hd.getIP()).append(":").append(hd.getPort()).toString()))) {
                            GUID cguid = new GUID(hd.getClientGUID());
                            AqEventHandler.hosts.put(new StringBuffer().append(hd.getIP()).append(":").append(hd.getPort()).toString(), cguid);
                        }
                    }
                }

                // An absent SHA-1 URN is sent as an empty field, which keeps later fields in
                // place.
                sha1 = "";
                if (r.getSHA1Urn() != null) {
                    sha1 = r.getSHA1Urn().toString();
                }

                /* The browse host flag is sent as 1 or 0 */

                event = new StringBuffer().append(type).append(kSep).append(queryIndex).append(
                        kSep).append(hd.getIP()).append(kSep).append(
                        hd.getPort()).append(kSep).append(quality).append(
                        kSep).append(hd.getSpeed()).append(kSep).append(
                        r.getSize()).append(kSep).append(filename).append(
                        kSep).append(sha1).append(kSep).append(
                        bitrate).append(kSep).append(localIndex).append(
                        kSep).append(bh?1:0).append(kSep).append(
                        artist).append(kSep).append(album).append(
                        kSep).append(title).append(kSep).append(
                        locs.size()).
                toString();

                break;

            // Labels the connection Ultrapeer when either supernode test holds, Leaf when only the
            // supernode-client test holds, and Peer otherwise; the line carries address, port,
            // user agent and that label.
            case kLWEventConnectionInitialized:
                c = (ManagedConnection) o1;
                ua = fieldValue(c.getUserAgent());
                String connectionType;
                if (c.isClientSupernodeConnection() || c.isSupernodeConnection()) {
                    connectionType = "Ultrapeer";
                } else if (c.isSupernodeClientConnection()) {
                    connectionType = "Leaf";
                } else {
                    connectionType = "Peer";
                }
                if (ua == null)
                    ua = "";
                    
                event = new StringBuffer().append(type).append(kSep).append(c.getAddress()).append(kSep).append(c.getPort()).
                        append(kSep).append(ua).append(kSep).append(connectionType).
                toString();
                break;
                
            // Close and stats updates share one format: address and port only.
            case kLWEventConnectionClosed:
            case kLWEventUpdateConnectionStats:
                c = (ManagedConnection) o1;

                event = new StringBuffer().append(type).append(kSep).append(
                        c.getAddress()).append(kSep).append(
                        c.getPort()).
                toString();
                break;

            // Sends host, index, filename, user agent, state, amount requested, shared file path
            // (empty when there is no file descriptor), browse-host flag as 1 or 0, and Gnutella
            // port.
            case kLWEventAddUpload:
                u = (Uploader) o1;
                ua = fieldValue(u.getUserAgent());
                bh = u.isBrowseHostEnabled();
                
                if (u.getFileDesc() != null)
                    p = fieldValue(u.getFileDesc().getPath());
                    
                if (ua == null)
                    ua = "";

                event = new StringBuffer().append(type).append(kSep).append(
                        u.getHost()).append(kSep).append(
                        u.getIndex()).append(kSep).append(
                        fieldValue(u.getFileName())).append(kSep).append(
                        ua).append(kSep).append(
                        u.getState()).append(kSep).append(
                        u.getAmountRequested()).append(kSep).append(				
                        p).append(kSep).append(
                        bh ? 1 : 0).append(kSep).append(
                        u.getGnutellaPort()).
                toString();
                break;

            case kLWEventRemoveUpload:
                u = (Uploader) o1;
                event = new StringBuffer().append(type).append(kSep).append(
                        u.getHost()).append(kSep).append(
                        u.getIndex()).append(kSep).append(
                        fieldValue(u.getFileName())).append(kSep).append(
                        u.getState()).
                toString();

                break;
            // Bandwidth values are multiplied by 1024 before sending; if a call throws, any value
            // not yet read stays 0.
            case kLWEventUpdateUploadStats:
                u = (Uploader) o1;
                
                float measuredBw = 0.f;
                float averageBw = 0.f;
                
                try {
                	measuredBw = u.getMeasuredBandwidth() * 1024f;
                	averageBw = u.getAverageBandwidth() * 1024f;
                }
                catch (Exception e) {
                }
                
                event = new StringBuffer().append(type).append(kSep).append(
                        u.getHost()).append(kSep).append(
                        u.getIndex()).append(kSep).append(
                        fieldValue(u.getFileName())).append(kSep).append(
                        u.getState()).append(kSep).append(
                        u.getFileSize()).append(kSep).append(
                        u.getTotalAmountUploaded()).append(kSep).append(measuredBw).append(kSep).append(averageBw).
                toString();
                break;

            // The index is the string AqEventHandler.addDownload stored for this downloader; the
            // fields are index, filename, state, content length and amount read.
            case kLWEventAddDownload:
                d = (ManagedDownloader) o1;
                String index = (String) AqEventHandler.downloadsToIndices.get(d);
                if (index == null) {
                    // No index is known for this downloader,
                    // so the empty string is sent instead
                    index = "";
                }
                event = new StringBuffer().append(type).append(kSep).append(
                        index).append(kSep).append(
                        fieldValue(d.getFileName())).append(kSep).append(
                        d.getState()).append(kSep).append(
                        d.getContentLength()).append(kSep).append(
                        d.getAmountReadDW()).
                toString();

                break;
            case kLWEventRemoveDownload:
                d = (ManagedDownloader) o1;

                index = (String) AqEventHandler.downloadsToIndices.get(d);
                if (index == null) {
                    // No index is known for this downloader,
                    // so the empty string is sent instead
                    index = "";
                }

                event = new StringBuffer().append(type).append(kSep).append(
                        index).
                toString();
                
                // Drops this downloader's cached stats line; AqEventHandler.removeDownload sends
                // the final stats line just before this event.
                downloadStateCache.remove(d);
                
                // Delete the file unless the download is in state 4, 7 or 9
                int s = d.getState();
                if (d.getFile() != null)
                {
                    if (!(s == ManagedDownloader.COMPLETE) && !(s == 7) && !(s == ManagedDownloader.CORRUPT_FILE))
                    {
                    	d.getFile().delete();
                    }
                }
                break;

            case kLWEventUpdateDownloadStats:
                d = (ManagedDownloader) o1;

                index = (String) AqEventHandler.downloadsToIndices.get(d);
                if (index == null) {
                    // No index is known for this downloader,
                    // so the empty string is sent instead
                    index = "";
                }

                // The path field is the absolute path of the downloader's file, or empty when it
                // has none.
                p = "";
                if (d.getFile() != null) {
                    p = fieldValue(d.getFile().getAbsolutePath());
                }

                measuredBw = 0.f;
                averageBw = 0.f;
                
                try {
                	measuredBw = d.getMeasuredBandwidth() * 1024f;
                	averageBw = d.getAverageBandwidth() * 1024f;
                }
                catch (Exception e) {
                }
                
                // A negative content length is sent as 1, so the length, and the amount read in
                // states 11 and 12, never go out negative; -1 becomes 1.
                int l = d.getContentLength();
                if (l < 0)
                	l = 1;
                
                // In states 11 and 12 the whole length is reported as read
                int amountRead = 0;
                if ((d.getState() == ManagedDownloader.HASHING) || (d.getState() == ManagedDownloader.SAVING)) 
                {
                	amountRead = l;
                }
                else 
                {
                	amountRead = d.getAmountReadDW();
                }

				/*
				 * 	A comma-delimited hosts list for the download
				 */
				hosts = "";
                Iterator i = d.getHosts();
                while (i.hasNext()) {
                	Endpoint e = (Endpoint) i.next();
                	hosts = new StringBuffer().append(hosts).append(e.getAddress()).append(":").append(e.getPort()).append(",").toString();
                }


                // Stats fields are: index, state, length, amount read, measured and average
                // bandwidth, downloader count, busy host count, file count, queued host count,
                // path and hosts list.
                event = new StringBuffer().append(type).append(kSep).append(
                        index).append(kSep).append(
                        d.getState()).append(kSep).append(
                        l).append(kSep).append(
                        amountRead).append(kSep).append(
                        measuredBw).append(kSep).append(
                        averageBw).append(kSep).append(
                        d.numberOfDownloaders()).append(kSep).append(
                        d.getBusyHostCount()).append(kSep).append(
                        d.numberOfFiles()).append(kSep).append(
                        d.getQueuedHostCount()).append(kSep).append(
                        p).append(kSep).append(
                        hosts).
                toString();
                
                String lastWrittenString = (String) downloadStateCache.get(d);
                
                // The whole line is compared, so any changed field, including a bandwidth value,
                // produces output.
                if ((lastWrittenString == null) || !(lastWrittenString.equals(event))) {
                	downloadStateCache.put(d, event);
                	// We have a new line. Let it go down the pipe
                }
                else {
                	// Unchanged since the last line written; skip it
                	event = null;
                }
                break;
                
            // Other types, including the shutdown codes, send the type plus each non-null object's
            // string form after a separator. A null ahead of a non-null value shifts that value
            // left: (90, null, "x") gives "90<aq/>x".
            default:
            	o1 = o1 != null ?  new StringBuffer().append(kSep).append(o1).toString() : "";
            	o2 = o2 != null ? kSep + o2 : "";
            	o3 = o3 != null ? kSep + o3 : "";
            	
            	event = new StringBuffer().append(type).append(o1).append(o2).append(o3).toString();

                break;
                
        }

        // Locking the writer keeps lines from concurrent callers whole, and the flush after each
        // newline hands every line to the reader at once.
        if (event != null) {
            
            boolean wasWritten = false;
            
            if (writer != null) {
                synchronized (writer) {
                    try {
                        writer.write(event);
                        writer.write("\n");
                        writer.flush();
                        
                        wasWritten = true;
                    }
                    catch (Exception e) {
                        System.err.println(e);
                        wasWritten = false;
                    }
                }
            }
            
            // When there is no writer or the write failed, the line goes out through
            // System.out.println under System.out's lock, using the platform's default encoding
            // rather than UTF-8.
            if (! wasWritten) {
                synchronized (System.out) {
                    System.out.println(event);
                }
            }
        }
    }
}
