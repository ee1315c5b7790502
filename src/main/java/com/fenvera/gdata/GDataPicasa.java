/*
 * Client for Picasa Web Albums GData feeds: lists albums and their photos, creates, renames and
 * deletes albums, and uploads and deletes photos. Each method builds a URL and a header map, calls
 * doSend with the HTTP status it expects, and parses the Atom reply with extractFeedNode or
 * extractEntryNode and GEntryAlbum or GEntryPic.parseNode. Any exception is passed to
 * _OnException, and the method then returns null or false instead of throwing. The constructor
 * adds a GData-Version 2 header to the default properties.
 */
package com.fenvera.gdata;

import com.fenvera.util.XMLUtil;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GDataPicasa extends GDataConnection
{
	/**
	 * Maps upper-case file extensions to MIME types; JPG and JPEG both give image/jpeg, and
	 * lookups match keys case-sensitively.
	 */
	public static final HashMap<String,String> valideFormat=new HashMap<String,String>();
	
	public static final String SERVICE="lh2";
	public static final String URL_ALBUM="https://picasaweb.google.com/data/feed/api/user/default";
	
	/**
	 * The album id is appended directly, so album "123" gives .../albumid/123?thumbsize=64u.
	 */
	public static final String URL_PHOTO="https://picasaweb.google.com/data/feed/api/user/default/albumid/";
	
	/**
	 * Opens a new album entry without an etag; strAlbumEntryHeader is the same with a gd:etag slot
	 * for updates, and strAlbumFooter closes either one with the album category.
	 */
	private static final String strAlbumHeader="<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>";
	private static final String strAlbumEntryHeader="<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005' xmlns:gphoto='http://schemas.google.com/photos/2007' gd:etag='%s'>";	
	private static final String strAlbumFooter="<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category></entry>";
	
	static {
		valideFormat.put("BMP", "image/bmp");
		valideFormat.put("GIF", "image/gif");
		valideFormat.put("PNG", "image/png");
		valideFormat.put("JPG", "image/jpeg");
		valideFormat.put("JPEG", "image/jpeg");
	}
	
	public GDataPicasa(String strUsername, String strAuth)
	{
		super(URL_ALBUM,strUsername,strAuth);		
		addDefaultProperty("GData-Version", "2");		
	}

	/**
	 * GETs the album feed and parses each entry element. A feed with no entries gives an empty
	 * list, while any failure gives null.
	 */
	public ArrayList<GEntryAlbum> getAlbumAll()
	{
		ArrayList<GEntryAlbum> arlist=new ArrayList<GEntryAlbum>();

		String str;

		try
		{
			str=doSend(new URL(URL_ALBUM)
			,"GET",null,HttpStatus.SC_OK, mDefaultProperty);	
			
			Element ndfeed = extractFeedNode(str);
			List<Node> arnode = XMLUtil.findNamedElementNodes(ndfeed,"entry");
			for (Node node : arnode)
			{
				GEntryAlbum galbum =GEntryAlbum.parseNode(node);
				arlist.add(galbum);					
	        }			
		}
		catch(Exception e)
		{
			_OnException.OnException(e);
			return null;
		}

		return arlist; 		
	}
	
	public ArrayList<GEntryPic> getAlbumPicsAll(String strAlid)
	{
		ArrayList<GEntryPic> arlist=new ArrayList<GEntryPic>();
		String str;
		
		try
		{
			// thumbsize=64u is passed as a query parameter on the album's photo feed.
			str=doSend(new URL(URL_PHOTO+strAlid+"?thumbsize=64u")
					,"GET",null,HttpStatus.SC_OK, mDefaultProperty);	
					
			
			Element ndfeed = extractFeedNode(str);
			List<Node> arnode = XMLUtil.findNamedElementNodes(ndfeed,"entry");
			for (Node node : arnode)
			{
				GEntryPic photo =GEntryPic.parseNode(node);
				
				arlist.add(photo);
					
			}					

		}
		catch(Exception e)
		{			
			_OnException.OnException(e);
			return null;
		}

		return arlist;
	}
	
	/**
	 * Returns the album the server echoes back, or null if sending or parsing fails.
	 */
	public GEntryAlbum createAlbum(String title, String access)
	{
		GEntryAlbum album=null;
				
		try
		{						
			Map<String, String> props = createDefaultProperty();
			props.put("Content-Type",XMLCONTENTTYPE);
			
			// The title is HTML-encoded, so "A&B" becomes "A&amp;B", but access is inserted as
			// given.
			String str=String.format("%s%s<title>%s</title><gphoto:access>%s</gphoto:access>%s"
					,strXmlHeader
					,strAlbumHeader
					,TextUtils.htmlEncode(title)
					,access
					,strAlbumFooter);
			
			// POST to the user's album feed; only 201 Created is accepted.
			String res=doSend(new URL(URL_ALBUM)
					,"POST",str,HttpStatus.SC_CREATED,props);
			Element ndentry=extractEntryNode(res);
			
			album = GEntryAlbum.parseNode(ndentry);
		}
		catch(Exception e)
		{
			_OnException.OnException(e);						
		}
		
		return album;
	}
	
	/**
	 * Replaces title and access of the album at its edit link with a PUT that expects 200.
	 */
	public GEntryAlbum modifyAlbum(String strLinkEdit,String strEtag,String title,String access)
	{
		GEntryAlbum album=null;
		
		try
		{						
			Map<String, String> props = createDefaultProperty();
			props.put("Content-Type",XMLCONTENTTYPE);
			// In HTTP, If-Match * lets the update apply whatever the server's current etag is.
			props.put("If-Match","*");
						
			// Stored etags carry &quot; entities. They become literal double quotes, which are
			// valid because the gd:etag attribute is single-quoted.
			String strEntryNode=String.format(strAlbumEntryHeader,strEtag.replace("&quot;", "\""));
			String str=String.format("%s%s<title>%s</title><gphoto:access>%s</gphoto:access>%s"
					,strXmlHeader
					,strEntryNode
					,TextUtils.htmlEncode(title)
					,access
					,strAlbumFooter);
			
			String res=doSend(new URL(strLinkEdit)	,"PUT",str	,HttpStatus.SC_OK, props);			
			Element ndentry=extractEntryNode(res);
			album = GEntryAlbum.parseNode(ndentry);

		}
		catch(Exception e)
		{
			_OnException.OnException(e);					
			
		}
		
		return album;
	}

	/**
	 * Returns false when the DELETE fails in any way, otherwise true.
	 */
	public boolean deleteAlbum(String strLinkEdit)
	{
		try
		{
			Map<String, String> props = createDefaultProperty();
			// With If-Match *, the delete goes ahead regardless of the album's current etag.
			props.put("If-Match","*");
		
			doSend(new URL(strLinkEdit),"DELETE",null,HttpStatus.SC_OK, props);
		}
		catch(Exception e)
		{
			_OnException.OnException(e);					
			return false;
		}
		return true;
	}

	/**
	 * Uploads a photo to an existing album.
	 *
	 * @return the uploaded photo entry, or null on failure
	 */
	public GEntryPic uploadPic(String strAlid,String strName,String strContentType, InputStream in ,int lenStream)
	{
		GEntryPic pic=null;
		try
		{
			Map<String, String> props = createDefaultProperty();
			// The caller supplies the MIME type, for example a value from valideFormat such as
			// image/png.
			props.put("Content-Type", strContentType);
			
			// The Slug header carries the file name that the server uses as the photo's title,
			// encoded first by toUrlEncode.
			String str=toUrlEncode(strName);
			props.put("Slug", str);			
			// The stream and its length go to doSend as the request body; the server must answer
			// 201 Created.
			String res=doSend(new URL(URL_PHOTO+strAlid+"?thumbsize=64u")	,"POST",in,lenStream
					,HttpStatus.SC_CREATED,props);

			//解析服务器返回的结果
			Element ndentry=extractEntryNode(res);
			pic = GEntryPic.parseNode(ndentry);
		}
		catch(Exception e)
		{
			_OnException.OnException(e);		
		}
		
		return pic;
	}
		
	/**
	 * Same request as deleteAlbum, sent to a photo's edit link.
	 */
	public boolean deletePic(String strLinkEdit)
	{
		Map<String, String> props = createDefaultProperty();
		props.put("If-Match","*");
		
		try
		{
			doSend(new URL(strLinkEdit),"DELETE",null,HttpStatus.SC_OK, props);
		}
		catch(Exception e)
		{
			_OnException.OnException(e);					
			return false;
		}
		return true;

	}

}
