/*
 * Queries remote lookup services with lists of NPI strings over HTTP GET, sending each value as a
 * numbered argN query parameter, and parses the JSON array reply with Gson into an array of string
 * maps. fetchAddress makes one request with at most the first 90 values. fetchCodes splits the
 * list into batches of 90 and fills one result array in input order. Both throw IOException on a
 * non-200 response.
 */
package com.valdanix.ibb;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPIDecoder {

	/**
	 * i and c advance together, so the arguments are arg0..arg89 and entries past index 89 are not
	 * sent; the returned array is whatever the server sends.
	 */
	public static Map<String,String>[] fetchAddress(List<String> npis) throws Exception
	{

		StringBuilder sb = new StringBuilder(HMContext.NPI_ADDRESS_URL);
		sb.append("?");
		sb.append("action=GetNPIAdd");

		for(int i=0,c=0;i<npis.size() && i <90; i++,c++)
		{
			sb.append("&");
			sb.append("arg");
			sb.append(c);
			sb.append("=");
			// The one-argument URLEncoder.encode uses the platform default charset.
			sb.append(URLEncoder.encode(npis.get(i)));
		}

		URL url = new URL(sb.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.connect();
		// successful connection
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[4096];

			while ((nRead = in.read(data, 0, data.length)) != -1) {
			  baos.write(data, 0, nRead);
			}
			// The reply bytes are decoded with the platform default charset.
			String json = new String(baos.toByteArray());
			
			 Gson gs = new Gson();
		        HashMap<String,String>[] list = gs.fromJson(json, HashMap[].class);
			return list;
		}
		else
		{
			throw new IOException("server didn't return success");
		}

	}



	/**
	 * Returns null for a null or empty list.
	 */
	public static HashMap<String,String>[] fetchCodes(List<String> npis) throws Exception
	{
		if (npis != null && npis.size() >0)
		{
			StringBuilder sb = new StringBuilder(HMContext.NPI_URL);
			sb.append("?");
			sb.append("action=GetNPI");

			int i=0,c;

			// Sized to the whole input so each batch's results can be written at their input
			// positions.
			HashMap<String,String> npiMap[] = new HashMap[npis.size()];

			StringBuilder queryArgs = new StringBuilder();

			while(true)
			{
				queryArgs.setLength(0);
				// c restarts at 0 for each batch while i carries on, so every request numbers its
				// arguments from arg0.
				for(c=0;i<npis.size() && c <90; i++,c++)
				{
					queryArgs.append("&");
					queryArgs.append("arg");
					queryArgs.append(c);
					queryArgs.append("=");
					queryArgs.append (URLEncoder.encode(npis.get(i)));
				}

				URL url = new URL(sb.toString()+ queryArgs.toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = conn.getInputStream();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int nRead;
					byte[] data = new byte[4096];

					while ((nRead = in.read(data, 0, data.length)) != -1) {
						baos.write(data, 0, nRead);
					}
					String json =  new String(baos.toByteArray());

					Gson gs = new Gson();
					HashMap<String,String>[] list = gs.fromJson(json, HashMap[].class);

					for (int j=0;j<list.length;j++)
					{
						// After the inner loop, i-c is the batch's first input index. With 200
						// inputs: batch one ends at i=90, c=90, giving offset 0; batch two at
						// i=180, giving 90; batch three at i=200, c=20, giving 180. Reply element
						// j lands at that offset plus j.
						npiMap[i-c + j] = list[j];
					}
					// The loop ends only after a successful batch has used the last input.
					if (i >= npis.size())
					{
						break;
					}
				}
				else
				{
					Log.w("conn response code",conn.	getResponseCode() +":");
					throw new IOException("server didn't return success");
				}

			}


			return npiMap; 
		}
		else
			return null;

	}

}
