/*
 * Lets the user add, replace or remove a picture from a popup, then prepares and uploads the
 * chosen image. showPopup stores two callbacks in static fields that every later step reads. The
 * gallery and camera choices start other activities, so the host activity must pass their results
 * to activityResult, which builds an EXIF orientation matrix, decodes a downsampled bitmap and
 * hands both to uploadImageToServer. The upload runs as a Promise chain that sets
 * isUploadingImageInProgress and reports the server response, or a built error response, through
 * runnableArgsUploadFinished on the UI thread.
 */
package com.nordero.chat.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nordero.chat.Activities.ActivityGalleryFolders;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupPictureAdd;
import com.nordero.chat.DataAccessLayer.DataAccessLayerImageUpload;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.io.InputStream;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsPictureAdd
{
	static String TAG = "UtilsPictureAdd";

	/**
	 * Set by each showPopup call and read later by the remove and upload paths, so only the most
	 * recent caller's callbacks are notified.
	 */
	public static RunnableArgs runnableArgsUploadStarted;
	public static RunnableArgs runnableArgsUploadFinished;
	/**
	 * Set to true when an upload starts and back to false when its response or rejection arrives,
	 * before the UI-thread work is posted.
	 */
	public static boolean isUploadingImageInProgress = false;

	public static void showPopup( final Context context, String title, boolean buttonTakePictureVisible, boolean buttonFromGalleryVisible, boolean buttonRemoveVisible, final String origin, RunnableArgs runnableArgsUploadStarted, RunnableArgs runnableArgsUploadFinished )
	{
		// The callbacks are stored before the popup opens because the button handlers and
		// activityResult run later and read them from these fields.
		UtilsPictureAdd.runnableArgsUploadStarted = runnableArgsUploadStarted;
		UtilsPictureAdd.runnableArgsUploadFinished = runnableArgsUploadFinished;

		ComponentPopupPictureAdd componentPopupPictureAdd = new ComponentPopupPictureAdd( context );
		componentPopupPictureAdd.setTitle( title );
		componentPopupPictureAdd.setButtonTakePictureVisible( buttonTakePictureVisible );
		componentPopupPictureAdd.setButtonFromGalleryVisible( buttonFromGalleryVisible );
		componentPopupPictureAdd.setButtonRemoveVisible( buttonRemoveVisible );
		componentPopupPictureAdd.setOnActionListener( new ComponentPopupPictureAdd.OnActionListener()
		{
			@Override
			public void onButtonClickedFromGallery()
			{
				UtilsPictureAdd.onClickPopupButtonFromGallery( context );
				UtilsTracking.sendGAEvent( context, "ui_action_ChooseImagePopup", "FromGallery", origin, 0L );
			}

			@Override
			public void onButtonClickedTakePicture()
			{
				UtilsPictureAdd.onClickPopupButtonTakePicture( context );
				UtilsTracking.sendGAEvent( context, "ui_action_ChooseImagePopup", "TakeAPhoto", origin, 0L );
			}

			@Override
			public void onButtonClickedRemove()
			{
				UtilsPictureAdd.onClickPopupButtonRemove();
				UtilsTracking.sendGAEvent( context, "ui_action_ChooseImagePopup", "RemovePhoto", origin, 0L );
			}
		} );
		componentPopupPictureAdd.show();
	}

	private static void onClickPopupButtonFromGallery( Context context )
	{
		// The request code routes the gallery's result to the first branch of activityResult,
		// which expects a JSON array in the "result" extra.
		UtilsGoToActivity.goToActivityGalleryFolders( context, "profile", context.getResources().getString( R.string.activity_gallery_folders_choose_image ), 0, RequestCodes.REQUEST_CODE_SELECT_PICTURE, EnumSet.of( ActivityGalleryFolders.Folders.PHOTOS ), true );
	}

	private static void onClickPopupButtonTakePicture( Context context )
	{
		Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		try
		{
			// place where to store camera taken picture
			Activity activity = ( Activity ) context;
			File photo = File.createTempFile( "chatmahal_temp_picture", ".jpg", activity.getFilesDir() );
			// The file lives in the app's private files directory, so it is made writable by all
			// apps so that the camera app can write into it.
			photo.setWritable( true, false );
			Uri cameraTempFileUri = Uri.fromFile( photo );

			// save path where to store camera taken picture
			UtilsLocalStorage.setLocalStorageString( context, "camera", "CapturedImagePath", cameraTempFileUri.toString() );

			cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, cameraTempFileUri );
			activity.startActivityForResult( cameraIntent, RequestCodes.REQUEST_CODE_TAKE_PICTURE );
		}
		catch ( Exception e )
		{
			UtilsDebug.logD( TAG, "Error creating camera image temp file" );

			Toast.makeText( context, context.getResources().getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_LONG ).show();
		}

	}

	private static void onClickPopupButtonRemove()
	{
		// A response shaped like a successful server reply lets the finish callback treat a
		// removal like a finished upload; the started callback runs first to keep the same order
		// as an upload.
		JSONObject response = UtilsJSON.createJSONObject( "{\"status\":{\"error\":0,\"message\":\"Ok\"}}" );
		runnableArgsUploadStarted.run( null );
		runnableArgsUploadFinished.run( response );
	}

	public static void activityResult( final Context context, int requestCode, int resultCode, Intent data )
	{
		Activity activity = ( Activity ) context;

		// The two request codes are checked separately and other codes are ignored; for either
		// code, any result other than RESULT_OK, including a cancel, shows the failure toast.
		if ( requestCode == RequestCodes.REQUEST_CODE_SELECT_PICTURE )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				try
				{
					String dataString = data.getStringExtra( "result" );
					JSONArray items = UtilsJSON.createJSONArray( dataString );

					if ( items == null || items.length() == 0 )
					{
						Toast.makeText( context, context.getResources().getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
						return;
					}

					// Only the first selected item is used.
					Uri uri = Uri.parse( items.optJSONObject( 0 ).optString( "uri" ) );

					// The matrix and the bitmap each open their own stream on the URI, because
					// reading a stream consumes it.
					final Matrix matrix = getImageMatrix( context, uri );

					final Bitmap bitmap = getBitmapFromUri( context, uri );

					// When decoding fails, nothing is uploaded and neither callback runs.
					if ( bitmap != null )
					{
						uploadImageToServer( context, bitmap, matrix );
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					Toast.makeText( context, context.getResources().getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
				}
			}
			else
			{
				Toast.makeText( context, context.getResources().getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
			}
		}

		if ( requestCode == RequestCodes.REQUEST_CODE_TAKE_PICTURE )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				try
				{
					// process captured picture
					String cameraTempFileUriString = UtilsLocalStorage.getLocalStorageString( context, "camera", "CapturedImagePath", null );
					// Without a saved path nothing is decoded or deleted, and no toast is shown.
					if ( cameraTempFileUriString != null )
					{
						//// get camera image file saved on storage temp
						Uri cameraTempFileUri = Uri.parse( cameraTempFileUriString );

						//// convert image from local storage temp to server
						Matrix matrix = getImageMatrix( context, cameraTempFileUri );
						Bitmap bitmap = getBitmapFromUri( context, cameraTempFileUri );
						if ( bitmap != null )
						{
							uploadImageToServer( context, bitmap, matrix );
						}

						//// delete temp file after conversion
						File fileTemp = new File( cameraTempFileUri.getPath() );
						if ( fileTemp.delete() )
						{
							UtilsDebug.logD( TAG, cameraTempFileUri.getPath() + " deleted successfully" );
						}

						//// clear the saved path used for camera temp image file
						UtilsLocalStorage.removeLocalStorage( context, "camera", "CapturedImagePath" );
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					Toast.makeText( context, context.getResources().getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
				}
			}
			else
			{
				Toast.makeText( context, context.getResources().getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
			}
		}
	}

	/**
	 * Returns an identity matrix when reading fails, when the EXIF directory or orientation tag is
	 * missing, or when the value is outside 1 to 8. Otherwise it maps the value to a rotation and
	 * optional mirror; for example, 6 gives a 90 degree rotation. In the mirrored cases the flip
	 * is posted after the rotation, so it is applied second.
	 */
	private static Matrix getImageMatrix( Context context, Uri uri )
	{
		Matrix matrix = new Matrix();

		try
		{
			InputStream inputStream = context.getContentResolver().openInputStream( uri );
			Metadata metadata;
			try
			{
				metadata = ImageMetadataReader.readMetadata( inputStream );
			}
			finally
			{
				if ( inputStream != null )
				{
					inputStream.close();
				}
			}
			ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType( ExifIFD0Directory.class );
			if ( exifIFD0Directory != null )
			{
				if ( exifIFD0Directory.containsTag( ExifIFD0Directory.TAG_ORIENTATION ) )
				{
					int orientation = exifIFD0Directory.getInt( ExifIFD0Directory.TAG_ORIENTATION );
					switch ( orientation )
					{
						case 1:
							break;

						case 2:
							matrix.postScale( -1, 1 );
							break;

						case 3:
							matrix.postRotate( 180 );
							break;

						case 4:
							matrix.postRotate( 180 );
							matrix.postScale( -1, 1 );
							break;

						case 5:
							matrix.postRotate( 90 );
							matrix.postScale( -1, 1 );
							break;

						case 6:
							matrix.postRotate( 90 );
							break;

						case 7:
							matrix.postRotate( 270 );
							matrix.postScale( -1, 1 );
							break;

						case 8:
							matrix.postRotate( 270 );
							break;
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return matrix;
	}

	/**
	 * Decodes in two passes: first only the bounds, then the full image with a sample size derived
	 * from the longer side. A bound of -1 means the bounds could not be decoded, and null is
	 * returned.
	 */
	private static Bitmap getBitmapFromUri( Context context, Uri uri )
	{
		try
		{
			InputStream input = context.getContentResolver().openInputStream( uri );

			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream( input, null, onlyBoundsOptions );
			input.close();

			Bitmap bitmap = null;

			if ( ( onlyBoundsOptions.outWidth != -1 ) && ( onlyBoundsOptions.outHeight != -1 ) )
			{
				int originalSize = ( onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth ) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

				final int THUMBNAIL_SIZE = 1200;

				// For a longer side of 4000, the integer division gives 3, so the ratio is 3.0 and
				// the sample size is 2, which decodes 2000 px. For 2500 the ratio is 2.0 (1250
				// px), and sides of 1200 or less give 1.0.
				double ratio = ( originalSize > THUMBNAIL_SIZE ) ? ( originalSize / THUMBNAIL_SIZE ) : 1.0;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = getPowerOfTwoForSampleRatio( ratio );

				input = context.getContentResolver().openInputStream( uri );
				bitmap = BitmapFactory.decodeStream( input, null, opts );
				input.close();
			}

			return bitmap;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rounds down to the largest power of two not above floor(ratio); for example, 5.0 gives 4. A
	 * ratio below 1 floors to 0, which has no set bit, so 1 is returned.
	 */
	private static int getPowerOfTwoForSampleRatio( double ratio )
	{
		int k = Integer.highestOneBit( ( int ) Math.floor( ratio ) );
		if ( k == 0 )
		{
			return 1;
		}
		else
		{
			return k;
		}
	}

	private static void uploadImageToServer( final Context context, final Bitmap bitmap, final Matrix matrix )
	{
		isUploadingImageInProgress = true;

		// The started callback runs on the caller's thread before the chain begins.
		runnableArgsUploadStarted.run( null );

		new Promise().then( new PromiseRunnableThen()
		{
			@Override
			public Object run( Object[] arg ) throws Exception
			{
				// scale down, then apply the EXIF orientation
				Bitmap sbitmap = bitmap;
				// Only the width is checked: 2000x1500 has a ratio of 1.333 and becomes 1200x1125,
				// while a tall image at most 1200 wide keeps its size.
				if ( sbitmap.getWidth() > 1200 )
				{
					float bitmapRatio = ( float ) bitmap.getWidth() / ( float ) bitmap.getHeight();
					int width = 1200;
					int height = ( int ) ( width / bitmapRatio );

					sbitmap = UtilsImage.createScaledBitmap( bitmap, width, height, UtilsImage.ScalingLogic.FIT );
					// The original is recycled because only the scaled copy is used after this
					// point.
					bitmap.recycle();
				}

				// The orientation is applied after scaling, so the transform works on the smaller
				// image.
				Bitmap bitmapMatrix = Bitmap.createBitmap( sbitmap, 0, 0, sbitmap.getWidth(), sbitmap.getHeight(), matrix, true );

				JSONObject responseImageUpload = DataAccessLayerImageUpload.getData( 0, bitmapMatrix );

				sbitmap.recycle();

				return responseImageUpload;
			}
		} ).then( new PromiseRunnableThen()
		{
			@Override
			public Object run( Object[] arg ) throws Exception
			{
				// arg[0] is the upload response returned by the previous step.
				final JSONObject response = ( JSONObject ) arg[0];

				isUploadingImageInProgress = false;

				Utils.runOnUiThreadWithPromise( context, new Runnable()
				{
					@Override
					public void run()
					{
						// A nonzero status.error shows the failure toast; zero updates the push
						// tags and sends the tracking event. The finish callback runs in both
						// cases.
						int error = response.optJSONObject( "status" ).optInt( "error" );
						if ( error != 0 )
						{
							Toast.makeText( context, context.getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
						}
						else
						{
							Pushwoosh.updatePushwooshProfilesTag( context, "CM_ProfilePicturesUpdated", "CM_LastProfilePicturesUpdate" );

							UtilsTracking.sendFBEvent( context, "CM_UpdateProfilePictures" );
						}

						runnableArgsUploadFinished.run( response );
					}
				} );

				return null;
			}
		} ).onReject( new PromiseRunnableReject()
		{
			@Override
			public void run( Exception exception )
			{
				isUploadingImageInProgress = false;

				Utils.runOnUiThreadWithPromise( context, new Runnable()
				{
					@Override
					public void run()
					{
						JSONObject response = UtilsJSON.createJSONObject( "{\"status\":{\"error\":1,\"message\":\"error\"}}" );

						runnableArgsUploadFinished.run( response );

						Toast.makeText( context, context.getString( R.string.user_pictures_upload_image_failed ), Toast.LENGTH_SHORT ).show();
					}
				} );
			}
		} ).fulfill( null );
	}

	/**
	 * Returns true only when the visible popup is a picture-add popup, after closing it, so the
	 * host knows the back press was handled.
	 */
	public static boolean onBackPressed( Context context, final String origin )
	{
		if ( ComponentPopup.isVisible() )
		{
			ComponentPopup componentPopup = ComponentPopup.getInstance();
			if ( componentPopup instanceof ComponentPopupPictureAdd )
			{
				UtilsTracking.sendGAEvent( context, "ui_action_ChooseImagePopup", "Back", origin, 0L );
				ComponentPopup.hide();
				return true;
			}
		}
		return false;
	}

	/** status.error the server gives an uploaded picture its check refused (a popup-only code, 1-199). */
	public static final int unSafePictureErrorCode = 120;

	/** Tells the user the picture was refused and offers to pick another one. */
	public static void showPopupPictureViolation(final Context context, final String origin) {
		ComponentPopupGeneral popup = new ComponentPopupGeneral(context);
		popup.set(context.getString(R.string.picture_violation_title), context.getString(R.string.picture_violation_message), context.getString(R.string.ok), null, null);
		popup.show();
		// The origin is sent as the event action, with an empty label.
		UtilsTracking.sendGAEvent(context, "ui_action_PictureViolation", origin, "", 0L);
	}
}
