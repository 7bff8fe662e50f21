/*
 * Static helpers for an HTTP GET into bytes, reading a whole stream as text, resolving relative
 * names against the app's files directory, reading and writing whole files, and copying one file.
 * Relative names in writeFile and readFile go through makeAbsolute; copy uses its paths as given.
 */
package com.elrora.android.MeshClient;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class Misc
{
    public static String TAG = "Misc";

	/**
	 * Returns the response body on status 200 and null for any other status, and lets I/O errors
	 * propagate. The finally shuts down the connection manager on every path.
	 */
	static byte[] get(String url) throws ClientProtocolException, IOException
	{
		// Create a new HttpClient and GET request
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(url);
	    
	    try {
            HttpResponse response = httpclient.execute(request);
            
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                return null;
            }
            else
            {
                return EntityUtils.toByteArray(response.getEntity());
            }
	    } finally {
	        httpclient.getConnectionManager().shutdown();
	    }
	}

	static String readInputStream(InputStream inputStream)
	{
		// "\\A" matches only the start of input, so next() returns the whole stream as one token;
		// an empty stream gives null.
		Scanner s = new Scanner(inputStream).useDelimiter("\\A");
		return s.hasNext() ? s.next() : null;
	}
	
	static String makeAbsolute(String name)
	{
		// Example: "libmeshclient.so" becomes "<filesDir>/libmeshclient.so".
		if (name.charAt(0) != '/')
			return MeshClientApplication.singleton.getFilesDir().toString()+"/"+name;
		else
		    return name;
	}
	
	static boolean writeFile(String dstname, String data)
	{
	    // getBytes uses the platform default charset.
	    return writeFile(dstname, data.getBytes());
	}
	
	static boolean writeFile(String name, byte[] data)
	{
		try 
		{
			File f = new File(makeAbsolute(name));
			if (!f.exists())
				f.createNewFile();
			    
			// FileOutputStream truncates any existing content, so the file ends up holding exactly
			// data.
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
	        return true;
	    }
	    catch (Exception e) 
	    {
	    	Log.e(TAG, "writeFile()", e);
	        return false;
	    }
	}
	
	static String readFileString(String name)
	{
		byte[] b = readFile(name);
        if (b == null)
            return null;
        else
		    return new String(b);
	}
	
    static byte[] readFile(String name)
    {
    	byte[] bytes;
    	
        try
        {
	    	File f = new File(Misc.makeAbsolute(name));
	        // The array is sized from the length at this moment. A missing file has length 0, then
	        // FileInputStream throws and the method returns null.
	        bytes = new byte[(int)f.length()];
	        FileInputStream inputStream = new FileInputStream(f);
            DataInputStream dataStream = new DataInputStream(inputStream);
            try {
                dataStream.readFully(bytes);
            } finally {
                inputStream.close();
                dataStream.close();
            }
        }
        catch (Exception e)
        {
        	bytes = null;
        }
        
        return bytes;
    }
    
    /**
     * Overwrites dst and throws IOException to the caller. The loop ends when read returns -1.
     */
    static void copy(String srcname, String dstname) throws IOException
    {
        File src = new File(srcname);
        File dst = new File(dstname);
        if (!dst.exists())
        	dst.createNewFile();

        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) 
            {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
