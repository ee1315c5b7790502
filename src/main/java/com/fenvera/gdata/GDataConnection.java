/*
 * Sends authenticated HTTP requests to a document feed service and turns the replies into strings,
 * byte streams or parsed XML elements. A login request obtains a token; the constructor stores it
 * in a map of default headers, and every request built from that map carries it. The static doSend
 * overloads share the same steps: redirect the URL through toServer, set timeouts and headers,
 * stream any body, then check the response code against the one the caller expects. Subclasses
 * catch request failures and pass them to the instance's ProcessException callback.
 */
package com.fenvera.gdata;

import android.util.Log;

import com.fenvera.util.XMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class GDataConnection 
{
	public static final String DEFAULT_SOURCE = "gdata-connection-1.0";
	protected static final String XMLCONTENTTYPE 
		= "application/atom+xml";
	protected static final String APPLICATION_X_WWW_FORM_URLENCODED 
		= "application/x-www-form-urlencoded";
	protected static final String CLIENT_LOGIN_URL 
		= "https://www.google.com/accounts/ClientLogin";  
	/**
	 * XML declaration that subclasses put in front of the Atom bodies they build by hand.
	 */
	protected static final String strXmlHeader 
    	= "<?xml version='1.0' encoding='UTF-8'?>";    
	
	/**
	 * Callback for exceptions that request methods catch instead of rethrowing.
	 */
	public interface ProcessException 
	{
		public void OnException(Exception ex);
	}
	
	/**
	 * Shared default handler that logs "[exception class] message" under logTag and does nothing
	 * else.
	 */
	public static ProcessException defOnExeException = new ProcessException() 
	{
		@Override
	    public void OnException(Exception ex) 
		{
            final String strMsg = String.format("[%s] %s", 
            	ex.getClass().toString(), ex.getMessage() );
            Log.e( logTag, strMsg );
        }
    };
    
    /**
     * Per-instance handler; it starts as the shared logging default until SetOnException replaces
     * it.
     */
    protected ProcessException _OnException = defOnExeException;	
    
	
	
	/**
	 * Headers sent with every request. The constructor seeds it with the Authorization header, and
	 * subclasses add more through addDefaultProperty.
	 */
	protected HashMap<String, String> mDefaultProperty;
	private String mBaseUrl;
	private String mUsername;
    private String mAuth;
    private static final String logTag = "GDataConnection";
    /**
     * Used for both the connect and the read timeout, converted to milliseconds: 60 * 1000 =
     * 60000.
     */
    private static int contimeout = 60; //time in seconds.
    	
	public GDataConnection(String baseURL, String username, String auth) 
	{
		mBaseUrl = baseURL;
		mUsername = username;
		// A name with no '@' gets the default mail domain appended. A name that already contains
		// one is kept as it is.
		if( mUsername.indexOf('@') < 0 )
		{
			mUsername = mUsername + "@gmail.com";
		}
		mAuth = auth;
		mDefaultProperty = new HashMap<String, String>();
		// The header value is "GoogleLogin auth=" followed by the raw token, so the token must not
		// be null or empty for requests to authenticate.
		mDefaultProperty.put( "Authorization", "GoogleLogin auth=" + auth );		
	}
	
	public void SetOnException(ProcessException _func)
	{
		_OnException = _func;
	}
	
	public void addDefaultProperty(String key, String value) 
	{
		mDefaultProperty.put(key, value);
	}
	
	/**
	 * Returns a fresh copy of the default headers. Per-request additions such as Content-Type or
	 * If-Match then change only the copy and never leak into later requests.
	 */
	public Map<String, String> createDefaultProperty() 
	{
		final Map<String, String> map =  new HashMap<String, String>();		
		final Set<String> keys = mDefaultProperty.keySet();
		for (String key : keys) 
		{
			map.put( key, mDefaultProperty.get(key) );
		}
		return map;		
	}
	
	public String getBaseUrl() 
	{
		return mBaseUrl;
	}
	
	public String getUsername() 
	{
		return mUsername;
	}
	
	public String getAuth() 
	{
		return mAuth;
	}
	
	
	
	/**
	 * With the system property gdata.server set (e.g. http://127.0.0.1:8080), its scheme and host
	 * replace those of url.
	 */
	static URL toServer(URL url) throws IOException
	{
		final String server = System.getProperty("gdata.server");
		// getFile keeps the path and query but not any #fragment, so a path "/a/b?x=1" becomes the
		// server value followed by "/a/b?x=1".
		return server == null ? url : new URL(server + url.getFile());
	}
	
	/**
	 * Logs in with an email and password and returns the value of the "Auth" line in the reply. It
	 * returns null when the reply is not 200, when no such line appears, or when any exception is
	 * thrown; the exception is logged and not passed to a callback.
	 */
	public static String getGoogleAuth(String service, String email, String password, String source)
	{
		try
		{
			String username = email;
			if( username.indexOf('@') == -1 )
			{
				username = username + "@gmail.com";
			}
			final URL url = toServer(new URL(CLIENT_LOGIN_URL));
            final HttpURLConnection urlConnection = 
            	(HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout( contimeout * 1000 );
            urlConnection.setReadTimeout( contimeout * 1000 );
            urlConnection.setRequestMethod("POST");
            // Redirects are not followed, so a redirect reply is not 200 and yields null.
            urlConnection.setInstanceFollowRedirects( false );
            urlConnection.setDoOutput( true );
            urlConnection.setRequestProperty("Content-Type",
            	APPLICATION_X_WWW_FORM_URLENCODED );
   
            // construct the user login request body
            final String strPost = "accountType=HOSTED_OR_GOOGLE" +
                "&Email=" + toUrlEncode(username) +
                "&Passwd=" + toUrlEncode(password) +
                "&service=" + service +
                "&source=" + source;
            final byte[] postData = strPost.getBytes();
            // write out the data
            urlConnection.setRequestProperty("Content-Length",
                Integer.toString(postData.length));
            final OutputStream outputStream = 
            	urlConnection.getOutputStream();
            outputStream.write(postData);
            outputStream.close();
            // get the response and read the auth token
            urlConnection.connect();
            final int responseCode = urlConnection.getResponseCode();
            if( responseCode != 200 )
            {
            	return null;
            }
            final BufferedReader reader = new BufferedReader(
            	new InputStreamReader(urlConnection.getInputStream()), 512);
            try
            {
                String line;
                while ((line = reader.readLine()) != null) 
                {
                	// Reply lines have the form key=value. The key is compared ignoring case, and
                	// eq > 0 skips lines that start with '='. Because the split is at the first
                	// '=', "Auth=ab=c" yields "ab=c".
                	final int eq = line.indexOf('=');
                	if ((eq > 0) && line.substring(0, eq).compareToIgnoreCase( 
                		"Auth") == 0) 
                	{
                		final String strAuth = line.substring(eq + 1);
                		Log.i( logTag, "Auth token received" );
                		return strAuth;
                	}
                }    
            }
            finally
            {
            	reader.close();
            }
		}
		catch( Exception ex )
		{
            Log.e( logTag, ex.getMessage() );
		}
		return null;
	}

	
	
	
	
	
	/**
	 * Converts a String body to bytes and delegates to the stream overload. A null body sends no
	 * request body at all.
	 */
	public static String doSend(URL url, String method, String data, 
		int expectedResponseCode, Map<String, String> extra) throws IOException
	{ 
		if (data != null) 
		{
			// The length passed on is the byte count, so Content-Length stays correct for
			// non-ASCII text, whose bytes can outnumber its chars.
			byte[] bytes = data.getBytes();
			final ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			return doSend(url, method, input, bytes.length, expectedResponseCode, extra);
	    } 
		else 
	    {
			return doSend(url, method, null, 0, expectedResponseCode, extra);
	    }
	}
	
		
	/**
	 * Sends one request and returns the whole reply body as text. It throws IOException when the
	 * response code differs from expectedResponseCode, with a separate message for 403.
	 */
	public static String doSend(URL url, String method, InputStream data, 
		int dataLength, int expectedResponseCode, Map<String, String> extra)
		throws IOException
	{
		final HttpURLConnection urlConnection = 
			(HttpURLConnection) toServer(url).openConnection();
		urlConnection.setConnectTimeout( contimeout * 1000 );
		urlConnection.setReadTimeout( contimeout * 1000 );
		urlConnection.setRequestMethod(method);

		// Extra headers are applied as given, so a key here overrides nothing already set except
		// by its own name.
		if (extra != null) 
		{
			final Set<String> keys = extra.keySet();
			final Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) 
			{
				final String key = iter.next();
				urlConnection.setRequestProperty(key, extra.get(key));
			}
		}
		
		// A body is written only when both a stream and a positive length are given. A length of 0
		// sends the request without a body even if data is non-null.
		if( dataLength > 0 && data != null ) 
		{
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Length", 
					Integer.toString(dataLength));
			OutputStream os = null;
			try 
			{
				os = urlConnection.getOutputStream();
				copy(data, os);
			} 
			finally 
			{
				if (os != null) 
				{
					os.close();
				}
			}
		} 
		else 
	    {
			urlConnection.setDoOutput(false);
	    }

	    BufferedReader reader = null;
	    try 
	    {
	    	urlConnection.connect();
	    	final int responseCode = urlConnection.getResponseCode();
	    	// A mismatch is raised before the input stream is touched, so no body is read from
	    	// error replies.
	    	if (responseCode != expectedResponseCode) 
	    	{
	    		if (responseCode == 403) 
	    		{
	    			throw new IOException("response code " + responseCode + "\nLogin again!\nRead Help!");
	    		} 
	    		throw new IOException("response code " + responseCode + " '"
	    				+ urlConnection.getResponseMessage() + "'");
	    	}
	    	final InputStream input = urlConnection.getInputStream();	    	
	    	reader = new BufferedReader(new InputStreamReader(input), 512);
	    	// toString ends every line with '\n', so the reply "a\r\nb" becomes "a\nb\n" and an
	    	// empty reply becomes "".
	    	return toString(reader);
	    } 
	    finally 
	    {
	    	if (reader != null) 
	    	{
	    		reader.close();
	    	}
	    }
	}
	
	/**
	 * Same request steps as the text overload, but copies the raw reply bytes into out and returns
	 * how many were copied.
	 */
	public static int doSend(URL url, String method, InputStream data, 
		int dataLength, OutputStream out, int expectedResponseCode, 
		Map<String, String> extra) throws IOException
	{
		final HttpURLConnection urlConnection = 
			(HttpURLConnection) toServer(url).openConnection();
		
		urlConnection.setConnectTimeout( contimeout * 1000 );
		urlConnection.setReadTimeout( contimeout * 1000 );
		
		urlConnection.setRequestMethod(method);

		if (extra != null) 
		{
			final Set<String> keys = extra.keySet();
			final Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) 
			{
				final String key = iter.next();
				urlConnection.setRequestProperty(key, extra.get(key));
			}
		}

		if( dataLength > 0 && data != null ) 
		{
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Length", 
					Integer.toString(dataLength));
			OutputStream os = null;
			try 
			{
				os = urlConnection.getOutputStream();
				copy(data, os);
			} 
			finally 
			{
				if (os != null) 
				{
					os.close();
				}
			}
		} 
		else 
	    {
			urlConnection.setDoOutput(false);
	    }

	    try 
	    {
	    	urlConnection.connect();
	    	final int responseCode = urlConnection.getResponseCode();
	    	if (responseCode != expectedResponseCode) 
	    	{
	    		if (responseCode == 403) 
	    		{
	    			throw new IOException("response code " + responseCode + "\nLogin again!\nRead Help!");
	    		} 
	    		throw new IOException("response code " + responseCode + " '"
	    				+ urlConnection.getResponseMessage() + "'");
	    	}
	    	final InputStream input = urlConnection.getInputStream();
	    	try
	    	{
	    		return copy(input, out);
	    	}
	    	finally
	    	{
	    		input.close();
	    	}
	    } 
	    finally 
	    {
	    	// out is closed in every case, including a response-code mismatch, so the caller's
	    	// stream cannot be reused after this call.
	    	if( out != null )
	    	{
	    		out.close();
	    	}
	    }
	}	

	/**
	 * Copies in to out through a 1024-byte buffer and returns the total. The loop stops at the
	 * first read that returns 0 or less.
	 */
	private static int copy(InputStream in, OutputStream out) throws IOException 
	{
		final byte[] buf = new byte[1024];
		// Starting at 1 lets the loop run its first read.
		int count = 1;
		int total = 0;
		while (count > 0) 
		{
			count = in.read(buf);
			if (count > 0) 
			{
				out.write(buf, 0, count);
				total += count;
			}
		}
		return total;
	}

	/**
	 * Joins all lines with '\n'. Any '\r' removed by readLine is not restored.
	 */
	private static String toString(BufferedReader reader) throws IOException 
	{
		StringBuilder sb = new StringBuilder();
		while (true) 
		{	
			String line = reader.readLine();
			if (line == null) {
				return sb.toString();
			} 
			else 
			{
				sb.append(line).append('\n');
			}
		}
	}
	
	public static Element extractFeedNode(String xml) throws IOException 
	{
		return extractNode(xml, "feed");
	}

	public static Element extractEntryNode(String xml) throws IOException 
	{
		return extractNode(xml, "entry");
	}

	/**
	 * Parses xml and returns the element named nodeName. Parse errors and a missing element both
	 * come back as IOException, so callers handle a single exception type.
	 */
	public static Element extractNode(String xml, String nodeName) throws IOException 
	{
		Element result;
		try 
		{
			Document doc = XMLUtil.stringToDocument(xml);
			result = XMLUtil.findNamedElementNode(doc, nodeName);
		} 
		catch( SAXException ex )
		{
			throw new IOException(ex.getMessage());
		}
		
		if (result == null) 
		{
			throw new IOException("Unrecognized response: no <" + nodeName + "> element found");
	    }
		return result;
	}
	
	/**
	 * URLEncoder writes a space as '+', and this turns it back into a space; a literal '+' was
	 * already encoded as "%2B", so "a b+c" becomes "a b%2Bc".
	 */
	public static String toUrlEncode(String str)
	{
		final String strnew = URLEncoder.encode(str);
		return strnew.replace('+', ' ');
	}	
	
}
