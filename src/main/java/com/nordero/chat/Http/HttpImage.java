/*
 * Downloads a URL with GET and returns either a decoded Bitmap or the raw bytes. Both methods peek
 * at the first 16 bytes and return null when they contain "WEBP". They then rewind the buffered
 * stream and read the whole body into memory. getBitmap first decodes only the bounds to choose a
 * power-of-two inSampleSize. It requests the image again if the stream can no longer be rewound,
 * then optionally scales the result. A non-200 status or any exception is logged and yields null,
 * and the finally block disconnects the connection.
 */
package com.nordero.chat.Http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpImage {
	
	final private static String TAG = "HttpImage";
	
	public static final int CHUNK_LENGTH = 1500;
	
	public Bitmap getBitmap(String urlString, int width, int height, UtilsImage.ScalingLogic scalingLogic) {
		long time = System.currentTimeMillis();
		// Negative sizes become 0. A 0 in either dimension turns off final scaling, and 0 in both
		// keeps full resolution.
		if (width < 0) width = 0;
		if (height < 0) height = 0;
		UtilsDebug.logD(TAG, "request - URL: " + urlString);
		try {
			URL url = new URL(urlString);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setRequestMethod("GET");
		    conn.connect();
		    try {
		    	int statusCode = conn.getResponseCode();
		    	if (statusCode == HttpURLConnection.HTTP_OK) {

		    		InputStream is = new BufferedInputStream(conn.getInputStream());
				
		    		// The 16-byte mark limit covers the header peek, so the reset below can return
		    		// to byte 0.
		    		is.mark(16);
		    		byte [] header = new byte[16];
		    		is.read(header, 0, header.length);
		    		String headerStr = new String(header);
		    		if(headerStr.indexOf("WEBP") != -1) {
		    			UtilsDebug.logD(TAG, "request ok - mimeType not recognized - URL: " + urlString);
		    			return null;
		    		}
									
					is.reset();
					
					BitmapFactory.Options optionsForSize = new BitmapFactory.Options();
					optionsForSize.inJustDecodeBounds = true;

					// This bounds-only decode can read past the 16-byte mark limit. When it does,
					// the reset below throws and the catch fetches the image again.
					BitmapFactory.decodeStream(is, null, optionsForSize);
					
					// A -1 dimension means the decoder could not read the image size, and the
					// method returns null.
					if (optionsForSize.outWidth != -1 && optionsForSize.outHeight != -1) {
						// decoding original bitmap
						int originalImageSize = optionsForSize.outHeight > optionsForSize.outWidth ? optionsForSize.outHeight : optionsForSize.outWidth;
						int requestedSize = height > width ? height : width;
						// Integer division on the larger sides: a 4000x3000 image requested at
						// 800x600 gives 4000/800 = 5, and getPowerOfTwoForSampleRatio makes that
						// 4. The decode then yields 1000x750, which is scaled to 800x600. A
						// requested size of 0, or an image no larger than the request, gives 1.
						double sampleSize = originalImageSize > requestedSize && requestedSize != 0 ? originalImageSize/requestedSize : 1;

						BitmapFactory.Options optionsForDecoding = new BitmapFactory.Options();
						optionsForDecoding.inSampleSize = getPowerOfTwoForSampleRatio(sampleSize);
						
						try {
				        	is.reset();
				        }catch (IOException ioex) {
				        	// the mark is no longer valid, so the image is fetched again
				        	conn.disconnect();
				        	conn = (HttpURLConnection) url.openConnection();
						    conn.connect();
						    is = new BufferedInputStream(conn.getInputStream());
					    }
						
						// The whole body is held in memory before decoding.
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				        int b_len;
				        byte[] b_buf = new byte[4096];
				        b_len = is.read(b_buf);
				        while(b_len != -1) {
				        	buffer.write(b_buf, 0, b_len);
				        	b_len = is.read(b_buf);
				        }
				        Bitmap bmp = null;
				        byte[] b = buffer.toByteArray();
				        int b_len2 = b.length;
			            bmp = BitmapFactory.decodeByteArray(b, 0, b_len2, optionsForDecoding);
				        
				        is.close();
						// Scaling runs only when both requested dimensions are positive. The
						// scalingLogic argument decides how the image fits them.
						if (bmp != null && width != 0 && height != 0) bmp = UtilsImage.createScaledBitmap(bmp, width, height, scalingLogic);
						long timeEnd = System.currentTimeMillis();
						long timeResult = (timeEnd - time);
						UtilsDebug.logD(TAG, "request ok - time: " + timeResult + ", URL: " + urlString);
						return bmp;
					}
					return null;
	    		}
	    		else{
	    			UtilsDebug.logE(TAG, "error in status - URL: " + urlString + ", statusCode: " + statusCode);
	    			return null;
	    		}
		    } catch (Exception ex) {
		    	UtilsDebug.logE(TAG, "error reading result for - URL: " + urlString + ",  e: " + ex.toString());
		    }finally {
		    	if (conn != null) conn.disconnect();
		    }
		}catch(Exception e){
			UtilsDebug.logE(TAG, "error - URL: " + urlString + ", error: " + e.toString());
		}
		return null;
	}
	
	/**
	 * Returns the body unchanged, including the 16 peeked bytes, because the stream is rewound
	 * before the full read. Null means a non-200 status, a "WEBP" header or a failure.
	 */
	public byte [] getBytes(String urlString) {
		long time = System.currentTimeMillis();
		UtilsDebug.logD(TAG, "request - URL: " + urlString);
		try {
			URL url = new URL(urlString);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setRequestMethod("GET");
		    conn.connect();
		    try {
		    	int statusCode = conn.getResponseCode();
		    	if (statusCode == HttpURLConnection.HTTP_OK) {

		    		InputStream is = new BufferedInputStream(conn.getInputStream());
				
		    		is.mark(16);
		    		byte [] header = new byte[16];
		    		is.read(header, 0, header.length);
		    		String headerStr = new String(header);
		    		if(headerStr.indexOf("WEBP") != -1) {
		    			UtilsDebug.logD(TAG, "request ok - mimeType not recognized - URL: " + urlString);
		    			return null;
		    		}
					
					is.reset();

				    try {
			        	is.reset();
			        }catch (IOException ioex) {
			        	// the mark is no longer valid, so the data is fetched again
			        	conn.disconnect();
			        	conn = (HttpURLConnection) url.openConnection();
					    conn.connect();
					    is = new BufferedInputStream(conn.getInputStream());
				    }

					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			        int b_len;
			        byte[] b_buf = new byte[4096];
			        b_len = is.read(b_buf);
			        while(b_len != -1) {
			        	buffer.write(b_buf, 0, b_len);
			        	b_len = is.read(b_buf);
			        }
			        // The byte array holds the full body as read from the stream, or from the
			        // second request if the rewind failed.
			        byte[] data = buffer.toByteArray();
				        
				    is.close();
						
					long timeEnd = System.currentTimeMillis();
					long timeResult = (timeEnd - time);
					UtilsDebug.logD(TAG, "request ok - time: " + timeResult + ", URL: " + urlString);

					return data;
	    		}
	    		else{
	    			UtilsDebug.logE(TAG, "error in status - URL: " + urlString + ", statusCode: " + statusCode);
	    			return null;
	    		}
		    } catch (Exception ex) {
		    	UtilsDebug.logE(TAG, "error reading result for - URL: " + urlString + ",  e: " + ex.toString());
		    }finally {
		    	if (conn != null) conn.disconnect();
		    }
		}catch(Exception e){
			UtilsDebug.logE(TAG, "error - URL: " + urlString + ", error: " + e.toString());
		}
		return null;
	}
	
	/**
	 * Rounds the ratio down to a whole number, then to the highest power of two not above it. For
	 * example, 5.9 gives 5 and then 4, 3 gives 2, and anything below 1 gives 0, which is returned
	 * as 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k == 0) return 1;
	    else return k;
	}
	
}
