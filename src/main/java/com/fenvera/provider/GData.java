package com.fenvera.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This is the contract shared by the provider and its clients. Changing a string value here
 * changes the path or column every client queries, so it must still match the provider's tables
 * and URI matching.
 */
public class GData {
    /**
     * This must equal the authority the provider is registered under, or no content URI below
     * reaches it.
     */
    public static final String AUTHORITY = "com.fenvera.provider.gdata";

    /**
     * User table
     */
    public static final class GUsers implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/users");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of users.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zara.users";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single user.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zara.users";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "def_user DESC";

        /**
         * users table fields
         */
        public static final String FLAGS = "flags";
        /**
         * Constant names and column names differ in places: PREMIER_DOMAIN is the column
         * "premier".
         */
        public static final String PREMIER_DOMAIN = "premier";
        public static final String USERID = "userid";
        public static final String AUTH_GDOCS = "auth_gdocs";
        public static final String AUTH_PICASA = "auth_picasa";
        public static final String AUTH_SPREAD = "auth_spread";
        /**
         * The default sort "def_user DESC" reads this column, so rows with the largest value come
         * first.
         */
        public static final String DEFAULT_USER = "def_user";
    }

    /**
     * Picture table
     */
    public static final class GPics implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pics");
        /**
         * Refresh paths are separate URIs from the content paths. The provider has to match each
         * string exactly.
         */
        public static final Uri CONTENT_REFRESH_URI = Uri.parse("content://" + AUTHORITY + "/picsrefresh");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of pictures.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zara.pics";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single picture.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zara.pics";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "timestamp DESC, _id DESC";
        /**
         * Picture table fields
         */
        public static final String REMOTEID = "remoteid";
        public static final String ALBUMID = "albumid";
        public static final String TITLE = "title";
        public static final String TYPE = "type";
        public static final String LOCALID = "localid";
        public static final String CONTENTTYPE = "contenttype";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String ORIENTATION = "orientation";
        public static final String TIMESTAMP = "timestamp";
        /**
         * The column is "linkthumb", not "thumbnail".
         */
        public static final String THUMBNAIL = "linkthumb";
        public static final String CONTENTURL = "contenturl";
        public static final String PUBLISHED = "published";
        public static final String UPDATED = "updated";
        public static final String ETAG = "etag";
        public static final String LINKEDIT = "linkedit";
        public static final String CHECKED = "checked";
        /**
         * WORKSTATE and WORKPARAM use the same column names in GPics and GDocs.
         */
        public static final String WORKSTATE = "workstate";
        public static final String WORKPARAM = "workparam";
    }

    /**
     * Docs table
     */
    public static final class GDocs implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/docs");
        public static final Uri CONTENT_REFRESH_URI = Uri.parse("content://" + AUTHORITY + "/docsrefresh");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of docs.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zara.gdocs";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single docs.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zara.gdocs";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "updated DESC, _id ASC";
        /**
         * _id is the last key in each docs sort, so rows with equal titles or dates keep a fixed
         * order.
         */
        public static final String DEFAULT_SORT_TITLE = "title ASC, _id ASC";
        public static final String DEFAULT_SORT_TYPE = "doctype ASC, title ASC, _id ASC";
        /**
         * "is null" is needed because "folderid = null" matches no row. Non-folder rows pass
         * whatever their folderid, so documents inside folders still show.
         */
        public static final String DEFAULT_SELECT = "doctype != 0 OR (doctype = 0 AND folderid is null)";  // 只显示根目录的目录项

        /**
         * GData docs table fields
         */
        public static final String DOCTYPE = "doctype";
        public static final String TITLE = "title";
        public static final String PUBLISHED = "published";
        public static final String UPDATED = "updated";
        public static final String ETAG = "etag";
        public static final String LINKEDIT = "linkedit";
        public static final String LINKEDITFOLDER = "linkeditfolder";
        public static final String LINKMEDIA = "linkmedia";
        public static final String LINKALTERNATE = "linkalternate";
        /**
         * The column name is "linkresum", without a trailing e.
         */
        public static final String LINKRESUME = "linkresum";
        public static final String CONTENTSRC = "contentsrc";
        public static final String CONTENTTYPE = "contenttype";
        public static final String RESOURCEID = "resourceid";
        public static final String LOCALFILE = "localfile";
        public static final String STARRED = "starred";
        public static final String FOLDERID = "folderid";
        public static final String CHECKED = "checked";
        public static final String WORKSTATE = "workstate";
        public static final String WORKPARAM = "workparam";
    }

    /**
     * Album table
     */
    public static final class GAlbum implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/album");
        /**
         * The refresh path is "albumfresh", unlike "picsrefresh" and "docsrefresh". Use it exactly
         * as written.
         */
        public static final Uri CONTENT_REFRESH_URI = Uri.parse("content://" + AUTHORITY + "/albumfresh");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of albums.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zara.album";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single album.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zara.album";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "type ASC, title ASC";

        /**
         * Album table fields
         */
        public static final String ALBUMID = "albumid";
        public static final String TITLE = "title";
        public static final String MODIFIED = "modified";
        public static final String ETAG = "etag";
        public static final String ACCESS = "access";
        public static final String TYPE = "type";
        /**
         * COUNT maps to the column "cnt".
         */
        public static final String COUNT = "cnt";
        public static final String UPDEFAULT = "updefault";
        public static final String CHECKED = "checked";
        public static final String LINKEDIT = "linkedit";
    }

    /**
     * Notebook table
     */
    public static final class GDocsNotes implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/docsnotes");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of notebooks.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zara.gdocsnotes";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single notebook.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zara.gdocsnotes";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "name ASC, _id ASC";

        /**
         * GData notebook table fields
         */
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
    }
}
