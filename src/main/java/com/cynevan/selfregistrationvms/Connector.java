/*
 * Sends one HTTP request on a new low-priority thread and reports the result through Updater's
 * static callbacks instead of returning it. connect registers a clock-based id with
 * SleepController and starts the thread. run then chooses the request by action: a GET for
 * VERSION, a multipart JPEG upload for IMAGE, and a form POST otherwise. It scans the response
 * text for fixed markers and calls the matching Updater method. The finally block aborts any
 * HttpClient request, clears the running flag and the static thread, and unregisters the id.
 */
package com.cynevan.selfregistrationvms;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Connector
  implements Runnable
{
  private String url;
  private String reportId;
  private String filename;
  /**
   * Connect and read timeouts in milliseconds, applied to both HttpClient and HttpURLConnection
   * requests; each constructor sets its own pair.
   */
  private int waitingTimeOut;
  private int dataTimeOut;
  /**
   * Selects the request in run: VERSION sends a GET, IMAGE a multipart upload, and every other
   * value, SYNC included, sends a form POST of nameValuePairs.
   */
  private int action;
  public static final int VERSION = 1;
  public static final int SYNC = 2;
  public static final int IMAGE = 3;
  private List<NameValuePair> nameValuePairs;
  private Context context = null;
  
  /**
   * Key under which this request is registered with SleepController; it is set from the clock in
   * connect and removed in run's finally block.
   */
  private long processId;
  
  /**
   * Static, so it holds the thread of whichever Connector started last, and any run that finishes
   * sets it back to null.
   */
  public static Thread thread;
  
  /**
   * True from connect until run's finally block, so a second connect on the same object starts no
   * second thread meanwhile.
   */
  private boolean running;

  /**
   * Upload constructor: it leaves nameValuePairs null, and only the form POST branch reads that
   * list.
   */
  public Connector(int action, String url, String reportId, String filename)
  {
    this.url = url;
    this.reportId = reportId;
    this.filename = filename;
    
    waitingTimeOut = 60000;
    dataTimeOut = 60000;
    
    this.action = action;
  

    running = false;
  }

  public Connector(int action, String url, List<NameValuePair> nameValuePairs)
  {
    this.url = url;
    this.nameValuePairs = nameValuePairs;
    
    waitingTimeOut = 60000;
    // Only this constructor waits 30 s between reads instead of 60 s, and it leaves context null,
    // which the SYNC handler passes on to Database.
    dataTimeOut = 30000;
    
    this.action = action;

    running = false;
  }
  
  public Connector(int action, String url, List<NameValuePair> nameValuePairs, Context context)
  {
    this.url = url;
    this.nameValuePairs = nameValuePairs;
    
    waitingTimeOut = 60000;
    dataTimeOut = 60000;
    
    this.action = action;
    this.context = context;
    
    running = false;
  }
  
  public void connect()
  {
    if(!running)
    {
      processId = Calendar.getInstance().getTimeInMillis();
    
      // Registered before the thread starts, so the id is listed for the whole request; run
      // removes it in finally.
      SleepController.addProcess(processId);

      running = true;

      thread = new Thread(this);
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }
  
  @Override
  public void run() 
  {
    String text = "";

    // The body runs once per connect, because the finally block always sets running back to false.
    while(this.running)
    {
      HttpGet httpget = null;
      HttpPost httppost = null;

      try
      {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, waitingTimeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, dataTimeOut);
        // A new client is built for each request, so these timeouts apply only to it.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        if(action == VERSION)
        {
          httpget = new HttpGet(url);

          httpget.setHeader("Cache-Control", "no-cache");
          HttpResponse response = httpclient.execute(httpget);
          HttpEntity entity = response.getEntity();
          text = EntityUtils.toString(entity);
        }
        else if(action == IMAGE)
        {
          httppost = new HttpPost(url);

          httppost.setHeader("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.0.3705;)");
          
          // The image is read from a per-report folder under the temp directory, and the server
          // receives its name as reportId_filename.
          File file = new File(Utility.getTempDir() + reportId + "/" + filename);
  
          MultipartEntity mpEntity = new MultipartEntity();
          FileBody image = new FileBody(file, "image/jpeg");
          StringBody name = new StringBody(reportId + "_" + filename);
  
          mpEntity.addPart("image", image);
          mpEntity.addPart("filename", name);
  
          httppost.setEntity(mpEntity);
  
          HttpResponse response = httpclient.execute(httppost);
          HttpEntity resEntity = response.getEntity();
          
          text = EntityUtils.toString(resEntity);
        }
        else
        {
          String data = getEncodedData(nameValuePairs);
            
          HttpURLConnection conn = (HttpURLConnection)  new URL(url).openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          // The length counts default-charset bytes, while writeBytes sends one byte per char; the
          // two agree for ASCII text such as URL-encoded values.
          conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
          conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.0.3705;)");
            
          conn.setConnectTimeout(waitingTimeOut);
          conn.setReadTimeout(dataTimeOut);
            
          conn.setUseCaches (false);
          conn.setDoInput(true);
          conn.setDoOutput(true);

          DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
          wr.writeBytes (data);
          wr.flush();
          wr.close();
 
          StringBuilder responseOutput = new StringBuilder();
  
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          String line = "";
          // readLine drops line endings, so each line, the last included, gets a newline appended.
          while((line = br.readLine()) != null )
            responseOutput.append(line + "\n");
          br.close();
          conn.disconnect();
  
          text = responseOutput.toString();
        }

        Log.i("output", text);
        
        if(action == VERSION)
        {
          if (text.indexOf("</version>") != -1)
          {
            // The version tag follows the app name; 9 is the length of "<version>"
            int startPos = text.indexOf("<version>", text.indexOf(Utility.getAppName()) + Utility.getAppName().length()) + 9;
            int endPos = text.indexOf("</version>", startPos);
            
            // With app name App and text App<version>2</version>, the search starts at 3, so
            // startPos is 12, endPos is 13 and version is "2".
            String version = text.substring(startPos, endPos);
            Updater.versionFound(version);
          }
          else
              Updater.connectionTimeout();
        }
        else if(action == IMAGE)
        {
          if(text.indexOf("Receive Photos:") != -1)
            Updater.imageSent();
          else
            Updater.connectionTimeout();
        }
        else if(action == SYNC)
        {
          // Status 0 caches the whole response under SyncCache before the callback. Statuses -1
          // and 1 and any reply without a known status report an error, and 2 reports an invalid
          // config code.
          if(text.indexOf("<StatusId>0</StatusId>") != -1)
          {
            Database.insertOrUpdateToCacheInMultiplePart(context, "SyncCache", text);
            
            Updater.syncDownloaded();
          }
          else if(text.indexOf("<StatusId>-1</StatusId>") != -1 || text.indexOf("<StatusId>1</StatusId>") != -1)
            Updater.errorOccured();
          else if(text.indexOf("<StatusId>2</StatusId>") != -1)
            Updater.invalidConfigCode();
          else
            Updater.errorOccured();
        }
      }
      catch(org.apache.http.conn.ConnectTimeoutException e)
      {
        // Both timeout exceptions are IOException subclasses, so these handlers must come before
        // the IOException handler below.
        Log.i("error", "Connect Time Out");

        if(action != IMAGE)
          Updater.connectionTimeout();
        else
          Updater.uploadTimeout();
      }
      catch(java.net.SocketTimeoutException e)
      {
        Log.i("error", "Socket Time Out");

        if(action != IMAGE)
          Updater.connectionTimeout();
        else
          Updater.uploadTimeout();
      }
      catch(IOException e)
      {
        // An unknown host is reported as no network. For uploads, every failure reports
        // uploadTimeout.
        if(e instanceof java.net.UnknownHostException)
        {
          if(action != IMAGE)
            Updater.noNetwork();
          else
            Updater.uploadTimeout();
        }
        else
        {
          if(action != IMAGE)
            Updater.errorOccured();
          else
            Updater.uploadTimeout();
          
          Log.i("error", String.valueOf(e.getMessage()));
        }
      }
      finally
      {
        // abort releases the HttpClient connection whether the request succeeded or failed.
        if(httppost != null)
          httppost.abort();
        
        if(httpget != null)
          httpget.abort();

        // Resetting the flag lets connect start this object again.
        running = false;
        thread = null;

        SleepController.removeProcess(processId);
      }
    }
  }
  
  /**
   * Joins pairs as name=value with "&", URL-encoding values as UTF-8 but leaving names as they
   * are; a null value becomes empty. For (a, "x y") and (b, null) it returns a=x+y&b=, and an
   * empty list gives "".
   */
  private String getEncodedData(List<NameValuePair> data)
  {
    StringBuilder encodedData = new StringBuilder();

    for(NameValuePair pair : data)
    {
      String encodedValue = null;

      try
      {
        encodedValue = pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }

      if (encodedData.length() > 0)
        encodedData.append("&");

      encodedData.append(pair.getName() + "=" + encodedValue);
    }

    return encodedData.toString();
  }
}
