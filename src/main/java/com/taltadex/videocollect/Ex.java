/*
 * Bridges callers, through public methods that take and return strings, to the video database, an
 * asynchronous page downloader and image files, while subclasses supply the Context and the
 * notification hooks. Database calls go through one lazily created DbHelper. A page fetch runs on
 * an AsyncTask, registers its HttpGetResult in a shared map under the caller's operation id,
 * follows redirects by calling getPage again with the same result, and ends the chain with
 * notifyAsynchResultReady, after which the caller reads the outcome with getAsynchResult. Images
 * arrive as base64 data URLs and are re-encoded as JPEG files under the image directory.
 */
package com.taltadex.videocollect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Ex {
	
	/**
	 * The content-type pattern needs no closing quote, so text/html; charset=ISO-8859-1 yields
	 * ISO-8859-1. The in-page pattern needs one: in content="text/html; charset=windows-1252" it
	 * captures windows-1252, while an unquoted charset=utf-8> is not matched.
	 */
	private static final String
		CHARSET_IN_PAGE_REGEXP = "charset=\\\"?([\\w\\-]+)\\\"",
		CHARSET_IN_CONTENT_TYPE_REGEXP = "charset=\"?([\\w\\-]+)";
	
	private DbHelper dbHelper = null;
	
	/**
	 * Created on first use, so getContext must already return a usable Context by then; the same
	 * helper is reused afterwards.
	 */
	private DbHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new DbHelper(getContext());
		}		
		return dbHelper;
	}
	
	public String getAllVideos() {
		// The JSON array is returned in its string form, newest video first.
		return getDbHelper().getAllVideos().toString();
	}	
	
	protected abstract Context getContext();

	  /**
	   * Written from background tasks and read from the caller's thread; Hashtable synchronizes
	   * each call. Entries are never removed, and a new fetch under an id already present replaces
	   * the earlier result.
	   */
	  private Map<String, HttpGetResult> asynchResults = 
			  new Hashtable<String, HttpGetResult>();
	  
	  
	  /**
	   * 
	   * @param asynchOperationId
	   * @return
	   * The HttpGetResult registered for the given asynch operation id,
	   * or null if there is none
	   */
	  public HttpGetResult getAsynchResult(String asynchOperationId) {
	    return asynchResults.get(asynchOperationId);
	  }
	
	public void getPage(
			//the url to download
		final String url, 
		//the id under which the result is registered
		final String asynchOperationId, 
		//the user agent to send
		final String userAgent,
		//the cookies received with a redirect
		final String requestCookies,
		//the result of a previous call when following a redirect, or null
		final HttpGetResult initialResult) {
	      AsyncTask<Object, Integer, Object> getPageAsync = 
	        new AsyncTask<Object, Integer, Object>() {

	        @Override
	        protected Object doInBackground(Object... params) {

	          // On a redirect the previous result is passed in, so triedUrls and redirectedUrl
	          // accumulate across the whole chain rather than per request.
	          HttpGetResult result = initialResult;          
	          if (result == null) {
	        	  
	            result = new HttpGetResult();
	          }
	          
	          //register the result so that it can be retrieved by its operation id
	          asynchResults.put(asynchOperationId, result);
	          List<String> triedUrls = result.getTriedUrls();
	          

	          // Example: A redirects to B, which redirects back to A; the second visit to A lands
	          // here and notifies with success still false, since the redirect path never sets it.
	          if (triedUrls.contains(url)) {
	            //don't try infinitely
	            notifyAsynchResultReady(asynchOperationId);
	            return null;
	          }
	          triedUrls.add(url);
	          
	          HttpURLConnection connection = null;
	          InputStream inputStream = null;
	        
	          try {         

	            connection = (HttpURLConnection) new URL(url).openConnection();       
	            connection.setReadTimeout(5000);          
	            connection.addRequestProperty("User-Agent", userAgent);          
	            if (requestCookies != null) {
	              connection.addRequestProperty("Cookie", requestCookies);
	            }
	                     
	            int responseCode = connection.getResponseCode();

	            boolean responseHttpOK = (responseCode == HttpURLConnection.HTTP_OK);

	            // Only 302, 301 and 303 are followed; any other non-200 code, 307 and 308
	            // included, ends as a failure below.
	            boolean needsRedirect = 
	              !responseHttpOK &&
	                (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
	                 responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
	                 responseCode == HttpURLConnection.HTTP_SEE_OTHER);
	            
	            if (needsRedirect) {
	              String myRedirectedUrl = connection.getHeaderField("Location");            
	              result.setRedirectedUrl(myRedirectedUrl);            
	              // The Set-Cookie value becomes the Cookie of the next request; cookies sent with
	              // this request are not passed on.
	              String cookies = connection.getHeaderField("Set-Cookie");
	         	  connection.disconnect();
	         	  // The redirected fetch runs in a new task that does the notifying, and this task
	         	  // returns without notifying, so the caller gets one notification per chain.
	         	  getPage(
	         	      myRedirectedUrl, 
	         	      asynchOperationId, 
	         	      userAgent, 
	         	      cookies, 
	         	      result);
	         	  return null;
	            }
	            if (!responseHttpOK) {
	         	  connection.disconnect();
	              result.setSuccess(false);
	              notifyAsynchResultReady(asynchOperationId);
	              return null;
	            }
	            
	            String contentType = connection.getContentType();
	            // Image responses are dropped without reading the body; for a fresh chain the
	            // result keeps success false and no data.
	            if (contentType != null && contentType.indexOf("image/") == 0) {
	              //ignore images
	              connection.disconnect();
	              notifyAsynchResultReady(asynchOperationId);
	              return null;
	            }
	            
	            //the charset given by the connection is a parameter of the content type
	            String pageCharset = null;
	            // A charset in the content type takes priority over anything declared inside the
	            // page.
	            Matcher contentTypeMatcher = Pattern.compile(CHARSET_IN_CONTENT_TYPE_REGEXP)
	                .matcher(contentType != null ? contentType : "");
	            if (contentTypeMatcher.find()) {
	              pageCharset = contentTypeMatcher.group(1);
	            }
	            
	            inputStream = connection.getInputStream();
	            

	            
	            ByteArrayOutputStream pageByteContentOutputStream =
	          		  new ByteArrayOutputStream();
	              
	            // The whole body is collected in memory in 16 KB reads before decoding, because
	            // the charset may only be known once the bytes are in hand.
	            byte[] currentReadPageBytes = new byte[1024 * 16];
	            
	            int readByteCount = 0;
	            
	          	while (true) {
	          		
	          		readByteCount = inputStream.read(
	          				currentReadPageBytes, 
	          				0, 
	          				currentReadPageBytes.length); //16kb read step
	          		if (readByteCount == -1) {
			    		  //it's over
			    		  break;
		    		  } 
	          		
	          		pageByteContentOutputStream.write(
	          				currentReadPageBytes, 
	          				0, 
	          				readByteCount);	          		
	          	}
	          	
	          	
	          	pageByteContentOutputStream.flush();
	          	byte[] pageBytes = pageByteContentOutputStream.toByteArray();
	          	pageByteContentOutputStream.close();
	          	
	          	String pageContentString = null;
	          	if (pageCharset != null) {
	          	  // An unknown charset name throws here, and the catch below marks the fetch
	          	  // failed.
	          	  pageContentString = new String(pageBytes, pageCharset);
	          	} else {
                  pageCharset = "utf-8";
                  // The UTF-8 text is only used for searching when the page declares a charset;
                  // the same bytes are then decoded again with it.
                  pageContentString = 
              		  new String(pageBytes, pageCharset);
	          	  	//no encoding given by the connection, try to parse a charset from the page
	          	  	Pattern pattern = Pattern.compile(CHARSET_IN_PAGE_REGEXP);
	          	  	Matcher matcher = pattern.matcher(pageContentString);
                  
                  if (matcher.find()) {              
                    pageCharset = matcher.group(1);
                    //rebuild the page content with the charset specified in the page 
                    pageContentString = 
                        new String(pageBytes, pageCharset);
                  }
	          		
	          	}
	          	
	          	result.setData(pageContentString);
	      	  	result.setSuccess(true);
	            
	            
	          } catch (Exception e) { 
	            // Any failure, such as a malformed URL or an I/O error, marks the result failed;
	            // data keeps whatever it held.
	            result.setSuccess(false);
	          }
	          
	          // Cleanup errors are caught separately so the notification below still happens.
	          try {
	        	if (inputStream != null) {
	              inputStream.close();
	        	}
	        	if (connection != null) {
	              connection.disconnect();
	        	}
                
            } catch (Exception e) {

              e.printStackTrace();
            }
	          
	          //notify in any case
	          notifyAsynchResultReady(asynchOperationId);
	          
	          // No onPostExecute is overridden, so this value is discarded and callers only see
	          // the registered HttpGetResult.
	          return "";
	        }
	        
	      };
	      
	      getPageAsync.execute();
	  }
	
	
	protected abstract void notifyAsynchResultReady(String asynchOperationId);
	
	
	public void handleAsynchOperation(String data) {
	    try {
	 
	      // Expects a JSON object with asynchOperationId and asynchOperationType, plus url and
	      // userAgent for getPage; other types are ignored, and a missing key stops processing
	      // before any notification.
	      JSONObject oper = new JSONObject(data);
	      String asynchOperationId = oper.getString("asynchOperationId");
	      
	      
	      String asynchOperationType = oper.getString("asynchOperationType");
	      if (asynchOperationType.equals("getPage")){
	        // Starts a fresh chain: no cookies and no earlier result.
	        getPage(
	            oper.getString("url"), 
	            asynchOperationId, 
	            oper.getString("userAgent"), 
	            null, 
	            null);
	      }
	      
	     } catch (Exception e) {
	      // no need to callback: just stop processing
	      e.getStackTrace();
	    }
	}
	
	
	public void insertVideo(String videoAsJson) {
		try{
			// Malformed JSON is swallowed here and DbHelper swallows its own failures, so the
			// caller gets no error either way.
			JSONObject video = new JSONObject(videoAsJson);
			getDbHelper().insertVideo(video);
		}
		catch(JSONException e){
			e.getStackTrace();
		}
	}
	
	public void deleteVideo(String videoAsJson) {
		try{
			JSONObject video = new JSONObject(videoAsJson);
			getDbHelper().deleteVideo(video);
		}
		catch(JSONException e){
			e.getStackTrace();
		}		
	}
	
	
	public TaltadexFile getImgDir() {
		return TaltadexFile.getImgDir(this.getContext());
	}
	
	public TaltadexFile getHomeDir() {
		return TaltadexFile.getHomeDir(this.getContext());
	}
	
	
	public abstract void loaded();
	
	private static String DATA_URL_PREFIX = "base64,";
	
	public void saveImgDataUrl(
			String imgDataUrl, 
			String imgId, 
			String subdir,
			String magResampleScale) {
		FileOutputStream out = null;
		try{
			// If base64, is absent, indexOf returns -1 and decoding starts at character 6 of the
			// string; a decoding failure is caught below.
			int index = imgDataUrl.indexOf(DATA_URL_PREFIX);
			String base64 = imgDataUrl.substring(index + DATA_URL_PREFIX.length());
			byte[] imgData = Base64.decode(base64, Base64.DEFAULT);
			TaltadexFile dir = getImgDir();
			if (!isEmpty(subdir)) {
				dir.append(subdir);	
				dir.createDirIfNeeded();
			}				
			dir.append(imgId + ".jpg");
			File file = dir.getFile();
			// The scale string becomes the JPEG quality after truncation: 0.857 gives 85; a
			// non-numeric string throws and nothing is written.
			Integer resampleScale = (int)(new Float(magResampleScale) * 100f);
			Bitmap image = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			if (image == null) {
				//not an image: leave no empty file
				return;
			}
			out = new FileOutputStream(file);
			// The bitmap is decoded before the stream is opened, and the finally block closes the
			// stream on every path once it exists.
			image.compress(Bitmap.CompressFormat.JPEG, resampleScale, out);
			out.flush();
		}
		catch(Exception e){
			e.getStackTrace();
		}
		finally{
			if (out != null){
				try {
					out.close();	
				} catch (Exception e) {
					e.getStackTrace();
				}
			}			
		}
	}
	
	
	public void deleteImg(String imgId, String subdir) {
		// Builds the same path as saveImgDataUrl but creates no directory; a missing file is not
		// reported because the result of delete is ignored.
		TaltadexFile dir = getImgDir();
		if (!isEmpty(subdir)) {
			dir.append(subdir);
		}
		dir.append(imgId + ".jpg");
		File file = dir.getFile();
		file.delete();
	}
	
	


	public boolean videoExists(String id, String family){
		return getDbHelper().videoExists(id, family);
	}
	
	public boolean maxReached(){
		return getDbHelper().maxReached();
	}
	
	public boolean isEmpty(String arg){
		// Whitespace-only input counts as empty: "  " yields true.
		return arg == null || arg.trim().length() == 0;
	}
	
	//invokes a chain of three no-argument methods whose names are given Base64 encoded
	public String p(
			String method1, 
			String method2, 
			String method3){
		String result = "";		
		try{
			// Each name is looked up with getMethod on the runtime class of the previous return
			// value, so every step must be a public no-argument method; bad Base64, a missing
			// method, a null intermediate or a non-String final value all end in the catch and
			// return an empty string.
			Class clazz = this.getClass();
			String method1Name = new String(
					Base64.decode(method1, Base64.DEFAULT), "UTF-8");
			Method method = clazz.getMethod(method1Name);
			Object o1 = method.invoke(this);
			Class clazz2 = o1.getClass();
			String method2Name = new String(
					Base64.decode(method2, Base64.DEFAULT), "UTF-8");
			Method method2Java = clazz2.getMethod(method2Name);
			Object o2 = method2Java.invoke(o1);
			Class clazz3 = o2.getClass();
			String method3Name = new String(
					Base64.decode(method3, Base64.DEFAULT), "UTF-8");
			Method method3Java = clazz3.getMethod(method3Name);			
			Object o3 = method3Java.invoke(o2);
			result = (String) o3;
		}
		catch(Exception e){
			e.getStackTrace();
		}		
		return result;
	}
	
	public void setP(String name, String value){
		// Writes straight to the property table, so setting u to true lifts the cap checked by
		// maxReached.
		getDbHelper().setProperty(name, value);
	}
}
