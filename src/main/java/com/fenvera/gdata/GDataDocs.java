/*
 * Lists, downloads, uploads, updates, deletes and moves entries of a document feed, using the
 * request helpers it inherits. Listing follows each page's "next" link and collects every entry
 * into one list. Updates build small Atom XML bodies by hand and escape all values through
 * escapeXml. Spreadsheet downloads swap in a second token passed to the constructor. Each public
 * operation catches its exceptions, passes them to the inherited callback, and returns null or
 * false.
 */
package com.fenvera.gdata;

import android.text.TextUtils;

import com.fenvera.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class GDataDocs extends GDataConnection
{	
	
	public static final String SERVICE = "writely";
	public static final String SERVICE_SPREADSHEET = "wise";
	/**
	 * Already percent-encoded, so it can be passed to getFolderUrl as a path segment without
	 * further encoding.
	 */
	public static final String ROOT_FOLDER = "folder%3Aroot";
	private static final String strEntryNormal
    		= "<entry xmlns=\"http://www.w3.org/2005/Atom\"> ";
	private static final String strCategoryFolder
		= "<category scheme=\"http://schemas.google.com/g/2005#kind\" " +
			"term=\"http://schemas.google.com/docs/2007#folder\"/> ";   
	public static final String BASE_URL = 
		"https://docs.google.com/feeds/default/private/full";
	// 5Mb = 5 * 1024 * 1024
	public static final int MAX_FILE_UPLOAD = 5 * 1024 * 1024;
	
    /**
     * Token used in place of the main one for download URLs that contain "/spreadsheets/".
     */
    private final String mAuthSpread;	
    
	/**
	 * Export format extensions offered for documents; presentations and spreadsheets have their
	 * own lists below.
	 */
	public static final CharSequence[] formatDocument = new CharSequence[]
    {
      "txt", "doc", "odt", "pdf", "rtf"
    };
	public static final CharSequence[] formatPresentation = new CharSequence[]
	{
      "txt", "ppt", "pdf"
	};
	public static final CharSequence[] formatSpreadSheet = new CharSequence[]
	{
      "xls", "csv", "ods", "tsv", "pdf"
	};
	// List of valide formats which can be used for upload.
	public static final HashMap<String,String> valideFormats = 
		new HashMap<String, String>();
	/**
	 * Keys are lower-case extensions, and HashMap lookups are case-sensitive, so "PDF" finds
	 * nothing. Several extensions share one type, such as tsv and tab, or ppt and pps.
	 */
	static
	{
		valideFormats.put("csv", "text/csv");
		valideFormats.put("tsv", "text/tab-separated-values");
		valideFormats.put("tab", "text/tab-separated-values");
		valideFormats.put("html", "text/html");
		valideFormats.put("htm", "text/html");
		valideFormats.put("doc", "application/msword");
		valideFormats.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		valideFormats.put("ods", "application/x-vnd.oasis.opendocument.spreadsheet");
		valideFormats.put("odt", "application/vnd.oasis.opendocument.text");
		valideFormats.put("rtf", "application/rtf");
		valideFormats.put("sxw", "application/vnd.sun.xml.writer");
		valideFormats.put("txt", "text/plain");
		valideFormats.put("xls", "application/vnd.ms-excel");
		valideFormats.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		valideFormats.put("pdf", "application/pdf");
		valideFormats.put("ppt", "application/vnd.ms-powerpoint");
		valideFormats.put("pps", "application/vnd.ms-powerpoint");
	}
	
	/**
	 * The etag is placed between strEntryHeader and strEntryMiddle as a single-quoted attribute.
	 * escapeXml turns a quote into "&apos;", so the value cannot end the attribute early.
	 */
	private static final String strEntryHeader = "<entry xmlns='http://www.w3.org/2005/Atom' " +
		"xmlns:gd='http://schemas.google.com/g/2005' gd:etag='";
	private static final String strEntryMiddle = "'><category scheme='http://schemas.google.com/g/2005#kind' " +
		"term='http://schemas.google.com/docs/2007#document'/>";
	private static final String strEntryEnd = "</entry>";

	
	public GDataDocs(String username, String auth, String authSpread)
	{
		super( BASE_URL, username, auth );
		mAuthSpread = authSpread;
		// Added to the shared defaults, so every later copy made by createDefaultProperty carries
		// this version header.
		addDefaultProperty( "GData-Version", "3.0" );
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Entries
	///////////////////////////////////////////////////////////////////////////
	
	public ArrayList<GEntryDoc> getEntryAll()
	{
		try
		{
			String urlStr = getBaseUrl();
			urlStr += "?showfolders=true";
			final ArrayList<GEntryDoc> listTitle 
				= new ArrayList<GEntryDoc>();
			// Each page yields the next URL or null, so the loop ends after the last page. Any
			// failure discards the pages already read and returns null.
			while( urlStr != null )
			{
				final String strResult = GDataConnection.doSend( 
					new URL( urlStr ), 
					"GET", null, 200, mDefaultProperty );
				// A next link's href is used as is, so the "showfolders" query is added only to
				// the first request.
				urlStr = parseResponse( listTitle, strResult );
			}
			return listTitle;
		}
		catch( Exception ex )
		{
			_OnException.OnException( ex );
		}
		return null;
	}
	
	
	public ArrayList<GEntryDoc> getEntryFolder( String folderid )
	{
		try
		{
			// A null or empty folderid falls back to the base feed, so it lists the same entries
			// as getEntryAll.
			String urlStr = getFolderUrl( folderid );
			urlStr += "?showfolders=true";
			final ArrayList<GEntryDoc> listTitle 
				= new ArrayList<GEntryDoc>();
			while( urlStr != null )
			{
				final String strResult = GDataConnection.doSend( 
					new URL( urlStr ), 
					"GET", null, 200, mDefaultProperty);
				urlStr = parseResponse( listTitle, strResult );
			}
			return listTitle;
		}
		catch( Exception ex )
		{
			_OnException.OnException( ex );
		}
		return null;
	}
	
	
	/**
	 * Adds every entry of one feed page to listTitle and returns the href of the "next" link, or
	 * null when there is none. When several links have rel="next", the last one wins.
	 */
	public String parseResponse( ArrayList<GEntryDoc> listTitle, 
		String strResponse ) throws IOException
	{
		String urlNext = null;
		final Node node = extractFeedNode( strResponse );
		final List<Node> listNode = XMLUtil.findNamedElementNodes( node, "entry" );	
		final int nCount = listNode.size();
		
		for( int i = 0; i < nCount; i++ )
		{
			final GEntryDoc entry = GEntryDoc.parseNode( listNode.get(i) );
			listTitle.add( entry ); 
		}
		final List<Node> nodeLink = XMLUtil.findNamedElementNodes(node, "link");
		for( final Node nodeL:nodeLink)
		{
			final String name = XMLUtil.getNodeAttribute( nodeL, "rel");
			if( name != null && name.equals("next") )
			{
				urlNext = XMLUtil.getNodeAttribute( nodeL, "href");
			}
		}
		return urlNext;
	}
	
	
	
	
	public boolean downloadDoc(String contentsrc, String fileformat, 
		OutputStream out)
	{
		try
		{
			String urlStr = contentsrc;
			if( !TextUtils.isEmpty( fileformat ) )
			{
				// The format is added after '&', so contentsrc must already contain a query
				// string.
				urlStr = urlStr + "&exportFormat=" + fileformat;
				urlStr = urlStr + "&format=" + fileformat;
			}
			final Map<String, String> map = createDefaultProperty();
			// Only the copied map gets the spreadsheet token; the shared default Authorization
			// header is left unchanged.
			if( contentsrc.contains("/spreadsheets/") )
			{
				map.put( "Authorization", "GoogleLogin auth=" + mAuthSpread );
			}
			
			final int nLen = GDataConnection.doSend( 
				new URL( urlStr ), "GET", null, 0, out, 200, map );
			// Success needs at least one byte, so an empty download returns false. The stream
			// overload of doSend has already closed out in either case.
			if( nLen > 0 )
			{
				return true;
			}
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    }
		return false;
	}
	
	
	
	public boolean deleteDoc(String resourceID)
	{
		boolean bRet = false;
		final Map<String, String> map = createDefaultProperty();
		// "*" matches any version, so the entry is deleted whatever its current etag.
		map.put( "If-Match", "*" );
		
		try
		{
			final StringBuffer buffer = new StringBuffer();
            buffer.append( getBaseUrl() ).append( "/" ).append( resourceID );
            final String urlStr = buffer.toString();
            GDataConnection.doSend( new URL( urlStr ), "DELETE", null, 200, map );
            bRet = true;
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    }
		return bRet;		
	}
	
	
	
	
	
	public GEntryDoc uploadDoc(String title, String contenttype, 
		InputStream file, int nFileSize, boolean bConvert)
	{
		GEntryDoc doc = null;
		try
		{
			final Map<String, String> map = createDefaultProperty();
			map.put( "Content-Type", contenttype );
			// The title travels in the Slug header, encoded with toUrlEncode.
			map.put( "Slug", toUrlEncode(title) );

			String urlString = getBaseUrl();
			// Conversion is left to the service unless bConvert is false, which adds
			// "?convert=false".
			if( !bConvert )
			{
				urlString = urlString + "?convert=false";
			}
			// The service must answer 201. The created entry in the reply is parsed into the
			// returned object.
			final String strRes = GDataConnection.doSend( new URL( urlString ), 
				"POST", file, nFileSize, 201, map );			
			final Node node = extractEntryNode( strRes );
			doc = GEntryDoc.parseNode( node );
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    	doc = null;
	    }
		return doc;		
	}
	
	
	
	public GEntryDoc doUpdateContent(String linkmedia, String title,
		String contenttype, InputStream file, int nfilesize) 
	{
		GEntryDoc doc = null;
		
		try
		{
			final Map<String, String> map = createDefaultProperty();				
			map.put( "Content-Type", contenttype );
			// "*" overwrites the content whatever its current version.
			map.put( "If-Match", "*" );
			map.put( "Slug", toUrlEncode(title) );

			final String strRes = GDataConnection.doSend( 
				new URL( linkmedia ), 
				"PUT", file, nfilesize, 200, map );
			
			// An empty reply returns null without calling the exception handler.
			if( !TextUtils.isEmpty( strRes ) )
			{
	    		final Node node = extractEntryNode( strRes );
	    		doc = GEntryDoc.parseNode( node );
			}			
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    	doc = null;
	    }
		return doc;		
	}	
	
	
	
	public GEntryDoc doUpdateMetaTitleUpdated(String etag, String linkedit, 
		String newtitle, long lastUpdate )
	{
		final Map<String, String> hash = new HashMap<String, String>();
		hash.put( "title", newtitle );
		// Both elements go into one PUT through the map overload of doUpdateMeta.
		hash.put( "updated", GEntry.toTimeString(lastUpdate) );
		return doUpdateMeta(etag, linkedit, hash);
	}	
	
	
	
	public GEntryDoc doUpdateMetaTitle(String etag, String linkedit, 
			String newtitle)
	{
		return doUpdateMeta(etag, linkedit, "title", newtitle);
	}	
	
	
	public GEntryDoc doUpdateMetaUpdated(String etag, String linkedit, 
		long updated)
	{
		return doUpdateMeta( etag, linkedit, "updated", 
			GEntry.toTimeString(updated));
	}	
	
	
	
	/**
	 * Replaces one metadata element of the entry at linkedit. strvar becomes the element name
	 * unescaped, so it must be a valid XML name; strval is escaped, so "a<b" is sent as
	 * "<title>a&lt;b</title>".
	 */
	public GEntryDoc doUpdateMeta(String etag, String linkedit, 
		String strvar, String strval)
	{
		GEntryDoc doc = null;
		
		try
		{				
			final Map<String, String> map = createDefaultProperty();				
			map.put("Content-Type", XMLCONTENTTYPE);
			
			String strData = strXmlHeader + strEntryHeader + escapeXml( etag ) + strEntryMiddle;
			
			strData += "<" + strvar + ">"; 
					
			strData += escapeXml( strval );
			strData += "</" + strvar + ">";					
			strData += strEntryEnd;
			// Any reply other than 200 becomes an IOException that is passed to the handler, and
			// the method returns null.
			final String strRes = GDataConnection.doSend( new URL( linkedit ), 
				"PUT", strData, 200, map );				
			final Node node = extractEntryNode( strRes );
			doc = GEntryDoc.parseNode( node );			
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    	doc = null;
	    }		
		return doc;		
	}
	
	
	/**
	 * Writes one element per map entry, in the map's iteration order. Values go through
	 * escapeXml, so a title "a&b" is sent as "a&amp;b".
	 */
	public final GEntryDoc doUpdateMeta( String etag, String linkedit, 
		Map<String, String> hashupdate ) 
	{
		GEntryDoc doc = null;
		try
		{				
			final Map<String, String> map = createDefaultProperty();				
			map.put( "Content-Type", XMLCONTENTTYPE );
			
			// The etag goes into the gd:etag attribute, so the update carries the entry version it
			// was made against.
			String strData = strXmlHeader + strEntryHeader + escapeXml( etag ) + strEntryMiddle;
			
			final Iterator<String> iter = hashupdate.keySet().iterator();
			
			while( iter.hasNext() )
			{
				final String strKey = iter.next();
			
				// Keys become element names without escaping, just as strvar does in the
				// single-value overload.
				strData += "<" + strKey + ">"; 
					
				strData += escapeXml( hashupdate.get( strKey ) );
				
				strData += "</" + strKey + ">";				
			}
			
			strData += strEntryEnd;
				
			final String strRes = GDataConnection.doSend( new URL( linkedit ), 
				"PUT", strData, 200, map );
			
			final Node node = extractEntryNode( strRes );
			
			doc = GEntryDoc.parseNode( node );	
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    	doc = null;
	    }
		return doc;		
	}
	
	///////////////////////////////////////////////////////////////////////////
	// meta methods for folder
	///////////////////////////////////////////////////////////////////////////
	
	public final String getFolderUrl(String folderid )
	{
		// A null or empty folderid gives the base feed; otherwise it gives the folder's contents
		// feed, such as BASE_URL + "/folder%3Aroot/contents" for ROOT_FOLDER.
		String urlStr = BASE_URL;
		
		if( !TextUtils.isEmpty( folderid ) )
		{
			urlStr += "/" + folderid + "/contents";
		}
		return urlStr;		
	}
	
	public final GEntryDoc doCreateFolder( String strFolderName, 
		String folderid )
	{
		GEntryDoc doc = null;
		
		try
		{
			// The body is an Atom entry with the folder category and the escaped name as its
			// title.
			final String strData = String.format(
				"%s%s%s<title>%s</title></entry>", strXmlHeader, 
				strEntryNormal, strCategoryFolder, escapeXml( strFolderName ) );
            
			final String urlString = getFolderUrl( folderid );
			
			final Map<String, String> map = createDefaultProperty();			
			map.put( "Content-Type", XMLCONTENTTYPE );
			// Posting to a contents feed creates the folder inside that folder. An empty folderid
			// posts to the base feed. The service must answer 201.
			final String strRes = GDataConnection.doSend( new URL( urlString ), 
					"POST", strData, 201, map);
						
			final Node node = extractEntryNode( strRes );
			
			doc = GEntryDoc.parseNode( node );
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    	doc = null;
	    }
		return doc;		
	}	
	
	
	
	public final GEntryDoc moveToFolder(String docid, String destfolderid, 
		String linkeditfolder )
	{
		GEntryDoc doc = null;
		
		try
		{
			// The entry is removed from its current folder before it is added to the new one. If
			// removal fails, the method returns null and the destination is never touched.
			if( !TextUtils.isEmpty( linkeditfolder ) )
			{
				if( !moveToRoot( linkeditfolder ) )
				{
					return null;
				}
			}
			// The entry is identified by its full feed id, built from the escaped docid.
			final String strData = String.format(
				"%s%s<id>http://docs.google.com/feeds/default/private/full/%s</id></entry>",
				strXmlHeader, strEntryNormal, escapeXml( docid ));
			
			final String urlString = getFolderUrl( destfolderid );
			
			final Map<String, String> map = createDefaultProperty();				
            map.put( "Content-Type", XMLCONTENTTYPE );
			
            final String strRes = GDataConnection.doSend( new URL( urlString ), 
					"POST", strData, 201, map );
			final Node node = extractEntryNode( strRes );			
			doc = GEntryDoc.parseNode( node );
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    	doc = null;
	    }
		return doc;		
	}
	
	/**
	 * Replaces the five XML special characters with entities: "a&b" becomes "a&amp;b". Null
	 * returns null.
	 */
	private static String escapeXml(String str)
	{
		if( str == null )
		{
			return null;
		}
		final StringBuilder sb = new StringBuilder( str.length() );
		for( int i = 0; i < str.length(); i++ )
		{
			final char c = str.charAt( i );
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&apos;" ); break;
				default: sb.append( c ); break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Sends a DELETE to the folder link, removing the entry from that folder. It returns true only
	 * when the reply is 200; failures go to the handler and return false.
	 */
	public final boolean moveToRoot(String linkeditfolder)
	{
		boolean bRet = false;
		String urlStr = linkeditfolder;
		
		try
		{
			final Map<String, String> map = createDefaultProperty();
			map.put("If-Match", "*");
			
			GDataConnection.doSend( new URL( urlStr ), "DELETE", null, 200, map );
			bRet = true;
		}
	    catch(Exception ex)
	    {
	    	_OnException.OnException( ex );
	    }
		return bRet;		
	}
}
