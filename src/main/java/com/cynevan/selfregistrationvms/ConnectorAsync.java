/*
 * Sends one blocking HTTP request on the caller's thread and keeps the outcome in Status and Text,
 * which the caller reads afterwards through ConnectorStatus and ResponseText. A form map is POSTed
 * with a Basic Authorization header built from the API key in Database, except for the VERSION
 * action, which sends a plain GET. A JSON object is POSTed with the same header. Success sets
 * COMPLETE, and caught failures set CONNECTION_TIMEOUT, NO_NETWORK or ERROR_OCCUR.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ConnectorAsync implements Runnable 
{
	/**
	 * Codes shared with callers. Several share a value: LOAD_VISITOR_RECORDS and COMPLETE are 4,
	 * SEARCH_VISITOR and VERSION_FOUND are 5, and CHECK_IN_SUCCESS and MULTIPLE_CHECK_OUT are 6. A
	 * code is therefore read by where it is used.
	 */
	final static int LOAD_VISITOR_RECORDS = 4;
	final static int LOAD_VISITOR_RECORDS_SUCCESS = 12;
	final static int VISITOR_RECORD_FOUND = 13;
	final static int NO_RECORD_FOUND = 9;
	
	 final static int CHECK_IN = 1;
	 final static int CHECK_IN_SUCCESS = 6;
	 final static int CHECK_OUT = 2;
	 final static int LOAD_APPOINTMENT = 3;
	 final static int MULTIPLE_CHECK_OUT = 6;
	 final static int LOAD_APPOINTMENT_SUCCESS = 8;
	 final static int ACCESS_CARD_USED = 11;	 
	
	/**
	 * With a form map, this action makes run send a GET without the map or an Authorization
	 * header.
	 */
	final static int VERSION = 0;
	final static int COMPLETE = 4;
	final static int SEARCH_VISITOR = 5;
	final static int VERSION_FOUND = 5;
	final static int CHECK_OUT_SUCCESS = 7;
	
	private final String url;
	private final int waitingTimeOut;
	private final int dataTimeOut;
	private final int action;
	
	/**
	 * Each constructor sets one of these two fields and leaves the other null; run chooses the
	 * request by which one is non-null.
	 */
	private Map<String, String> datatosend;	
	private JSONObject jsontosend;
	
	private final Context context;
	
	/**
	 * Status values set by run(). They overlap CHECK_IN, CHECK_OUT and LOAD_APPOINTMENT
	 * numerically.
	 */
	static final int CONNECTION_TIMEOUT = 1;
	static final int ERROR_OCCUR = 2;
	static final int NO_NETWORK = 3;
	
	/**
	 * Stays 0 until run ends, and stays 0 if neither payload was given; otherwise it ends as
	 * COMPLETE or one of the status values above.
	 */
	private int Status = 0;
	private String Text = "";
	
	ConnectorAsync(int action, String url, Map<String, String> datatosend, Context context)
	{
		this.url = url;
		this.datatosend = datatosend;		
		
		// 30 s to connect and 15 s between reads, in milliseconds.
		this.waitingTimeOut = 30000;
		this.dataTimeOut = 15000;
		
		this.action = action;
		this.context = context;				
	}

	ConnectorAsync(int action, String url, JSONObject jsontosend, Context context)
	{	
		this.url = url;
		
		this.jsontosend = jsontosend;
		
		this.waitingTimeOut = 30000;
		this.dataTimeOut = 15000;
		
		this.action = action;
		this.context = context;				
	}
	
	@SuppressLint("SimpleDateFormat")
	void connect()
	{	
		// Calls run directly rather than starting a thread, so connect returns only after the
		// request has finished.
		run();
	}
	
	/**
	 * Joins entries as key=value with "&" in the map's key order, URL-encoding values as UTF-8 but
	 * leaving keys as they are; for {id: "a&b"} it returns id=a%26b.
	 */
	private String getEncodedData(Map<String, String> data)
	{
		StringBuilder encodedData = new StringBuilder();
        
		for(String key : data.keySet()) 
		{
		    String value = data.get(key);
		    String encodedValue = null;
		    
			try
			{
				encodedValue = URLEncoder.encode(value, "UTF-8");
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
		    	
		    if (encodedData.length() > 0)
		        encodedData.append("&");		   
    		
		    encodedData.append(key);
		    encodedData.append("=");
		    encodedData.append(encodedValue);
		}
		
		return encodedData.toString();
	}
	
	/**
	 * The JSON text is sent as it is, with no form encoding.
	 */
	private String getEncodedJsonData(JSONObject data)
	{
		return data.toString();
	}	
	
	@Override
	public void run()
	{
		HttpGet httpget = null;

		try
		{
			if(datatosend != null)
			{
				if(action != VERSION)
				{						
					String data = getEncodedData(datatosend);
		          
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", "" + data.getBytes().length);
					conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.0.3705;)");

					conn.setConnectTimeout(waitingTimeOut);
					conn.setReadTimeout(dataTimeOut);

					conn.setUseCaches (false);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					// NO_WRAP keeps the Base64 output free of a trailing newline, so the header
					// stays on one line.
					conn.setRequestProperty  ("Authorization", "Basic " + Base64.encodeToString(Database.getApiKey(context).getBytes(), Base64.NO_WRAP));
		          
					DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
					wr.writeBytes (data);
					wr.flush();	          	        
					wr.close();

					// A 504 status and an empty body both fall into the SocketTimeoutException
					// handler and end as CONNECTION_TIMEOUT. The status is checked before the body,
					// whose stream throws for an error status.
					if(conn.getResponseCode() == 504)
						throw new java.net.SocketTimeoutException("HTTP Error 504");

					StringBuilder responseOutput = new StringBuilder();

					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = "";
					while ((line = br.readLine()) != null)
					{
						responseOutput.append(line);
						responseOutput.append("\n");
					}
					br.close();
					conn.disconnect();

					this.Text = responseOutput.toString();					

					if(Text.equals(""))
						throw new java.net.SocketTimeoutException();
					
					// This body triggers the timeout callback, but Status still becomes COMPLETE.
					// Every line read ends with a newline, so the body is trimmed first.
					if(Text.trim().equals("Connection reset by peer"))
						Updater.connectionTimeout();

					this.Status = COMPLETE;
				}
				else
				{
					// A new client is built for each request, so these timeouts apply to this GET
					// only.
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, waitingTimeOut);
					HttpConnectionParams.setSoTimeout(httpParameters, dataTimeOut);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					httpget = new HttpGet(url);
					
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					Text = EntityUtils.toString(entity);

					Status = COMPLETE;

					// Releases the HttpClient connection after the body has been read.
					httpget.abort();
				}
			}
			
			if(jsontosend != null)
			{
				String data = getEncodedJsonData(jsontosend);
	          
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json");
				// Counts UTF-8 bytes, the same bytes written below, so non-ASCII JSON gets the
				// right length.
				conn.setRequestProperty("Content-Length", "" + data.getBytes("UTF-8").length);
				conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.0.3705;)");

				conn.setConnectTimeout(waitingTimeOut);
				conn.setReadTimeout(dataTimeOut);

				conn.setUseCaches (false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
	
				conn.setRequestProperty  ("Authorization", "Basic " + Base64.encodeToString(Database.getApiKey(context).getBytes(), Base64.NO_WRAP));
				
				DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
				// The body is sent as UTF-8, the charset named in Content-Type.
				wr.write (data.getBytes("UTF-8"));
				wr.flush();	          	        
				wr.close();
				
				if(conn.getResponseCode() == 504)
					throw new java.net.SocketTimeoutException("HTTP Error 504");

				StringBuilder responseOutput = new StringBuilder();

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				while ((line = br.readLine()) != null)
				{
					responseOutput.append(line);
					responseOutput.append("\n");
				}
				br.close();
				conn.disconnect();

				this.Text = responseOutput.toString();
				
				// Only the JSON path logs the response body.
				Log.i("output", Text);
	      
				if(Text.equals(""))
					throw new java.net.SocketTimeoutException();
				
				if(Text.trim().equals("Connection reset by peer"))
					Updater.connectionTimeout();
				
				this.Status = COMPLETE;
			}					
		}
		catch(java.net.SocketTimeoutException e)
		{
			// Status records only the timeout; Text keeps whatever was assigned before the throw,
			// which is "" for an empty body.
			Log.i("error", "Socket Time Out");
			
			Status = CONNECTION_TIMEOUT;
		}
		catch(IOException e)
		{
			// An unknown host is reported as no network, and any other I/O failure as an error.
			if(e instanceof java.net.UnknownHostException)
				Status = NO_NETWORK;
			else
			{
				Status = ERROR_OCCUR;
				Log.i("error", String.valueOf(e.getMessage()));
			}
		}	
	}

	/**
	 * Read after connect returns; it gives the result of the last run.
	 */
	int ConnectorStatus()
	{
		return this.Status;
	}

	/**
	 * Holds the raw response with a newline after each line, or "" if no body was read.
	 */
	String ResponseText()
	{
		return this.Text;
	}
}
