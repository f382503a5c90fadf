/*
 * Answers requests for a chat media thumbnail by reporting its state to a RunnableArgs callback,
 * using a map built by ServiceDownloader.prepareListenerArgs. subscribeForImage checks, in order,
 * an active download listener, the shared drawable cache and the media file on disk. The disk path
 * decodes a picture or grabs a video frame inside a Promise and caches the result under mediaUri.
 * It reports SUCCESSFUL, or PENDING when nothing could be decoded. A single instance holds the
 * application context, which is used to build the BitmapDrawables.
 */
package com.nordero.chat.Controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Services.ServiceDownloader;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsMedia;

import java.io.File;
import java.util.HashMap;

public class MediaDownloadController {
	
	private static final String TAG="MediaDownloadController";
	
	//variables
	private static MediaDownloadController instance;
	private Context context;
	
	//singleton
	private MediaDownloadController(Context context){
		this.context=context;
	}
	
	/**
	 * The instance is created lazily on the first call, with the application context taken from
	 * ChatMahal, so no activity context is held.
	 */
	public static MediaDownloadController getInstance(){
		if(instance==null){
			instance=new MediaDownloadController(ChatMahal.getInstance().getApplicationContext());
		}
		return instance;
	}
	
	//subscriptions
	public void subscribeForImage(String mediaUri, final String chatId, final String date, final String mediaType, final RunnableArgs runnableArgs){
		// Listeners are keyed by the chat id and date joined as text; for example, chatId "c7" and
		// date "42" give "c742".
		String messageId = chatId + date;
		final HashMap<String, Object> listenerData = ServiceDownloader.getListener(messageId);
		
		// While a download is in progress, the caller's callback is stored in that listener's map
		// under "runnableArgs" and is called at once with that map.
		if(listenerData!=null){
			listenerData.put("runnableArgs", runnableArgs);
			runnableArgs.run(listenerData);
		} else {
			CacheDrawables cacheDrawables = CacheDrawables.getInstance();
			BitmapDrawable bitmapDrawable = (BitmapDrawable) cacheDrawables.getValue(mediaUri);

			if(bitmapDrawable!=null){ //get bitmapDrawable from cache
				returnBitmapFromCache(mediaUri, runnableArgs);
			} else { //cache do not have bitmap (try extracting from disk)
				// date must parse as a long, or Long.parseLong throws NumberFormatException before
				// any callback runs.
				final File file = UtilsMedia.getFile(chatId, Long.parseLong(date), false, UtilsMedia.getMediaType(mediaType), false);
				if(file.exists()){ //let's try open that file (maybe already there, should to)
					// An existing file whose mediaType is neither "picture" nor "video" gets no
					// callback at all.
					if(mediaType.equals("picture")){
						returnBitmapFromDisk(mediaUri, chatId, date, runnableArgs);	
					} else if(mediaType.equals("video")){
						returnVideoBitmapFromDisk(mediaUri, chatId, date, runnableArgs);
					}
				} else { //destination file does not exist
					returnThatThereIsNoImage(mediaUri, runnableArgs);
				}
			}
		}
		
	}
	
	private void returnBitmapFromCache(final String mediaUri, final RunnableArgs runnableArgs){
		// Only mediaUri and the SUCCESSFUL status are filled in. The drawable itself is not in the
		// map and stays in CacheDrawables under mediaUri.
		HashMap<String, Object> args = ServiceDownloader.prepareListenerArgs(null, null, null, mediaUri, null, null, null, runnableArgs, -1, ServiceDownloader.Status.SUCCESSFUL, 0, 0, 0.0f, false, false);
		runnableArgs.run(args);
	}
	
	private void returnBitmapFromDisk(final String mediaUri, final String chatId, final String date, final RunnableArgs runnableArgs){
		// fulfill(null) starts the chain so the then-block runs. It passes no value, and the
		// block's null result is not used.
		Promise p = new Promise();
		p.then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				
				// The picture is read by chat id and date, not by mediaUri. A null decode reports
				// PENDING rather than an error, the same status as a missing file.
				Bitmap bitmap = UtilsMedia.getPicture(chatId, Long.parseLong(date), false);
				if(bitmap!=null){
					CacheDrawables cacheDrawables = CacheDrawables.getInstance();
					BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
					// Caching before the callback means the next subscribeForImage for this
					// mediaUri takes the cache branch.
					cacheDrawables.insert(mediaUri, bitmapDrawable);
					HashMap<String, Object> args = ServiceDownloader.prepareListenerArgs(null, null, null, mediaUri, null, null, null, runnableArgs, -1, ServiceDownloader.Status.SUCCESSFUL, 0, 0, 0.0f, false, false);
					runnableArgs.run(args);
				} else {
					HashMap<String, Object> args = ServiceDownloader.prepareListenerArgs(null, null, null, mediaUri, null, null, null, runnableArgs, -1, ServiceDownloader.Status.PENDING, 0, 0, 0.0f, false, false);
					runnableArgs.run(args);
				}
				return null;
			}
		}).fulfill(null);
	}
	
	private void returnVideoBitmapFromDisk(final String mediaUri, final String chatId, final String date, final RunnableArgs runnableArgs){
		Promise p = new Promise();
		p.then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				// Unlike the picture path, the frame is taken from mediaUri itself rather than
				// from the file found on disk.
				Bitmap bitmap = Utils.getBitmapFrameFromVideo(mediaUri);
				if(bitmap!=null){
					CacheDrawables cacheDrawables = CacheDrawables.getInstance();
					BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
					cacheDrawables.insert(mediaUri, bitmapDrawable);
					HashMap<String, Object> args = ServiceDownloader.prepareListenerArgs(null, null, null, mediaUri, null, null, null, runnableArgs, -1, ServiceDownloader.Status.SUCCESSFUL, 0, 0, 0.0f, false, false);
					runnableArgs.run(args);
				} else {
					HashMap<String, Object> args = ServiceDownloader.prepareListenerArgs(null, null, null, mediaUri, null, null, null, runnableArgs, -1, ServiceDownloader.Status.PENDING, 0, 0, 0.0f, false, false);
					runnableArgs.run(args);
				}
				return null;
			}
		}).fulfill(null);
	}
	
	private void returnThatThereIsNoImage(final String mediaUri, final RunnableArgs runnableArgs){
		// PENDING with zeroed counts tells the caller there is nothing local to show yet.
		HashMap<String, Object> args = ServiceDownloader.prepareListenerArgs(null, null, null, mediaUri, null, null, null, runnableArgs, -1, ServiceDownloader.Status.PENDING, 0, 0, 0.0f, false, false);
		runnableArgs.run(args);
	}
	
}
