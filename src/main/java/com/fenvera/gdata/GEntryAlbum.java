/*
 * Turns one album entry DOM node into a GEntryAlbum. It copies the etag, title, updated date, id,
 * access and photo counts, then takes the edit link's href and the thumbnail url from the entry's
 * media group.
 */
package com.fenvera.gdata;

import com.fenvera.util.XMLUtil;

import java.util.Date;

import org.w3c.dom.Node;

public class GEntryAlbum extends GEntry
{
	public String etag;
	public String title;
	public Date updated;
	public String albumid;
	public String access;
	public int numphoto;
	public int numremain;

	public String linkedit;
	public String thumnail;

	static GEntryAlbum parseNode(Node n) {
		GEntryAlbum entry = new GEntryAlbum();
		entry.etag = XMLUtil.getNodeAttribute(n, "gd:etag").replace("\"", "&quot;");
		entry.title = XMLUtil.getChildContents(n, "title");
		entry.updated = GEntry.toDate(XMLUtil.getChildContents(n, "updated"));
		entry.albumid = XMLUtil.getChildContents(n, "gphoto:id");
		entry.access = XMLUtil.getChildContents(n, "gphoto:access");
		// Integer.decode reads 0x and # prefixes as hex and a leading 0 as octal. There is no
		// catch here, so a NumberFormatException reaches the caller.
		entry.numphoto = Integer.decode(XMLUtil.getChildContents(n, "gphoto:numphotos"));
		entry.numremain = Integer.decode(XMLUtil.getChildContents(n, "gphoto:numphotosremaining"));

		// A later edit link overwrites the href of an earlier one.
		for (Node c : XMLUtil.findNamedElementNodes(n, "link")) {
			if (XMLUtil.getNodeAttribute(c, "rel").equals("edit"))
				entry.linkedit = XMLUtil.getNodeAttribute(c, "href");
		}

		Node entryMedia = XMLUtil.findNamedElementNode(n, "media:group");
		if (entryMedia != null) {
			Node entryThumb = XMLUtil.findNamedElementNode(entryMedia, "media:thumbnail");
			if (entryThumb != null)
				entry.thumnail = XMLUtil.getNodeAttribute(entryThumb, "url");
		}
		
		return entry;
	}

}
