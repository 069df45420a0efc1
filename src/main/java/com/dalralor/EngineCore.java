/*
 * Connects the app's Java side to the native engine through JNI. Static methods give the engine
 * asset offsets and sizes inside the APK, asset and private file lists, device details, text
 * textures and blocking HTTP requests. Resource files use the ".saf" suffix on the engine side but
 * are stored as ".aac" assets, so each asset method swaps the suffix before asking the
 * AssetManager. Each context lookup goes through MyApplication.getStaticApplicationContext(). A
 * missing asset or a failed request comes back as -1 or null rather than as an exception.
 */
package com.dalralor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Methods declared native have no Java body here; JNI binds them to a native library at run time,
 * and calling one before that library is loaded throws UnsatisfiedLinkError.
 */
public class EngineCore {
	public static native boolean pm(boolean isDiamond, String szCurrency, String szSKU, long price, String szHash, String callbackData);
	public static native boolean kip(String szSignedData, String isDiamond, String callbackData);
	public static native boolean isSkipPauseResumeBackgroundCode();
	public static native void setSkipPauseResumeBackgroundCode();
	public static native void setResumeFlag();
	public static native boolean canHandleTransactionNow();
	public static native String[] getProductIDs();
	public static native void loginCallback(boolean success, long facebookId, String accessToken);
	public static native void reauthorizeCallback(boolean success, long facebookId, String accessToken);
	public static native void uploadPhotoCallback(boolean success);
	public static native void inviteFriendCallback(boolean success);
	public static native void getAppUserCallback(boolean success, FacebookUser[] friendlist);
	public static native void dialogCallback(boolean success);
	public static native void setSU(String product_id, String package_name);
	public static native String[] getOneTimePurchaseProductIDs();
	
	// APK & SAF file processing section.
	// SAF File is based on ASSETS File in APK. EngineCore manage its offset info.
	// SAF File extension is ".saf", ASSETS file is extended by ".aac".
	// e.g) texture01.saf is stored as texture01.aac in ASSETS directory. 
	private final static String SAF_FILE_EXTENSION = ".saf";	
	private final static String SAF_FILE_EXTENSION_IN_APK = ".aac";
	
	public static native void setAPKResourcePath(String pPath);		
	public static native void setDocumentPath(String pPath);	
	public static native void onCreateFinished(int pScreenWidth, int pScreenHeight);
	public static native void onScreenRotation(int rotationType);
	public static native void onActivityPause();
	
	// if return value is negative value, it's invalid. 
	public static long getAPKAssetOffset(String pFileName)
	{
		// Stays -1 unless openFd succeeds, so any IOException, such as a missing asset, gives -1.
		long ret = -1;

		// replaceFirst takes a regular expression, so Pattern.quote keeps the dot literal; only
		// the first ".saf" in the name is swapped, e.g. "ui/button.saf" becomes "ui/button.aac".
		String assetFileName = pFileName.replaceFirst(Pattern.quote(EngineCore.SAF_FILE_EXTENSION), EngineCore.SAF_FILE_EXTENSION_IN_APK);	
		
		try
		{
			Context context = MyApplication.getStaticApplicationContext();
			AssetManager am = context.getAssets();
			AssetFileDescriptor assFD = am.openFd(assetFileName);
			if(assFD != null)
			{
				// Byte position where this asset's data starts inside the APK file, so a reader
				// can seek straight to it.
				ret = assFD.getStartOffset();
				assFD.close();
			}
		}
		catch(IOException e) {};	// if fail to open AssetFileDescriptor, it returns ret.
		
		return ret;
	}
	
	// if return value is negative value, it's invalid. 
	public static long getAPKAssetFileSize(String pFileName)
	{
		long ret = -1;

		// Same name mapping as getAPKAssetOffset, so the offset and the size describe the same
		// asset.
		String assetFileName = pFileName.replaceFirst(Pattern.quote(EngineCore.SAF_FILE_EXTENSION), EngineCore.SAF_FILE_EXTENSION_IN_APK);	
		
		try
		{
			Context context = MyApplication.getStaticApplicationContext();
			AssetManager am = context.getAssets();
			AssetFileDescriptor assFD = am.openFd(assetFileName);			
			if(assFD != null)
			{
				// Length of the asset's data in bytes; together with the offset it marks the
				// asset's byte range in the APK.
				ret = assFD.getLength();
				assFD.close();
			}
		}
		catch(IOException e) {};	// if fail to open AssetFileDescriptor, it returns ret.
		
		return ret;
	}
	
	public static String[] getResourceFileList()  
	{  
		// Stays null if listing fails, so callers get null rather than an empty array.
		String[] ret = null;
		
		try
		{
		    Context context = MyApplication.getStaticApplicationContext();
		    // list("") returns only the entries at the root of the assets directory, not the
		    // contents of subfolders.
		    String [] list = context.getAssets().list("");  
		    List<String> newList = new ArrayList<String>();
		    for (int i = 0; i < list.length; i++)  
		    {  
		    	String fileName = list[i];
		    	// Names ending in ".aac" are reported with ".saf", the form getAPKAssetOffset and
		    	// getAPKAssetFileSize accept; other names pass through unchanged.
		    	if(fileName.endsWith(EngineCore.SAF_FILE_EXTENSION_IN_APK)) fileName = fileName.replaceFirst(Pattern.quote(EngineCore.SAF_FILE_EXTENSION_IN_APK), EngineCore.SAF_FILE_EXTENSION);
		    	newList.add(fileName);		    		
		    }
		    ret = newList.toArray(new String[0]);
		}
		catch(IOException e)
		{
			Log.wtf("getResourceFileList", "Can't Read from Resource File", e);
		}
	    
	    return ret;
	} 	
	
	public static String[] getDocumentFileList()
	{
		Context context = MyApplication.getStaticApplicationContext();
		// fileList() returns the names of the files in the app's private files directory.
		return context.fileList();
	}
	
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}	
	
	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String getEthernetAddress() {
		String ret;
		try {
			// The sysfs file holds text like "00:1a:2b:3c:4d:5e" plus a newline; upper-casing it
			// and keeping the first 17 characters (six pairs and five colons) drops the newline.
			ret = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
		} catch (IOException e) {
			// When the eth0 address file can't be read, the Wi-Fi MAC is used instead; it can be
			// null, which the return line handles.
			WifiManager wm = (WifiManager) MyApplication.getStaticApplicationContext().getSystemService(Context.WIFI_SERVICE);
			ret = wm.getConnectionInfo().getMacAddress();
		}
		// "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E". An unknown address (null) gives "".
		return ret == null ? "" : ret.replaceAll(":", "");
	} 
	
	private static String loadFileAsString(String filePath) throws java.io.IOException{
	    // Reads the whole file in 1024-char chunks until read returns -1; 1000 is only the
	    // buffer's starting capacity.
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    while((numRead=reader.read(buf)) != -1){
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	    }
	    reader.close();
	    return fileData.toString();
	}    		
	
	// font rendering
	public static int renderTextToTexture(String pString, float pFontSize, int pWidth)
	{
		// Returns the OpenGL texture name that FontRenderer creates in the GL context current on
		// this thread.
		return FontRenderer.renderTextToTexture(pString, pFontSize, pWidth);
	}

	public static int[] getTextRenderSize(String pString, float pFontSize, int pWidth)
	{
		return FontRenderer.getTextRenderSize(pString, pFontSize, pWidth);
	}
	
	private static boolean USE_DESCENT_IN_CALCULATE_TEXT_SIZE = true;
	 
	// HTTP Request & response
	public static HTTPResponse synchronousHTTPRequest(String url, byte[] data)
	{
		HTTPResponse newHTTPResponse = null;
		HttpUriRequest httpRequest = null;
		
		// A null body selects GET; any byte array, even an empty one, is sent as a POST.
		if(data == null)
		{
			httpRequest = new HttpGet(url);		
		}
		else
		{
			HttpPost httpPost = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity();
			// The bytes go in a single multipart part named "a", with "a" also as its file name.
			entity.addPart("a", new ByteArrayBody(data, "a"));
			httpPost.setEntity(entity);
			httpRequest = httpPost;
		}
		
		try
		{		
			HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    int timeoutConnection = 1200;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 2000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);			

			// A new client is built for each call, so no connections or cookies carry over between
			// requests; execute blocks the calling thread until a response arrives or a timeout
			// fires.
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) 
			{
				// The whole body is read into memory before the status code is taken.
				final byte[] responseData = EntityUtils.toByteArray(resEntity);
				final int responseCode = httpResponse.getStatusLine().getStatusCode();
				newHTTPResponse = new HTTPResponse(responseData, responseCode);
			}

		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}		
		
		// null means the response had no entity or a network or protocol error occurred; an HTTP
		// error status such as 404 still yields an HTTPResponse carrying that code.
		return newHTTPResponse;
	}
}
