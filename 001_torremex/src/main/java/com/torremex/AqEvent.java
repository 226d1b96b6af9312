package com.torremex;

import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.FileDesc;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.util.I18NConvert;
import com.limegroup.gnutella.xml.LimeXMLDocument;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.Set;

import java.io.OutputStreamWriter;

/**
 * Turns core events into one text line each, with fields joined by kSep and a trailing newline,
 * and writes it as UTF-8 to the front-end socket.
 */
public class AqEvent {
   
   /**
    * When false, signalEvent returns at once. AqMain.dispatch also stops reading commands after
    * the one that cleared it.
    */
   public static boolean shouldSignalEvents = true;
   
   /**
    * Field separator. A field value that contains this text cannot be told apart from a boundary
    * between fields, so fieldValue strips it from free-text values.
    */
   private final static String kSep = "<aq/>";
   
   // writes events to the front-end socket; created lazily on the first event
   private static OutputStreamWriter writer = null;
   
   // ===================================================================================================
   // EVENT TYPE CONSTANTS
   // ===================================================================================================
   public final static int kLWEventConnectionInitialized       = 1;
   public final static int kLWEventConnectionClosed            = 2;
   /**
    * These numbers go out as the first field of every line, so changing one changes the wire
    * format. They are not in numeric order.
    */
   public final static int kLWEventConnectionsUpdated		   = 14;
   public final static int kLWEventQueryResult                 = 5;
   public final static int kLWEventAddUpload                   = 6;
   public final static int kLWEventRemoveUpload                = 7;
   public final static int kLWEventUpdateUploadStats			   = 8;
   public final static int kLWEventUploadsUpdated			   = 12;
   public final static int kLWEventAddDownload                 = 9;
   public final static int kLWEventRemoveDownload              = 10;
   public final static int kLWEventUpdateDownloadStats  	   = 11;
   public final static int kLWEventDownloadsUpdated			   = 13;
   public final static int kLWEventCorruptDownload 			   = 15;
   public final static int kLWEventAddSharedFile				   = 16;
   public final static int kLWEventCoreInitialized			   = 99;

   // replaces every occurrence of target with replacement
   private static String replaceStringWithString(String string, String target, String replacement) {
      // Each pass searches again from the start of the string. The target must be non-empty and
      // must not occur inside the replacement; otherwise the loop never ends (for example, target
      // "a" with replacement "aa").
      int position;

      while (-1 < (position = string.indexOf(target))) {
         string =
            new StringBuffer()
               .append(string.substring(0, position))
               .append(replacement)
               .append(string.substring(position + target.length())).
             toString();
      }
      return string;
   }
   
   /**
    * A null input returns null. The "&"-prefixed forms must be replaced before the bare forms;
    * otherwise "&apos;" would become "&'". Example: "Don&apos;t" becomes "Don't", and "Rock &amp;
    * Roll" becomes "Rock & Roll".
    */
   private static String correctedString(String string) {
      if (string == null) return null;
      string = replaceStringWithString(string, "&amp;", "&");
      string = replaceStringWithString(string, "&apos;", "'");
      string = replaceStringWithString(string, "apos;", "'");
      string = replaceStringWithString(string, "amp;", "");
      return string;
   }
   
   /**
    * Flattens a value to one line and removes kSep, so a name or tag that holds a newline or the
    * separator cannot split the line or shift later fields. A null input returns null.
    */
   private static String fieldValue(String string) {
      if (string == null) return null;
      string = string.replace('\r', ' ').replace('\n', ' ');
      return replaceStringWithString(string, kSep, "");
   }
   
   /**
    * Any error while closing is ignored.
    */
   public static void closeStream() {
	   try {
		   if (writer != null)
			   writer.close();
	   }
	   catch (Exception e) {}
   }
   
   /*
    * **********************************************************************************
    * Cases with 0 parameters
    * **********************************************************************************
    */
   
   // e.g. core initialization and the periodic "updated" events.
   public static void signalEvent(int eventType) {
      // With every parameter null, the default case sends only the type number. For example, 99 is
      // sent as the line "99".
      signalEvent(eventType, null, null, null);
   }
   
   
   
   
   /*
    * **********************************************************************************
    * Cases with 1 parameter
    * **********************************************************************************
    */
   
   
   // 1 -  send the connection that was just initalized.
   // 16 - shared file loaded, send its sha1 urn.
   public static void signalEvent(int eventType, Object o1) {
	   signalEvent(eventType, o1, null, null);
   }
   
   
   /*
    * **********************************************************************************
    * Cases with 2 parameters
    * **********************************************************************************
    */
   
   public static void signalEvent(int eventType, Object o1, Object o2) {
      signalEvent(eventType, o1, o2, null);
   }
   
   
   /*
    * **********************************************************************************
    * Cases with 3 parameters
    * **********************************************************************************
    */
   
   // builds the event line for the given type and writes it to the front-end.
   public static void signalEvent(int eventType, Object o1, Object o2, Object o3) {
	   
	   if (!shouldSignalEvents)
		   return;
	   
	   // The writer is created on the first event. If creation fails it stays null, the event is
	   // built but dropped, and the next call tries again. Only one thread creates it, so all lock
	   // the same one.
	   synchronized(AqEvent.class) {
		   if (writer == null) {
			   try
			   {
				   writer = new OutputStreamWriter(AqMain.rSocket.getOutputStream(), "UTF-8");
			   } catch (Exception e)
			   {
				   e.printStackTrace();
			   }
			   
		   }
	   }
	   
	   String event = null;
      // All cases share one block scope. That is why locals get distinct names (c/c2, u/u2/u3,
      // e/e2/e3/e5, exc), and why index, ua, bh, sha1 and p3 are declared once and reused by later
      // cases.
      switch (eventType) {
      
	      /*
	       * Initialized connection : send ip, port, user agent, connection type
	       */
      	case kLWEventConnectionInitialized:
      		
      		// o1 must be a Connection; any other type throws ClassCastException.
      		Connection c = (Connection) o1;
      		
      		// A null user agent is sent as an empty field so the line still has five fields.
      		String ua = "";
      		if (c.getUserAgent() != null) ua = fieldValue(c.getUserAgent());
      		
      		String connectionType;
      		// The supernode check comes first, so a connection reporting both is labelled
      		// Ultrapeer.
      		if (c.isSupernodeConnection()) connectionType = "Ultrapeer";
      		else if (c.isLeafConnection()) connectionType = "Leaf";
      		else connectionType = "Peer";
      		
      		event = new StringBuffer()
    		   	.append(eventType).append(kSep)
    			.append(c.getAddress()).append(kSep)
    			.append(c.getPort()).append(kSep)
    			.append(ua).append(kSep)
    			.append(connectionType)
    		   .toString();
      		break; 
      	
      	/*
      	 * Connection closed : send ip and port.
      	 */
      	case kLWEventConnectionClosed:
      	
      		Connection c2 = (Connection) o1;
      		
      		event = new StringBuffer()
	    		.append(eventType).append(kSep)
	   			.append(c2.getAddress()).append(kSep)
	   			.append(c2.getPort())
	   		  .toString();
      		break;

      	/*
      	 * Query result : 
      	 * 		+ query index
      	 *   	+ ip & port
      	 *   	+ speed
      	 *   	+ size
      	 *   	+ name
      	 *   	+ hash
      	 *   	+ bitrate
      	 *   	+ local response index
      	 *   	+ browse host flag
      	 *   	+ artist, album, title
      	 *   	+ number of alternate locations
      	 */
        case kLWEventQueryResult:
           RemoteFileDesc r = (RemoteFileDesc) o1;
           HostData hd = (HostData) o2;
           Set locs = (Set) o3;
           
           // This is -1 when the result's GUID string is not in AqEventHandler.queries.
           int queryIndex = AqEventHandler.queries.indexOf(new GUID(hd.getMessageGUID()).toString());
           
           // These three vectors are appended together so one position refers to the same result,
           // its alternate-location set and its query GUID. Results come on several connection
           // threads, so the appends and the position are taken under one lock.
           int localIndex;
           synchronized(AqEventHandler.responses) {
	           AqEventHandler.responses.add(r);
	   		   AqEventHandler.alts.add(locs);
	   		   AqEventHandler.queryGUIDs.add(new GUID(hd.getMessageGUID()));
	   		   
	   		   // The position of this result in the three vectors. For example, it is 2 for the third
	   		   // result ever received.
	   		   localIndex = AqEventHandler.responses.size() - 1;
           }
   		   
   		   int bitrate = 0;
   		   
   		   String artist = "";
   		   String album = "";
   		   String title = "";
   		   
	   	   if (r.getXMLDoc() != null) {
	   		    LimeXMLDocument xml = r.getXMLDoc();
	      		
	      		// bitrate stays 0 when the tag is missing or is not an integer.
	      		String value = xml.getValue("audios__audio__bitrate__");
	      		if (value != null) {
	      			try {
	      				bitrate = (new Integer(value)).intValue();
	      			} catch (Exception e) {}
	      		}

	      		// correctedString and fieldValue yield null for a missing tag; the following lines
	      		// turn it into "".
	      		artist = fieldValue(correctedString(xml.getValue("audios__audio__artist__")));
	      		album = fieldValue(correctedString(xml.getValue("audios__audio__album__")));
	      		title = fieldValue(correctedString(xml.getValue("audios__audio__title__")));

	           // send back artist, album and title to manage ID3-Encoded mp3s as well
	   		   if (artist == null) artist = "";
	   		   if (album == null) album = "";
	   		   if (title == null) title = "";
	   	   }
	   	   
	   	   String filename = r.getFileName();
	   	   filename = fieldValue(I18NConvert.instance().compose(filename));
	   	   
	   	   // if browsehost enabled, store this IP as a browsable host
	   	   int bh = (hd.isBrowseHostEnabled() ? 1 : 0);
	   	   
	   	   // The key is "ip:port". Only the first HostData seen for a host is kept; later ones are
	   	   // ignored.
	   	   synchronized(AqEventHandler.hosts) {
		   	   if ((bh == 1) && (!AqEventHandler.hosts.containsKey(hd.getIP() + ":" + hd.getPort()))) {
		   		   AqEventHandler.hosts.put(hd.getIP() + ":" + hd.getPort(), hd);
		   	   }
	   	   }
        
	   	   String sha1 = "";
	   	   
	   	   // An empty field means no SHA1 is known.
	   	   if (r.getSHA1Urn() != null)
		   	   sha1 = r.getSHA1Urn().toString();
		   
	   	   
	   	   // Fifteen fields. o3 must be non-null because its size is read here, and it is also
	   	   // stored in alts.
	   	   event = new StringBuffer()
		    		.append(eventType).append(kSep)
	    			.append(queryIndex).append(kSep)
	    			.append(hd.getIP()).append(kSep)
	    			.append(hd.getPort()).append(kSep)
	    			.append(hd.getSpeed()).append(kSep)
	    			.append(r.getSize()).append(kSep)
	    			.append(filename).append(kSep)
	    			.append(sha1).append(kSep)
	    			.append(bitrate).append(kSep)
	    			.append(localIndex).append(kSep)
	    			.append(bh).append(kSep)
	    			.append(artist).append(kSep)
	    			.append(album).append(kSep)
	    			.append(title).append(kSep)
	    			.append(locs.size())
	    		.toString();
	   	   	
           break;

        /*
         * Add upload : 
         * 		+ host
         *   	+ upload index
         *   	+ name
         *   	+ user agent
         *   	+ state
	     *      + amount requested
	     *      + path
	     *      + browse host flag
	     *      + gnutella port
         */
        case kLWEventAddUpload:

           Uploader u = (Uploader) o1;
           // This is null if the upload was not registered through addUpload; StringBuffer then
           // appends the text "null".
           String index;
           synchronized(AqEventHandler.uploadsToIndices) {
	           index = (String) AqEventHandler.uploadsToIndices.get(u);
           }
           
           ua = "";
           if (u.getUserAgent() != null) ua = fieldValue(u.getUserAgent());
           
           String p = "";
           if (u.getFileDesc() != null) p = fieldValue(u.getFileDesc().getPath());
          
           bh = (u.isBrowseHostEnabled() ? 1 : 0);
           
	   	   event = new StringBuffer()
		    		.append(eventType).append(kSep)
	    			.append(u.getHost()).append(kSep)
	    			.append(index).append(kSep)
	    			.append(fieldValue(u.getFileName())).append(kSep)
	    			.append(ua).append(kSep)
	    			.append(u.getState()).append(kSep)
	    			.append(u.getAmountRequested()).append(kSep)
	    			.append(p).append(kSep)	    		
	    			.append(bh).append(kSep)
	    		    .append(u.getGnutellaPort())
	    		.toString();
	   	   
	   	   break;

        /*
         * Remove upload :
         * 		+ upload index
         */
        case kLWEventRemoveUpload:

            Uploader u2 = (Uploader) o1;
            synchronized(AqEventHandler.uploadsToIndices) {
 	           index = (String) AqEventHandler.uploadsToIndices.get(u2);
            }
 	   		
 	   	   event = new StringBuffer()
 		    		.append(eventType).append(kSep)
 	    			.append(index)
 	    		.toString();
 	   	    
 	   	    break;

        /*
         * Update upload :
         * 		+ host
         *   	+ upload index
         *   	+ name
         *   	+ state
         *   	+ size  
         *   	+ amount uploaded
         *   	+ rate
         *      + avg rate 
         */
        case kLWEventUpdateUploadStats:

           Uploader u3 = (Uploader) o1;
           synchronized(AqEventHandler.uploadsToIndices) {
 	           index = (String) AqEventHandler.uploadsToIndices.get(u3);
           }
           
           float measuredBw = 0F;
           float averageBw = 0F;
           try {
        	   // Both rates are scaled by 1024 before sending. If either getter throws, the rates
        	   // remain at 0 (a failure on the second leaves only the first set).
        	   measuredBw = u3.getMeasuredBandwidth() * 1024;
        	   averageBw = u3.getAverageBandwidth() * 1024;
           } catch (Exception e) {}
        		
 	   	   event = new StringBuffer()
 		    		.append(eventType).append(kSep)
 	    			.append(u3.getHost()).append(kSep)
 	    			.append(index).append(kSep)
 	    			.append(fieldValue(u3.getFileName())).append(kSep)
 	    			.append(u3.getState()).append(kSep)
 	    			.append(u3.getFileSize()).append(kSep)
 	    			.append(u3.getTotalAmountUploaded()).append(kSep)
 	    			.append(measuredBw).append(kSep)
 	    			.append(averageBw)
 	    		.toString();
 	   	    
 	   	    break;
        
        /*
         * Add download :
         * 		+ download index
         * 		+ name
         * 		+ state
         *      + content length
         *      + amount read
         *      + sha1
         */
        case kLWEventAddDownload:
	    	
	    	// The Downloader passed in by AqEventHandler must be a ManagedDownloader, or this cast
	    	// throws.
	    	ManagedDownloader e = (ManagedDownloader) o1;
	    	synchronized(AqEventHandler.downloadsToIndices) {
		    	index = (String) AqEventHandler.downloadsToIndices.get(e);
	    	}
	    	
	    	sha1 = "";
	    	
	    	if (e.getDownloadSHA1() != null)
	    		sha1 = e.getDownloadSHA1().toString();
	    	
 	   	   event = new StringBuffer()
		    		.append(eventType).append(kSep)
	    			.append(index).append(kSep)
	    			.append(fieldValue(e.getFileName())).append(kSep)
	    			.append(e.getState()).append(kSep)
	    			.append(e.getContentLength()).append(kSep)
	    			.append(e.getAmountRead()).append(kSep)
	    			.append(sha1)
	    		.toString();
	
	    	break;
	    	
        /*
         * Remove download :
         * 		+ download index
         */
        case kLWEventRemoveDownload:

	    	ManagedDownloader e5 = (ManagedDownloader) o1;
	    	synchronized(AqEventHandler.downloadsToIndices) {
		    	index = (String) AqEventHandler.downloadsToIndices.get(e5);
	    	}
	    	
 	   	   event = new StringBuffer()
		    		.append(eventType).append(kSep)
	    			.append(index)
	    		.toString();
 	   	   
 	   	   // For a cancelled download, the file on disk is deleted after the remove line has been
 	   	   // built.
 	   	   if (e5.isCancelled() && e5.getFile() != null)
 	   		   e5.getFile().delete();
 	   		   
	    	break;

        /*
         * Update download :
         * 		+ download index
         *   	+ state
         *   	+ size 
         *   	+ amount read
         *   	+ rate
         *      + avg rate
         *      + num active sources
         *      + num busy sources
         *      + num possible sources
         *      + num queued sources
         *      + path
         *      + hosts
         */
        case kLWEventUpdateDownloadStats:
              
           ManagedDownloader e3 = (ManagedDownloader) o1;
           synchronized(AqEventHandler.downloadsToIndices) {
	           index = (String) AqEventHandler.downloadsToIndices.get(e3);
           }
           
           String p3 = "";
           if (e3.getFile() != null) p3 = fieldValue(e3.getFile().getAbsolutePath());
           
	       float measuredBw2 = 0F;
	       float averageBw2 = 0F;
           try {
        	   measuredBw2 = e3.getMeasuredBandwidth() * 1024;
        	   averageBw2 = e3.getAverageBandwidth() * 1024;
           } catch (Exception exc) {}

           String hosts = "";
           
           // Each host is written as "address:port,", so the field is empty when there are no
           // hosts and otherwise ends with a comma, for example "a:1,b:2,".
           Iterator i = e3.getHosts();
           
           while (i.hasNext()) {
        	   Endpoint end = (Endpoint) i.next();
        	   
        	   hosts += end.getAddress() + ":" + end.getPort() + ",";
           }
           
	   	   event = new StringBuffer()
		    		.append(eventType).append(kSep)
	    			.append(index).append(kSep)
	    			.append(e3.getState()).append(kSep)
	    			.append(e3.getContentLength()).append(kSep)
	    			.append(e3.getAmountRead()).append(kSep)
	    			.append(measuredBw2).append(kSep)
	    			.append(averageBw2).append(kSep)
	    			.append(e3.getActiveHostCount()).append(kSep)
	    			.append(e3.getBusyHostCount()).append(kSep)
	    			.append(e3.getPossibleHostCount()).append(kSep)
	    			.append(e3.getQueuedHostCount()).append(kSep)
	    			.append(p3).append(kSep)
	    			.append(hosts)
	    		.toString();
	   	   	
           break;
            
        /*
         * Corrupt download :
         *  + download index
         */
        case kLWEventCorruptDownload:
            
            ManagedDownloader e2 = (ManagedDownloader) o1;
            synchronized(AqEventHandler.downloadsToIndices) {
  	           index = (String) AqEventHandler.downloadsToIndices.get(e2);
            }
            
 	   	   event = new StringBuffer()
 		    		.append(eventType).append(kSep)
 	    			.append(index)
 	    		.toString();
 	   	   
 	   	    break;
 	   	    
 	   	 /*
  	   	  * Shared file :
  	   	  *  + sha1 urn
  	   	  */
 	   	case kLWEventAddSharedFile:
 		   
 	   		FileDesc f = (FileDesc) o1;
 	   		
 	   		event = new StringBuffer()
 		    		.append(eventType).append(kSep)
 	    			.append(f.getSHA1Urn())
 	    		.toString();
 	   	    
 	   	     break;
        
         /*
          * Core initialized : handled by the default case.
          */
        case kLWEventCoreInitialized:
	       
        // default case should handle all of the non-aq events ;)
        default:
           
           String p1 = "";
           String p2 = "";
           // Reuses p3, which is declared in the download-stats case.
           p3 = "";
           
           // each parameter that is present is appended as its string form
           if (o1 != null)
	           p1 = kSep + o1.toString();
           if (o2 != null)
	           p2 = kSep + o2.toString();
           if (o3 != null)
	           p3 = kSep + o3.toString();
           
           event = new StringBuffer()
           		.append(eventType)
           		.append(p1)
           		.append(p2)
           		.append(p3)
           	.toString();
     }
      
      
     // Locking the writer keeps each line whole when the update threads and core callbacks signal
     // at the same time. A failed write only prints the stack trace, and that event is lost.
     if (event != null && writer != null) {
    	 synchronized(writer) {
		      try {
		    	  writer.write(event);
		    	  writer.write("\n");
		    	  writer.flush();
		      }
		      catch (Exception e)
		      {
		    	  e.printStackTrace();
		      }
    	 }
      }
   }
}
