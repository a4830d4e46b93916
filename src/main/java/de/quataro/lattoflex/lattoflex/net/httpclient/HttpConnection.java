package de.quataro.lattoflex.lattoflex.net.httpclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * The HttpConnection is a custom class to process http requests with the apache 
 * HttpClient.
 * 
 * Each request is pushed to the ConnectionManager, which runs it and is notified
 * when it has completed.
 */
public class HttpConnection implements Runnable {
	
	private static final String LOG_TAG = "HttpConnection";
	
	//request methods on connection-client
	//(@code HttpConnection)
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	/**
	 * BITMAP is the boundary run() checks after its switch. GET, POST, PUT and DELETE (values 0 to
	 * 3) have their body read as text by processEntity. BITMAP and POST_TO_FILE handle their
	 * entity inside their own case. A new method that returns text must stay below this value.
	 */
	private static final int BITMAP = 4;
	private static final int POST_TO_FILE = 5;
	
	//format data for handler
	public static final int DID_START = 0;
	/**
	 * Message.what values for the handler. DID_START has no object, DID_ERROR carries the
	 * Exception, DID_SUCCEED carries the response String or the decoded Bitmap, and DID_SAVE
	 * carries the written File.
	 */
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int DID_SAVE = 3;
	
	/**timeout in ms*/
	private static final int CONNECTION_TIMEOUT = 60000;
	
	/**the handler to send the received/sent status*/
	private Handler handler;
	/**request parameters*/
	private String url, data;
	/**request file*/
	private File file;
	/**request method*/
	private int method;
	/**client to execute request*/
	private CustomHttpClient httpClient;
	
	/**
	 * Only the plain POST case stores its request here, so that cancel() can reach it. All other
	 * methods use local request objects.
	 */
	private HttpPost httpPost;
	
	/**
	 * Create new instance of HttpConnection with default handler
	 */
	public HttpConnection() {
		// new Handler() binds to the Looper of the calling thread, so this constructor needs a
		// thread with a Looper, and messages are delivered on that thread.
		this(new Handler());
	}
	
	/**
	 * Create new instance of HttpConnection
	 * 
	 * @param handler
	 * 		the handler to send the received/sent status
	 */
	public HttpConnection(Handler handler) {
		Log.d(LOG_TAG, "Create http connection");
		this.handler = handler;
	}
	
	/**
	 * Set method, url and post data
	 * 
	 * @param method
	 * 		the method to use (GET = 0, POST = 1, PUT = 2, DELETE = 3, BITMAP = 4)
	 * @param url
	 * 		the url to request
	 * @param data
	 * 		the payload to send
	 */
	public void create(int method, String url, String data){
		// The fields are set before push, so run() sees them whenever ConnectionManager starts it.
		// file is not touched here and keeps any value from an earlier createForFile.
		Log.d(LOG_TAG, "Build data for request: " +
				"url - " + url + " data - " + data);
		this.method = method;
		this.url = url;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}
	
	/**
	 * Works like create() but also stores the target file. Note that data comes before url here,
	 * unlike in create().
	 */
	public void createForFile(int method, String data, String url, File file){
		Log.d(LOG_TAG, "Build data for request");
		this.method = method;
		this.url = url;
		this.data = data;
		this.file = file;
		ConnectionManager.getInstance().push(this);
	}
	
	/**
	 * Open a new Connection to retrieve data from the requested url via GET
	 * 
	 * @param url
	 * 		the url to connect to
	 */
	public void get(String url) {
		create(GET, url, null);
	}
	
	/**
	 * Open a new Connection to retrieve data from the requested url via POST
	 * and save the response to the given file
	 * 
	 * @param url
	 * 		the url to connect to
	 * @param data
	 * 		the payload to send
	 * @param file
	 * 		the file to save the response to
	 */
	public void postToFile(String url, String data, File file) {
		createForFile(POST_TO_FILE, data, url, file);
	}
	
	/**
	 * Open a new connection to retrieve data from the requested url via POST
	 * 
	 * @param url
	 * 		the url to connect to
	 * @param data
	 * 		the payload to send
	 */
	public void post(String url, String data) {
		create(POST, url, data);
	}
	
	/**
	 * Open a new connection to retrieve data from the requested url via POST
	 * 
	 * @param url
	 * 		the url to connect to
	 */
	public void post(String url) {
		// This passes an empty body rather than null, because the POST case builds a StringEntity
		// from data, and StringEntity does not accept null.
		create(POST, url, "");
	}
	
	/**
	 * Open a new connection to retrieve data from the requested url via PUT
	 * 
	 * @param url
	 * 		the url to connect to
	 * @param data
	 * 		the payload to send
	 */
	public void put(String url, String data) {
		create(PUT, url, data);
	}
	
	/**
	 * Open a new connection to retrieve data from the requested url via DELETE
	 * 
	 * @param url
	 * 		the url to connect to
	 */
	public void delete(String url) {
		create(DELETE, url, null);
	}
	
	/**
	 * Requests the bitmap that is located at the specified URL.
	 * 
	 * @param url
	 * 		The webaddress (URL) that the bitmap is located.
	 */
	public void bitmap(String url) {
		create(BITMAP, url, null);
	}
	
	/**
	 * Cancels a running POST request
	 */
	public void cancel() {
		// Only a plain POST can be aborted. GET, PUT, DELETE, BITMAP and POST_TO_FILE are never
		// stored here. Aborting during execute makes it throw, so run() then sends DID_ERROR.
		if (httpPost != null) {
			Log.d(LOG_TAG, "Attempt to abort httpPost...");
			httpPost.abort();
			Log.d(LOG_TAG, "HttpPost abort success!");
		}
	}
	
	@Override
	public void run() {
		handler.sendMessage(Message.obtain(handler, DID_START));
		// A new client is built for every run, so requests share no connection state.
		httpClient = new CustomHttpClient();
		Log.d(LOG_TAG, "Scheme names: " + 
				httpClient.getConnectionManager().getSchemeRegistry().getSchemeNames());
		// Only the read timeout is set: 60000 ms, that is 60 s without data. No connect timeout is
		// set here.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
		try {
			HttpResponse response = null;
			switch(method){
				case GET:
					Log.d(LOG_TAG, "Execute GET request");
					HttpGet get = new HttpGet(url);
					response = httpClient.execute(get);					
					break;
				case POST:
					Log.d(LOG_TAG, "Execute POST request");
					httpPost = new HttpPost(url);
					// The body is encoded as UTF-8, and the header marks it as form data. PUT and
					// POST_TO_FILE send no such header.
					StringEntity entity = new StringEntity(data,HTTP.UTF_8);
					httpPost.setEntity(entity);
					httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
					response = httpClient.execute(httpPost);
					break;
				case PUT:
					Log.d(LOG_TAG, "Execute PUT request");
					HttpPut put = new HttpPut(url);
					StringEntity putEntity = new StringEntity(data, HTTP.UTF_8);
					put.setEntity(putEntity);
					response = httpClient.execute(put);
					break;
				case DELETE:
					Log.d(LOG_TAG, "Execute DELETE request");
					HttpDelete delete = new HttpDelete(url);
					response = httpClient.execute(delete);
					break;
				case BITMAP:
					Log.d(LOG_TAG, "Execute BITMAP request");
					HttpGet bitmapGet = new HttpGet(url);
					response = httpClient.execute(bitmapGet);
					// Bitmap and file responses are consumed inside their own case, and the check
					// below skips them.
					processBitmapEntity(response.getEntity());
					break;
				case POST_TO_FILE:
					Log.d(LOG_TAG, "Execute POST_TO_FILE request");
					HttpPost post = new HttpPost(url);
					StringEntity fileEntity = new StringEntity(data,HTTP.UTF_8);
					post.setEntity(fileEntity);
					response = httpClient.execute(post);
					processFileEntity(response.getEntity());
					break;
			}
			// This check relies on the constant order: only values 0 to 3 are read as text.
			if(method < BITMAP)
				processEntity(response.getEntity());
			
		} catch (Exception e) {
			// Every caught failure becomes a single DID_ERROR with the exception as obj. This
			// includes aborts from cancel() and read or write errors.
			Log.e(LOG_TAG, "Error while sending request: " + e.getMessage());
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}

		// This is reached both after success and after a caught exception.
		ConnectionManager.getInstance().didComplete(this);
	}
	
	/**
	 * Receive the entity and generate a string to send it back to the handler.
	 * 
	 * @param entity
	 * 		the response entity
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private void processEntity(HttpEntity entity) throws IllegalStateException, IOException{
		// With no charset given, the platform default is used. readLine drops line breaks, so the
		// lines "a" and "b" become "ab". An empty body gives "".
		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));  
		String line = "";  
		String result = "";  
		// read the result from the input stream  
		while ((line = br.readLine()) != null)  
		  result += line;  
		  
		Message message = Message.obtain(handler, DID_SUCCEED, result);			
		handler.sendMessage(message);
	}
	
	/**
	 * Decodes the bitmap of the response entity and sends it to the handler.
	 *  
	 * @param entity
	 * 		the response entity
	 * @throws IOException
	 */
	private void processBitmapEntity(HttpEntity entity) throws IOException{
		// A non-repeatable body is read fully into memory before decoding. decodeStream returns
		// null for data it cannot decode, and that null is still sent as DID_SUCCEED.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}
	
	/**
	 * Copies the body in 1024-byte chunks, overwriting any existing file content. file must have
	 * been set through postToFile. Both streams are closed, also when the copy fails.
	 */
	private void processFileEntity(HttpEntity entity) throws IllegalStateException, IOException{
		InputStream input = entity.getContent();
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) > 0) {
			    output.write(buf, 0, len);
			}
		} finally {
			input.close();
			if (output != null) {
				output.close();
			}
		}
		Message message = Message.obtain(handler, DID_SAVE, file);			
		handler.sendMessage(message);
	}
}
