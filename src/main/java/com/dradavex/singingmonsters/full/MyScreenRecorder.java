/*
 * Records the screen with microphone audio into an MP4 file, then offers it for preview and
 * sharing. startRecording builds and prepares a MediaRecorder and asks the user for screen-capture
 * consent. onRecordResult then mirrors the display into the recorder's surface and starts it.
 * stopRecording tears down the recorder, virtual display and projection, then either deletes the
 * file or announces it to the media scanner and opens a preview chooser. onPreviewResult chains to
 * the share chooser, and onShareResult deletes files written to the fallback folder; the host
 * activity must route each result here by its request code.
 */
package com.dradavex.singingmonsters.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyScreenRecorder
{
	private final String APP_TAG		=	"libmonsters";

	private MediaProjection mProjection;
	private MediaProjectionManager mManager;
	private MediaProjectionCallback mCallback;
	private MediaRecorder mRecorder;
	private FileOutputStream mOutput;

	// Intent Codes
	private static final int sREQUEST_CODE				=	271828;
	/**
	 * Each result handler below rejects any code but its own, so these three values must stay
	 * distinct.
	 */
	private static final int sPREVIEW_REQUEST_CODE		=	314159;
	private static final int sSHARE_REQUEST_CODE		=	602214;


	private DisplayMetrics metrics;
	/**
	 * Passed as the dpi of the virtual display created in onRecordResult.
	 */
	private int DENSITY;

	private VirtualDisplay virtualDisplay;

	/**
	 * Full path of the current recording; save, delete, preview and share all rebuild a File from
	 * it.
	 */
	private	String			mRecordingName	= "";

	/**
	 * Set once the consent dialog is requested, not when capture actually starts; onRecordResult
	 * uses it to know a prepared recorder must be released on denial.
	 */
	private boolean			isRecording 	= false;
	private boolean			prepared		= false;

	private boolean			hasRecordPermission = false;

	/**
	 * True when the fallback app folder is used; such files are not scanned and are deleted after
	 * sharing.
	 */
	private boolean			deleteVideo		= false;
	/**
	 * Set when stopping the recorder throws, routing stopRecording to abort() instead of save and
	 * preview.
	 */
	private boolean			abort			= false;




	public MyScreenRecorder()
	{
		Log.d(APP_TAG, "Creating Screen Recorder");

	    // Getting default display metrics, for getting the density.
		metrics = MyLib.getInstance().getActivity().getResources().getDisplayMetrics();
	    DENSITY = metrics.densityDpi;

	    mManager = (MediaProjectionManager) MyLib.getInstance().getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	}

	private void initRecorder()
	{
	    Log.d(APP_TAG, "Initializing Screen Recorder");

	    // A failure before the name is set must not leave the last recording's name to delete()
	    mRecordingName = "";

	    try
	    {
		    File[] directories = MyLib.getInstance().getActivity().getExternalMediaDirs();

		    String path = null;

		    // Entries for unavailable storage are null, so the app's external files folder is used
		    // instead; an empty array makes the index throw, which the catch below only logs.
		    if (directories[0] != null)
		    {
		    	Log.d(APP_TAG, "Good path being used!");
			    path = directories[0].getPath();
			    deleteVideo = false;
			}
		    else
		    {
		    	Log.d(APP_TAG, "Backup path being used!");
			    path = MyLib.getInstance().getActivity().getExternalFilesDir(null).getPath();
			    deleteVideo = true;
		    }

			// Create FileName
			SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMddHHmmss");
			String timestamp = date_format.format(new Date()) + ".mp4";
			// The stamp is 14 digits from year to second, so two recordings started in the same
			// second share a name and the second overwrites the first.
			mRecordingName = path + "/Monsters/" + timestamp;

			Log.d(APP_TAG, "File: " + mRecordingName);

			// Use File rather than String for the video path, as it is more tolerant if the file does not already exist.
			File videofile = new File(mRecordingName);

			// Make sure the folder and all parent folders exist
			videofile.getParentFile().mkdirs();

			// Open file stream
			mOutput = new FileOutputStream(videofile);

			// MediaRecorder needs sources first, then output format, then encoders, size and
			// output file; reordering makes these calls throw, which the catch below only logs.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			// Must match the 1920x1080 virtual display created in onRecordResult.
			mRecorder.setVideoSize(1920, 1080);
			mRecorder.setVideoFrameRate(30);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setAudioChannels(2);
			mRecorder.setAudioSamplingRate(16000);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(mOutput.getFD());

			int rotation = MyLib.getInstance().getActivity().getWindowManager().getDefaultDisplay().getRotation();
			Log.d(APP_TAG, "ROTATION: " + rotation);

			// The hint equals (90 - rotation degrees) mod 360; for ROTATION_180 that is (90 - 180
			// + 360) % 360 = 270. It only tags playback rotation in the file and does not rotate
			// frames.
			switch (rotation)
			{
			    case Surface.ROTATION_0:
			        mRecorder.setOrientationHint(90);
			        break;
			    case Surface.ROTATION_90:
			        mRecorder.setOrientationHint(0);
			        break;
			    case Surface.ROTATION_180:
			        mRecorder.setOrientationHint(270);
			        break;
			    case Surface.ROTATION_270:
			        mRecorder.setOrientationHint(180);
			        break;
			    default:
			        mRecorder.setOrientationHint(0);
			        break;
			}
		}
		catch(Exception e)
		{
			// Errors are only logged; prepareRecorder then decides whether the recorder is usable.
			Log.e(APP_TAG, "Error: " + e);
		}
	}

	private void prepareRecorder()
	{
		try
		{
			Log.d(APP_TAG, "Preparing Screen Recorder...");

			// Must run after every setting above and before getSurface() and start() in
			// onRecordResult.
			mRecorder.prepare();

			Log.d(APP_TAG, "Screen Recorder is Prepared!");

			prepared = true;
		}
		catch (Exception e)
		{
			Log.d(APP_TAG, "Error: " + e);
			prepared = false;
		}
		finally
		{
			// The recorder holds its own copy of the descriptor once prepare has run
			try { mOutput.close(); } catch (Exception e) { }
		}
	}




	public void startRecording()
	{
		// Prepare recorder
		mRecorder = new MediaRecorder();

		// Each call builds a fresh recorder, so the previous one must already have been released
		// by stopRecording or a failed start.
		initRecorder();

		prepareRecorder();

		// The listener only logs; an error during capture neither stops the recorder nor sets
		// abort.
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
		{
			@Override
			public void onError(MediaRecorder mr, int what, int extra)
			{
				Log.d(APP_TAG, "MEDIA RECORDER ERROR: " + what + " " + extra);
			}
		});



		Log.d(APP_TAG, "Starting Screen Recorder Activity");

		// Capture does not begin here: the consent result arrives in onRecordResult, which starts
		// the recorder.
		if (prepared)
		{
			isRecording = true;
			// Start Preparation for Recording Screen
			MyLib.getInstance().getActivity().startActivityForResult(mManager.createScreenCaptureIntent(), sREQUEST_CODE);
		}
		else
		{
			Log.d(APP_TAG, "Could not start recording: not prepared!");
			mRecorder.release();
			delete();
		}
	}

	public void stopRecording()
	{
		Log.d(APP_TAG, "Stopping recording!");

		isRecording = false;

		try
		{
			// Crash prevention
			mRecorder.stop();
			mRecorder.reset();
			mRecorder.release();
		}
		catch (Exception e)
		{
			// mRecorder can be null here, e.g. after consent was denied, or stop() can throw on a
			// recorder that never started; either way the recording counts as aborted.
			if (mRecorder != null)
			{
				mRecorder.release();
			}
			mRecorder = null;
			Log.d(APP_TAG, "Exception caught: " + e);
			abort = true;
		}

		// The virtual display is released before the projection that feeds it is stopped.
		if (virtualDisplay != null)
		{
			virtualDisplay.release();
			virtualDisplay = null;
		}

		if (mProjection != null)
        {
			mProjection.stop();
			mProjection=null;
        }


		if (abort)
		{
			// The abort applies to this recording only
			abort = false;
			abort();
		}
		else
		{

		    // Fallback-folder files skip the media scanner but are still previewed, and later
		    // deleted in onShareResult.
		    if (!deleteVideo)
		    {
		    	save();
		    }

		    previewRecording();
	    }
	}




	private void previewRecording()
	{
		Log.d(APP_TAG, "Preview video!");

		try
		{
			File videofile = new File(mRecordingName);

			Uri uri = Uri.fromFile(videofile);

		    Intent preview = new Intent(android.content.Intent.ACTION_VIEW);
			preview.setDataAndType(uri, "video/mp4");
			preview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			preview.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		    Intent previewChooser = Intent.createChooser(preview, MyLib.getInstance().getActivity().getString(R.string.preview_video));
		    // Its result comes back through onPreviewResult, which chains to sharing; an exception
		    // here is only logged, so sharing never follows.
		    MyLib.getInstance().getActivity().startActivityForResult(previewChooser, sPREVIEW_REQUEST_CODE);
	    }
	    catch (Exception e)
	    {
	    	Log.d(APP_TAG, "Error: " + e);
	    }
	}

	private void shareRecording()
	{
		Log.d(APP_TAG, "Share video!");

		try
		{
			File videofile = new File(mRecordingName);

			Uri uri = Uri.fromFile(videofile);

			Intent share  = new Intent(android.content.Intent.ACTION_SEND);
	    	share.setType("video/mp4");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Intent shareChooser = Intent.createChooser(share, MyLib.getInstance().getActivity().getString(R.string.share_video));
			// Its result comes back through onShareResult, which deletes fallback-folder files.
			MyLib.getInstance().getActivity().startActivityForResult(shareChooser, sSHARE_REQUEST_CODE);
		}
		catch (Exception e)
		{
			Log.d(APP_TAG, "Error: " + e);
		}
	}




	private void save()
	{
		File videofile = new File(mRecordingName);
		Uri uri = Uri.fromFile(videofile);

		// Asks the media scanner to index the file so gallery apps can list it.
		MyLib.getInstance().getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

		// The toast is posted to the UI thread so this can run from any caller thread.
		MyLib.getInstance().getActivity().runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					Toast.makeText(MyLib.getInstance().getContext(), MyLib.getInstance().getActivity().getString(R.string.save_video), Toast.LENGTH_SHORT).show();
				}
			}
		);
	}

	private void delete()
	{
		Log.d(APP_TAG, "delete()");

		try
		{
			File videofile = new File(mRecordingName);

			// File.delete() reports a missing file by returning false, not by throwing, so that
			// case is only logged.
			if (videofile.delete())
			{
				Log.d(APP_TAG, "File deleted!");
			}
			else
			{
				Log.d(APP_TAG, "Could not delete file!");
			}
		}
		catch (Exception e)
		{
			Log.d(APP_TAG, "Couldn't delete file: " + e);
		}
	}

	private void abort()
	{
		Log.d(APP_TAG, "abort()");

		delete();

		MyLib.getInstance().getActivity().runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					Toast.makeText(MyLib.getInstance().getContext(), MyLib.getInstance().getActivity().getString(R.string.abort_video), Toast.LENGTH_SHORT).show();
				}
			}
		);
	}




	/**
	 * True from the consent request until stopRecording or a denied consent, whether or not
	 * capture has started.
	 */
	public boolean isRecording()
	{
		return isRecording;
	}

	/**
	 * Only clears mProjection when the system ends the projection, so stopRecording skips stopping
	 * it; the recorder and display are still cleaned up there.
	 */
	private class MediaProjectionCallback extends MediaProjection.Callback
	{
    	@Override
        public void onStop()
    	{
        	mProjection=null;
    	}
	}



	public void onRecordResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != sREQUEST_CODE)
		{
			Log.d(APP_TAG, "Unexpected request code!");
			return;
		}

		if (resultCode != Activity.RESULT_OK)
		{
			Log.d(APP_TAG, "Screen Record Permission Denied");
			// Nothing was recorded: release the prepared recorder and drop its empty file
			if (isRecording)
			{
				isRecording = false;
				mRecorder.release();
				mRecorder = null;
				delete();
			}
			return;
		}


		Log.d(APP_TAG,"onRecordResult: " + requestCode + " " + resultCode + " ");

		try
		{
			mCallback = new MediaProjectionCallback();

			mProjection = mManager.getMediaProjection(resultCode, data);
		    mProjection.registerCallback(mCallback, null);

		    // AUTO_MIRROR copies the default display's content into the recorder's input surface,
		    // which only exists after prepare().
		    virtualDisplay = mProjection.createVirtualDisplay("MyScreenRecorder",
		            1920, 1080, DENSITY,
		            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
		            mRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
		    // Started last, once the virtual display is feeding its surface.
		    mRecorder.start();
		}
		catch (Exception e)
		{
	 		// Failure is only logged and isRecording stays true, so a later stopRecording hits
	 		// stop() on an unstarted recorder, throws, and takes the abort path.
	 		Log.d(APP_TAG, "Exception: " + e);
		}
	}

	public void onPreviewResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != sPREVIEW_REQUEST_CODE)
		{
			Log.d(APP_TAG, "Unexpected request code!");
			return;
		}


		Log.d(APP_TAG,"onPreviewResult: " + requestCode + " " + resultCode + " ");

		// These checks only log; sharing follows whatever the result.
		if (resultCode == Activity.RESULT_OK)
		{
			Log.d(APP_TAG, "Result Ok");
		}

		if (resultCode == Activity.RESULT_CANCELED)
		{
			Log.d(APP_TAG, "Result Cancelled");
		}



		// Share file after preview, whatever the result

		shareRecording();
	}

	public void onShareResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != sSHARE_REQUEST_CODE)
		{
			Log.d(APP_TAG, "Unexpected request code!");
			return;
		}


		Log.d(APP_TAG,"onShareResult: " + requestCode + " " + resultCode + " ");

		if (resultCode == Activity.RESULT_OK)
		{
			Log.d(APP_TAG, "Result Ok");
		}

		if (resultCode == Activity.RESULT_CANCELED)
		{
			Log.d(APP_TAG, "Result Canceled");
		}


	    // Files saved under the primary media folder are kept; fallback files are removed once the
	    // share chooser returns.
	    if (deleteVideo)
	    {
	    	delete();
	    }
	}
}
