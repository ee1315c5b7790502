/*
 * Holds one document-list entry parsed from a DOM node and classifies it by the prefix of its
 * resource id. parseNode copies the etag, title, ids, dates, and content type and source. It sets
 * the four boolean flags from category labels and stores link hrefs by their rel value. The type
 * code is computed lazily: docType starts at -1, getDocType maps the resource id text before its
 * first colon to one of the constants and caches it, and each is* method calls getDocType only
 * while that cache is unset.
 */
package com.fenvera.gdata;

import com.fenvera.util.XMLUtil;

import java.util.Date;

import org.w3c.dom.Node;

public class GEntryDoc extends GEntry
{
	public static final int docFolder = 0;
	public static final int docDocument = 1;
	public static final int docPresentation = 2;
	public static final int docForm = 3;
	public static final int docSpreadSheet = 4;
	public static final int docPdf = 5;
	public static final int docFile = 6;
	public static final int docUnknown = 7;	

	/**
	 * Rel value that marks the link stored in linkresume.
	 */
	private static final String strResumable = "http://schemas.google.com/g/2005#resumable-edit-media";
	
	public String etag;
	public String docId;
	public String resourceId;
	public String title;
	public Date published;
	public Date updated;
	public String contentType;
	public String contentSrc;
	public boolean starred = false;
	public boolean trashed = false;
	public boolean hidden = false;
	public boolean viewed = false;
	/**
	 * -1 means not yet computed; a value from 0 to 7 is a cached result of getDocType.
	 */
	protected int docType = -1;

	// links
	public String linkedit;
	public String linkeditmedia;
	public String linkalternate;
	public String linkresume;
	
	public GEntryDoc() {
	}
	
	/**
	 * Compares the text before the first colon of resourceId with cate, so for resourceId
	 * "folder:abc" only "folder" matches.
	 */
	public boolean findCategory(String cate) {
		int find = resourceId.indexOf(':');
		return cate.equals(resourceId.substring(0, find));
	}

	public boolean isDocument() {
		if (docType < 0)
			getDocType();
		
		return docType == docDocument;
	}

	public boolean isPdf() {
		if (docType < 0)
			getDocType();
		
		return docType == docPdf;
	}

	public boolean isSpreadSheed() {
		if (docType < 0)
			getDocType();
		
		return docType == docSpreadSheet;
	}

	public boolean isForm() {
		if (docType < 0)
			getDocType();
		
		return docType == docForm;
	}

	public boolean isPresentation() {
		if (docType < 0)
			getDocType();
		
		return docType == docPresentation;
	}

	public boolean isFile() {
		if (docType < 0)
			getDocType();
		
		return docType == docFile;
	}

	public boolean isFolder() {
		if (docType < 0)
			getDocType();
		
		return docType == docFolder;
	}
	
	public boolean isDocType(String type) {
		return findCategory(type);
	}
	
	/**
	 * For resourceId "spreadsheet:xyz" the prefix is "spreadsheet" and docType becomes
	 * docSpreadSheet (4); a prefix not in the list gives docUnknown (7). Later calls return the
	 * cached value without reparsing.
	 */
	public int getDocType() {
		if (docType < 0) {
			int find = resourceId.indexOf(':');
			String type = resourceId.substring(0, find);
			if (type.equals("document"))
				docType = docDocument;
			else if (type.equals("spreadsheet"))
				docType = docSpreadSheet;
			else if (type.equals("presentation"))
				docType = docPresentation;
			else if (type.equals("pdf"))
				docType = docPdf;
			else if (type.equals("file"))
				docType = docFile;
			else if (type.equals("folder"))
				docType = docFolder;
			else if (type.equals("form"))
				docType = docForm;
			else
				docType = docUnknown;
		}
		
		return docType;
	}
	
	static GEntryDoc parseNode(Node n) {
		if (n != null) {
			GEntryDoc entry = new GEntryDoc();
			// Each double quote in the etag becomes the text &quot;, so "abc" is stored as
			// &quot;abc&quot;.
			entry.etag = XMLUtil.getNodeAttribute(n, "gd:etag").replace("\"", "&quot;");
			entry.title = XMLUtil.getChildContents(n, "title");
			entry.docId = XMLUtil.getChildContents(n, "id");
			entry.resourceId = XMLUtil.getChildContents(n, "gd:resourceId");
			entry.published = GEntry.toDate(XMLUtil.getChildContents(n, "published"));
			entry.updated = GEntry.toDate(XMLUtil.getChildContents(n, "updated"));
	
			Node content = XMLUtil.findNamedElementNode(n, "content");
			if (content != null) {
				entry.contentType = XMLUtil.getNodeAttribute(content, "type");
				entry.contentSrc = XMLUtil.getNodeAttribute(content, "src");
			}
	
			for (Node c : XMLUtil.findNamedElementNodes(n, "category")) {
				String scheme = XMLUtil.getNodeAttribute(c, "scheme");
				String label = XMLUtil.getNodeAttribute(c, "label");
				
				// Categories whose scheme contains "#kind" past its first character are skipped.
				// Of the rest, only the four labels below set a flag, and a flag set by one
				// category is never cleared by another.
				if (scheme.indexOf("#kind") > 0)
					continue;
				
				if (label.equals("starred"))
					entry.starred = true;
				else if (label.equals("trashed"))
					entry.trashed = true;
				else if (label.equals("hidden"))
					entry.hidden = true;
				else if (label.equals("viewed"))
					entry.viewed = true;
			}
	
			// If two links share a rel, the later one's href is kept.
			for (Node c : XMLUtil.findNamedElementNodes(n, "link")) {
				String rel = XMLUtil.getNodeAttribute(c, "rel");
				String href = XMLUtil.getNodeAttribute(c, "href");
	
				if (rel.equals("edit"))
					entry.linkedit = href;
				else if (rel.equals("edit-media"))
					entry.linkeditmedia = href;
				else if (rel.equals("alternate"))
					entry.linkalternate = href;
				else if (rel.equals(strResumable))
					entry.linkresume = href;
			}
		
			// A fresh entry always has docType -1, so the type is computed and cached before the
			// entry is returned.
			if (entry.docType < 0)
				entry.getDocType();
	
			return entry;
		}

		return null;
	}
}
