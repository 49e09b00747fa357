/*
 * Downloads a URL over HTTP into a byte array, closing the stream and the connection on every
 * path.
 */
package com.norbetor.pharo.design;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches data from the network.
 */
public class DataSource
{
	/**
	 * HTTP GET of url. Returns the body, or null when the server can't be reached or answers
	 * other than 200.
	 */
	public static byte[] downloadFile(String url)
	{
		HttpConnection con = null;
		InputStream in = null;
		try
		{
			con = (HttpConnection) Connector.open(url);
			con.setRequestMethod(HttpConnection.GET);
			if (con.getResponseCode() != HttpConnection.HTTP_OK)
				return null;
			in = con.openInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at the end of the body, which ends the loop.
			while ((n = in.read(buf)) > 0)
				bout.write(buf, 0, n);
			return bout.toByteArray();
		}
		catch (Exception ex)
		{
			// Any failure, even one midway through the body, yields null, so a partial body is
			// never returned.
			return null;
		}
		finally
		{
			// Errors while closing are dropped so they can't replace the value already chosen.
			try
			{
				if (in != null)
					in.close();
				if (con != null)
					con.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
}
