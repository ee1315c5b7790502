/*
 * Stand-in for the online documents service, the online photo-album service and their login
 * call. One HTTP server on 127.0.0.1 does the real work in memory for the requests the client
 * (GDataConnection, GDataDocs, GDataPicasa) sends; start() points the client at it through the
 * system property gdata.server. Format conversion is not rebuilt: an export gives the stored
 * content. Picture files (thumbnail and content URLs) are served without a token, like an image host.
 */
package com.fenvera.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class GDataServer implements HttpHandler {

	/**
	 * Feed pages hold two entries, and docs() reads only start-index, showfolders and convert from
	 * the query. The max-results and search parameters that the service honours are therefore
	 * ignored here.
	 */
	public static final int PAGE_SIZE = 2;
	private static final String LOGIN = "/accounts/ClientLogin";
	private static final String DOCS = "/feeds/default/private/full";
	private static final String DOCS_MEDIA = "/feeds/default/media/";
	private static final String DOCS_DOWNLOAD = "/feeds/download/";
	private static final String ROOT = "folder:root";
	private static final String ALBUMS = "/data/feed/api/user/default";
	private static final String ALBUM_EDIT = "/data/entry/api/user/default/albumid/";
	private static final String FILES = "/photos/";
	private static final String NS = " xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'"
			+ " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'";

	private static final class Doc {
		String kind, id, title, type;
		byte[] data;
		long published, updated;
		int version;
		final List<String> parents = new ArrayList<>();

		String rid() {
			return kind + ":" + id;
		}
	}

	private static final class Album {
		String id, title, access;
		long published, updated;
		int version;
		final Map<String, Photo> photos = new LinkedHashMap<>();
	}

	private static final class Photo {
		String id, title, type;
		byte[] data;
		long published, updated;
		int version, width, height;
	}

	private final String email, password, host;
	private final HttpServer http;
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Doc> docs = new LinkedHashMap<>();
	private final Map<String, Album> albums = new LinkedHashMap<>();
	private int counter;

	private GDataServer(String email, String password) throws IOException {
		this.email = email.indexOf('@') < 0 ? email + "@gmail.com" : email;
		this.password = password;
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.start();
		host = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty("gdata.server", host);
	}

	public static GDataServer start(String email, String password) {
		try {
			return new GDataServer(email, password);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		http.stop(0);
		System.clearProperty("gdata.server");
	}

	// ---- seeding and inspection for tests

	public synchronized String addDoc(String kind, String title, String content, String parentFolderResourceId) {
		final Doc d = newDoc(kind, title, content == null ? new byte[0] : content.getBytes(UTF_8), null);
		if (parentFolderResourceId != null)
			d.parents.add(parentFolderResourceId);
		return d.rid();
	}

	public synchronized String content(String resourceId) {
		final Doc d = doc(resourceId);
		return d == null ? null : new String(d.data, UTF_8);
	}

	public synchronized String title(String resourceId) {
		final Doc d = doc(resourceId);
		return d == null ? null : d.title;
	}

	public synchronized long updated(String resourceId) {
		return doc(resourceId).updated;
	}

	public synchronized List<String> parents(String resourceId) {
		final Doc d = doc(resourceId);
		return d == null ? new ArrayList<>() : new ArrayList<>(d.parents);
	}

	public synchronized Collection<String> docIds() {
		final List<String> ids = new ArrayList<>();
		for (Doc d : docs.values())
			ids.add(d.rid());
		return ids;
	}

	public synchronized String addAlbum(String title, String access) {
		return newAlbum(title, access).id;
	}

	public synchronized String addPhoto(String albumId, String title, byte[] data) {
		return newPhoto(albums.get(albumId), title, "image/jpeg", data).id;
	}

	public synchronized Collection<String> albumTitles() {
		final List<String> titles = new ArrayList<>();
		for (Album a : albums.values())
			titles.add(a.title);
		return titles;
	}

	public synchronized List<String> photoTitles(String albumId) {
		final List<String> titles = new ArrayList<>();
		for (Photo p : albums.get(albumId).photos.values())
			titles.add(p.title);
		return titles;
	}

	/** Moves the document into that folder (null: the root), as another client would. */
	public synchronized void moveDoc(String resourceId, String parentFolderResourceId) {
		final Doc d = doc(resourceId);
		d.parents.clear();
		if (parentFolderResourceId != null)
			d.parents.add(parentFolderResourceId);
		changed(d);
	}

	public synchronized void revokeTokens() {
		tokens.clear();
	}

	// ---- requests

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			final byte[] body = ex.getRequestBody().readAllBytes();
			final String path = ex.getRequestURI().getPath();
			final String method = ex.getRequestMethod();
			if (path.equals(LOGIN) && method.equals("POST")) {
				login(ex, params(new String(body, UTF_8)));
				return;
			}
			if (path.startsWith(FILES)) {
				file(ex, path.substring(FILES.length()).split("/"));
				return;
			}
			final String service = path.contains("/spreadsheets/") ? "wise" : path.startsWith("/feeds/") ? "writely" : "lh2";
			final String auth = ex.getRequestHeaders().getFirst("Authorization");
			// A token passes if this server issued it for the path's service. Tokens never expire
			// here, unlike the service's, and stay valid until revokeTokens or stop.
			if (auth == null || !service.equals(tokens.get(auth.substring(auth.indexOf('=') + 1))))
				send(ex, 403, "Token invalid");
			else if (path.startsWith("/feeds/"))
				docs(ex, method, path, params(ex.getRequestURI().getRawQuery()), body);
			else
				photos(ex, method, path, body);
		} catch (Exception e) {
			send(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	/**
	 * Only Email, Passwd and service are read; accountType, source and CAPTCHA fields are ignored.
	 * Every failure gives BadAuthentication, whereas the service also answers with other codes
	 * such as CaptchaRequired.
	 */
	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		final String service = form.get("service");
		if (!email.equalsIgnoreCase(form.get("Email")) || !password.equals(form.get("Passwd"))
				|| !("writely".equals(service) || "wise".equals(service) || "lh2".equals(service))) {
			send(ex, 403, "Error=BadAuthentication\n");
			return;
		}
		final String token = service + "-" + (++counter) + "-" + Long.toHexString(System.nanoTime());
		tokens.put(token, service);
		send(ex, 200, "SID=sid" + counter + "\nLSID=lsid" + counter + "\nAuth=" + token + "\n");
	}

	private void docs(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) throws Exception {
		if (path.startsWith(DOCS_DOWNLOAD)) {
			final Doc d = docs.get(query.get("id"));
			if (d == null)
				send(ex, 404, "Not found");
			else
				send(ex, 200, d.type, d.data);
			return;
		}
		if (path.startsWith(DOCS_MEDIA)) {
			final Doc d = doc(path.substring(DOCS_MEDIA.length()));
			if (d == null || !method.equals("PUT"))
				send(ex, 404, "Not found");
			else if (ifMatch(ex, d)) {
				d.data = body;
				changed(d);
				send(ex, 200, entry(d, null));
			}
			return;
		}
		// "", "/rid", "/folder/contents" or "/folder/contents/rid"
		final String[] seg = path.substring(DOCS.length()).split("/");
		final String folder = seg.length > 2 ? seg[1] : null;
		if (folder != null && !folder.equals(ROOT) && doc(folder) == null) {
			send(ex, 404, "Not found");
			return;
		}
		if (seg.length == 2 || seg.length == 4) {
			final Doc d = doc(seg[seg.length - 1]);
			if (d == null)
				send(ex, 404, "Not found");
			else if (!ifMatch(ex, d))
				return;
			else if (method.equals("DELETE")) {
				// A DELETE on the entry itself removes the document outright and ignores any
				// delete parameter. The service instead moves it to the trash unless delete=true
				// is given.
				if (folder != null)
					d.parents.remove(folder);
				else
					deleteDoc(d);
				send(ex, 200, "");
			} else if (method.equals("PUT")) {
				final Document x = parse(body);
				if (text(x, "title") != null)
					d.title = text(x, "title");
				changed(d);
				send(ex, 200, entry(d, folder));
			} else
				send(ex, 405, "Method not allowed");
			return;
		}
		if (method.equals("GET")) {
			final List<Doc> list = new ArrayList<>();
			final boolean folders = "true".equals(query.get("showfolders"));
			for (Doc d : docs.values())
				if ((folders || !d.kind.equals("folder")) && (folder == null
						|| (folder.equals(ROOT) ? d.parents.isEmpty() : d.parents.contains(folder))))
					list.add(d);
			final int start = query.containsKey("start-index") ? Integer.parseInt(query.get("start-index")) : 1;
			final StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NS + ">");
			sb.append("<id>").append(host).append(path).append("</id><title>Available Documents</title>");
			if (start - 1 + PAGE_SIZE < list.size())
				sb.append("<link rel='next' type='application/atom+xml' href='").append(host).append(ex.getRequestURI().getRawPath())
						.append(folders ? "?showfolders=true&amp;" : "?").append("start-index=").append(start + PAGE_SIZE).append("'/>");
			for (Doc d : list.subList(Math.min(start - 1, list.size()), Math.min(start - 1 + PAGE_SIZE, list.size())))
				sb.append(entry(d, folder));
			send(ex, 200, sb.append("</feed>").toString());
			return;
		}
		if (!method.equals("POST")) {
			send(ex, 405, "Method not allowed");
			return;
		}
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		final Doc d;
		if (type != null && type.startsWith("application/atom+xml")) {
			final Document x = parse(body);
			final String id = text(x, "id");
			if (id != null) {
				d = doc(URLDecoder.decode(id.substring(id.lastIndexOf('/') + 1), UTF_8));
				if (d == null) {
					send(ex, 404, "Not found");
					return;
				}
				if (folder == null || folder.equals(ROOT))
					d.parents.clear();
				else if (!d.parents.contains(folder))
					d.parents.add(folder);
			} else
				d = newDoc("folder", text(x, "title"), new byte[0], null);
		} else {
			final String slug = ex.getRequestHeaders().getFirst("Slug");
			final String kind = !"false".equals(query.get("convert")) ? kindOf(type)
					: "application/pdf".equals(type) ? "pdf" : "file";
			d = newDoc(kind, slug == null ? "Untitled" : URLDecoder.decode(slug, UTF_8), body, type);
		}
		if (folder != null && !folder.equals(ROOT) && !d.parents.contains(folder))
			d.parents.add(folder);
		send(ex, 201, entry(d, folder));
	}

	private void photos(HttpExchange ex, String method, String path, byte[] body) throws Exception {
		if (path.equals(ALBUMS) && method.equals("GET")) {
			final StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NS + ">");
			sb.append("<id>").append(host).append(ALBUMS).append("</id><title>default</title>");
			for (Album a : albums.values())
				sb.append(entry(a));
			send(ex, 200, sb.append("</feed>").toString());
		} else if (path.equals(ALBUMS) && method.equals("POST")) {
			final Document x = parse(body);
			send(ex, 201, entry(newAlbum(text(x, "title"), text(x, "gphoto:access"))));
		} else if (path.startsWith(ALBUMS + "/albumid/")) {
			final Album a = albums.get(path.substring(ALBUMS.length() + 9));
			if (a == null)
				send(ex, 404, "Not found");
			else if (method.equals("POST")) {
				final String slug = ex.getRequestHeaders().getFirst("Slug");
				final Photo p = newPhoto(a, slug == null ? "photo" : URLDecoder.decode(slug, UTF_8),
						ex.getRequestHeaders().getFirst("Content-Type"), body);
				send(ex, 201, entry(a, p));
			} else {
				final StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NS + ">");
				sb.append("<id>").append(host).append(path).append("</id><title>").append(x(a.title)).append("</title>");
				for (Photo p : a.photos.values())
					sb.append(entry(a, p));
				send(ex, 200, sb.append("</feed>").toString());
			}
		} else if (path.startsWith(ALBUM_EDIT)) {
			// "A" or "A/photoid/P"
			final String[] seg = path.substring(ALBUM_EDIT.length()).split("/");
			final Album a = albums.get(seg[0]);
			final Photo p = a == null || seg.length < 3 ? null : a.photos.get(seg[2]);
			if (a == null || (seg.length >= 3 && p == null))
				send(ex, 404, "Not found");
			else if (method.equals("DELETE") && p != null) {
				a.photos.remove(p.id);
				a.updated = System.currentTimeMillis();
				a.version++;
				send(ex, 200, "");
			} else if (method.equals("DELETE")) {
				albums.remove(a.id);
				send(ex, 200, "");
			} else if (method.equals("PUT") && p == null) {
				final Document x = parse(body);
				a.title = text(x, "title");
				a.access = text(x, "gphoto:access");
				a.updated = System.currentTimeMillis();
				a.version++;
				send(ex, 200, entry(a));
			} else
				send(ex, 405, "Method not allowed");
		} else
			send(ex, 404, "Not found");
	}

	/** Picture files: "A/cover" (the album's first picture), "A/P/name" and "A/P/s64/name". */
	private void file(HttpExchange ex, String[] seg) throws IOException {
		// Every picture URL returns the stored bytes as uploaded, and the trailing file name is
		// not checked. The s64 thumbnail and the album cover are not scaled here, although the
		// entries announce them as 64 and 160 pixels square, the sizes the service serves.
		final Album a = albums.get(seg[0]);
		Photo p = null;
		if (a != null && seg.length == 2 && seg[1].equals("cover") && !a.photos.isEmpty())
			p = a.photos.values().iterator().next();
		else if (a != null && seg.length > 2)
			p = a.photos.get(seg[1]);
		if (p == null)
			send(ex, 404, "Not found");
		else
			send(ex, 200, p.type, p.data);
	}

	// ---- entries

	private String entry(Doc d, String folder) {
		final String self = host + DOCS + "/" + enc(d.rid());
		final String plural = d.kind.equals("pdf") ? "files" : d.kind + "s";
		return "<entry" + NS + " gd:etag='&quot;" + d.id + "." + d.version + "&quot;'><id>" + self + "</id>"
				+ dates(d.published, d.updated)
				+ "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/docs/2007#"
				+ d.kind + "' label='" + d.kind + "'/><title>" + x(d.title) + "</title>"
				+ "<content type='" + x(d.type) + "' src='" + (d.kind.equals("folder") ? self + "/contents"
						: host + DOCS_DOWNLOAD + plural + "/Export?id=" + d.id) + "'/>"
				+ "<link rel='alternate' type='text/html' href='" + host + "/doc?id=" + d.id + "'/>"
				+ "<link rel='edit' type='application/atom+xml' href='"
				+ (folder == null ? self : host + DOCS + "/" + enc(folder) + "/contents/" + enc(d.rid())) + "'/>"
				+ (d.kind.equals("folder") ? "" : "<link rel='edit-media' href='" + host + DOCS_MEDIA + enc(d.rid()) + "'/>")
				+ "<gd:resourceId>" + d.rid() + "</gd:resourceId></entry>";
	}

	private String entry(Album a) {
		return "<entry" + NS + " gd:etag='&quot;" + a.id + "." + a.version + "&quot;'><id>" + host + ALBUMS
				+ "/albumid/" + a.id + "</id>" + dates(a.published, a.updated) + "<title>" + x(a.title) + "</title>"
				+ "<link rel='edit' type='application/atom+xml' href='" + host + ALBUM_EDIT + a.id + "'/>"
				+ "<gphoto:id>" + a.id + "</gphoto:id><gphoto:access>" + x(a.access) + "</gphoto:access>"
				+ "<gphoto:numphotos>" + a.photos.size() + "</gphoto:numphotos><gphoto:numphotosremaining>"
				+ (1000 - a.photos.size()) + "</gphoto:numphotosremaining><media:group><media:title>" + x(a.title)
				+ "</media:title><media:thumbnail url='" + host + FILES + a.id + "/cover' height='160' width='160'/>"
				+ "</media:group></entry>";
	}

	private String entry(Album a, Photo p) {
		final String name = URLEncoder.encode(p.title, UTF_8);
		final String files = host + FILES + a.id + "/" + p.id + "/";
		return "<entry" + NS + " gd:etag='&quot;" + p.id + "." + p.version + "&quot;'><id>" + host + ALBUMS
				+ "/albumid/" + a.id + "/photoid/" + p.id + "</id>" + dates(p.published, p.updated)
				+ "<title>" + x(p.title) + "</title>"
				+ "<link rel='edit' type='application/atom+xml' href='" + host + ALBUM_EDIT + a.id + "/photoid/" + p.id + "'/>"
				+ "<gphoto:id>" + p.id + "</gphoto:id><gphoto:albumid>" + a.id + "</gphoto:albumid>"
				+ "<gphoto:access>" + x(a.access) + "</gphoto:access><gphoto:width>" + p.width + "</gphoto:width>"
				+ "<gphoto:height>" + p.height + "</gphoto:height><gphoto:size>" + p.data.length + "</gphoto:size>"
				+ "<gphoto:timestamp>" + p.published + "</gphoto:timestamp><media:group>"
				+ "<media:content url='" + files + name + "' type='" + x(p.type) + "' medium='image'/>"
				+ "<media:thumbnail url='" + files + "s64/" + name + "' height='64' width='64'/>"
				+ "<media:title>" + x(p.title) + "</media:title></media:group></entry>";
	}

	// ---- the store

	private Doc newDoc(String kind, String title, byte[] data, String type) {
		final Doc d = new Doc();
		d.kind = kind;
		d.id = "id" + (++counter);
		d.title = title;
		d.data = data;
		d.type = kind.equals("folder") ? "application/atom+xml" : kind.equals("pdf") ? "application/pdf"
				: kind.equals("file") ? (type == null ? "application/octet-stream" : type) : "text/html";
		d.published = d.updated = System.currentTimeMillis();
		docs.put(d.id, d);
		return d;
	}

	/** The document with that resource id ("kind:ID"), or null. */
	private Doc doc(String rid) {
		final Doc d = docs.get(rid.substring(rid.indexOf(':') + 1));
		return d != null && d.rid().equals(rid) ? d : null;
	}

	private void deleteDoc(Doc d) {
		docs.remove(d.id);
		for (Doc c : docs.values())
			c.parents.remove(d.rid());
	}

	private static void changed(Doc d) {
		d.updated = System.currentTimeMillis();
		d.version++;
	}

	private static String kindOf(String type) {
		if (type == null)
			return "document";
		if (type.contains("csv") || type.contains("tab-separated") || type.contains("excel")
				|| type.contains("spreadsheet"))
			return "spreadsheet";
		if (type.contains("powerpoint") || type.contains("presentation"))
			return "presentation";
		return type.equals("application/pdf") ? "pdf" : "document";
	}

	private Album newAlbum(String title, String access) {
		final Album a = new Album();
		a.id = String.valueOf(5000 + (++counter));
		a.title = title;
		a.access = access == null ? "public" : access;
		a.published = a.updated = System.currentTimeMillis();
		albums.put(a.id, a);
		return a;
	}

	private Photo newPhoto(Album a, String title, String type, byte[] data) {
		final Photo p = new Photo();
		p.id = String.valueOf(9000 + (++counter));
		p.title = title;
		p.type = type == null ? "image/jpeg" : type;
		p.data = data;
		p.published = p.updated = System.currentTimeMillis();
		try {
			final BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			p.width = img.getWidth();
			p.height = img.getHeight();
		} catch (Exception e) {
			// not a picture ImageIO reads: no size
		}
		a.photos.put(p.id, p);
		a.updated = p.updated;
		a.version++;
		return p;
	}

	// ---- helpers

	/** An If-Match other than "*" must name the current etag; else 412 is sent. */
	private boolean ifMatch(HttpExchange ex, Doc d) throws IOException {
		final String m = ex.getRequestHeaders().getFirst("If-Match");
		if (m == null || m.equals("*") || m.equals("\"" + d.id + "." + d.version + "\""))
			return true;
		send(ex, 412, "Precondition failed");
		return false;
	}

	private String dates(long published, long updated) {
		return "<published>" + dateFormat.format(published) + "</published><updated>" + dateFormat.format(updated)
				+ "</updated>";
	}

	private static String enc(String rid) {
		return rid.replace(":", "%3A");
	}

	private static String x(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	private static Map<String, String> params(String s) {
		final Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String p : s.split("&"))
				if (p.indexOf('=') > 0)
					m.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), UTF_8),
							URLDecoder.decode(p.substring(p.indexOf('=') + 1), UTF_8));
		return m;
	}

	private static Document parse(byte[] body) throws Exception {
		// namespace-aware, as the services are: an undeclared prefix is refused
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	private static String text(Document doc, String tag) {
		final NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent() : null;
	}

	private static void send(HttpExchange ex, int code, String xmlOrText) throws IOException {
		send(ex, code, xmlOrText.startsWith("<") ? "application/atom+xml; charset=UTF-8" : "text/plain",
				xmlOrText.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
