/*
 * Builds a GEntryPic from one photo entry DOM node. It reads the etag, dates, title and ids, then
 * the thumbnail, content type and content url from its media group, the timestamp, and the edit
 * and edit-media link hrefs. Numeric fields that fail to parse stay at 0.
 */
package com.fenvera.gdata;

import android.text.TextUtils;

import com.fenvera.util.XMLUtil;

import java.util.Date;

import org.w3c.dom.Node;

public class GEntryPic extends GEntry
{
	public String etag;			// gd:etag
	public Date 	published;  // published
	public Date 	updated;    // updated
	public String	title;      // title
	public String photoid;      // gphoto:id
	public int width;
	public int height;
	public int size;
	public String albumid;
	public String access;

	public String urlthumnail;
	public String contenttype;
	public String linkurl;
	public long 	timestamp;
	public String linkedit;
	public String linkmedia;
	
	static GEntryPic parseNode(Node n) {
		GEntryPic entry = new GEntryPic();

		entry.etag = XMLUtil.getNodeAttribute(n, "gd:etag").replace("\"", "&quot;");
		entry.published = GEntry.toDate(XMLUtil.getChildContents(n, "published"));
		entry.updated = GEntry.toDate(XMLUtil.getChildContents(n, "updated"));
		entry.title = XMLUtil.getChildContents(n, "title");
		entry.photoid = XMLUtil.getChildContents(n, "gphoto:id");
		
		// The three decodes share one catch, so a failure stops the remaining ones. If width
		// fails, height and size also stay 0; a failure on size keeps width and height.
		try {
			entry.width = Integer.decode(XMLUtil.getChildContents(n, "gphoto:width"));
			entry.height = Integer.decode(XMLUtil.getChildContents(n, "gphoto:height"));
			entry.size = Integer.decode(XMLUtil.getChildContents(n, "gphoto:size"));
		} catch (Exception e) {
		}
		
		entry.albumid = XMLUtil.getChildContents(n, "gphoto:albumid");
		entry.access = XMLUtil.getChildContents(n, "gphoto:access");
		
		Node entryMedia = XMLUtil.findNamedElementNode(n, "media:group");
		if (entryMedia != null) {
			Node entryThumb = XMLUtil.findNamedElementNode(entryMedia, "media:thumbnail");
			if (entryThumb != null)
				entry.urlthumnail = XMLUtil.getNodeAttribute(entryThumb, "url");
	
			Node entryContent = XMLUtil.findNamedElementNode(entryMedia, "media:content");
			if (entryContent != null) {
				entry.contenttype = XMLUtil.getNodeAttribute(entryContent, "type");
				entry.linkurl = XMLUtil.getNodeAttribute(entryContent, "url");
			}
		}
		
		try {
			String time = XMLUtil.getChildContents(n, "gphoto:timestamp");
			// An empty or missing timestamp is skipped. Text that Long.decode rejects is swallowed
			// by the catch, leaving timestamp 0.
			if (!TextUtils.isEmpty(time))
				entry.timestamp = Long.decode(time);
		} catch (Exception e) {
		}
		
		// A later link with the same rel overwrites the earlier href.
		for (Node c : XMLUtil.findNamedElementNodes(n, "link")) {
			if (XMLUtil.getNodeAttribute(c, "rel").equals("edit"))
				entry.linkedit = XMLUtil.getNodeAttribute(c, "href");
			else if (XMLUtil.getNodeAttribute(c, "rel").equals("edit-media"))
				entry.linkmedia = XMLUtil.getNodeAttribute(c, "href");
		}
	
		return entry;
	}

}
