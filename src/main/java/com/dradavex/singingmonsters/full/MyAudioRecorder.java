/*
 * Captures 16-bit PCM microphone audio into a fixed in-memory buffer on a background thread, then
 * saves a trimmed part of it as a WAV file. The constructor opens and starts the recorder and
 * launches a thread that runs writeAudioData, which appends each read to mRecordBuffer and
 * advances mRecordIndex. startRecording only marks where saved audio begins (mGarbageIndex).
 * stopRecording ends the loop, joins the thread, releases the recorder and, unless cancelled,
 * writes a 44-byte header plus the bytes between the two indexes. The buffer and indexes are
 * shared between the caller and the capture thread, and the volatile flag is what stops the loop.
 */
package com.dradavex.singingmonsters.full;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyAudioRecorder 
{
    // Recording
	private byte[] mRecordBuffer 		= null;
	private AudioRecord mRecorder 		= null;
	private int mMinBufferSize 			= 0;
	private volatile boolean mIsRecording	= false;
	/**
	 * Bytes filled so far by the capture thread; stopRecording reads it only after joining that
	 * thread.
	 */
	private int mRecordIndex 			= 0;
	private int mGarbageIndex 			= 0;
	private Thread mRecordingThread 	= null;
	private String mRecordingName 		= null;
	private boolean mStereo 			= false;
	private int mSampleRate 			= 0;
	
	// Constructor
	public MyAudioRecorder(String fileName, int sampleRate, boolean stereo)
	{
		mRecordingName = fileName;
		mSampleRate = sampleRate;
		mStereo = stereo;
        // This minimum size is used both as the recorder's internal buffer and as the chunk size
        // of every read.
        mMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, 
        		stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
        		AudioFormat.ENCODING_PCM_16BIT);
        // Sized as 2 bytes per sample per channel for 30 seconds, e.g. 44100 Hz mono gives
        // 44100 * 2 * 30 = 2,646,000 bytes, stereo twice that.
        mRecordBuffer = new byte[sampleRate * Short.SIZE / Byte.SIZE * (stereo ? 2 : 1) * 30]; // 30 seconds max
		mRecordIndex = 0;
		
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
				sampleRate, stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);
        
        // Capture starts here, at construction, so audio before startRecording is recorded and
        // later skipped by mGarbageIndex.
        mRecorder.startRecording();
    	mIsRecording = true;
    	
    	mRecordingThread = new Thread(new Runnable() { public void run() { writeAudioData(); }}, 
                "AudioRecorder Thread");
    	mRecordingThread.start();
	}

	public void startRecording(float offset)
	{
		// Bytes before this index are dropped when saving. Casting to int before doubling keeps it
		// even, e.g. offset 0.5 at 44100 Hz gives 22050 samples per channel, so 44100 bytes past
		// the current index for mono, 88200 for stereo.
		mGarbageIndex = mRecordIndex + (int)(mSampleRate * offset) * Short.SIZE / Byte.SIZE * (mStereo ? 2 : 1);
	}
	
	public void stopRecording(boolean cancelled)
	{
		mIsRecording = false;
		
		// A null thread means stop already ran, so a second call does nothing.
		if (mRecordingThread != null)
		{
			// Joining first ensures no read is in progress before the recorder is released and
			// mRecordIndex is used.
			try { mRecordingThread.join(); } 
			catch (InterruptedException e ) 
			{ Log.e("libmonsters", "ERROR: Unable join recording thread", e); }
			
			mRecordingThread = null;
			
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			
			// Make sure we are aligned to 16-bit samples, could have a partial write
			if (mRecordIndex % (Short.SIZE / Byte.SIZE) != 0)
			{
				// For example, 4097 bytes becomes 4096, dropping the half sample.
				--mRecordIndex;
			}
			
			// Nothing is saved when cancelled or when the marked start is at or past the end, such
			// as an offset beyond what was captured.
			if (!cancelled && (mRecordIndex - mGarbageIndex) > 0)
			{
				FileOutputStream os = null;
				// Opened with append false, so an existing file of the same name is overwritten.
				try { os = new FileOutputStream(MyLib.GetInstance().GetFilePath() + "/" + mRecordingName + ".wav", false); }
				catch (FileNotFoundException e) 
				{ Log.e("libmonsters", "ERROR: Unable to create file for writing audio data", e); }
				
				if (os != null)
				{
					// WAV Header
					byte[] header = new byte[44];

					int byteRate = mSampleRate * Short.SIZE / Byte.SIZE * (mStereo ? 2 : 1);
					// The RIFF size counts the 36 header bytes after that field plus the data,
					// e.g. 88200 data bytes gives 88236.
					int dataLength = mRecordIndex - mGarbageIndex + 36;
					
					header[0] = 'R';		// RIFF
					header[1] = 'I';
					header[2] = 'F';
					header[3] = 'F';
					// All multi-byte header fields are written little-endian, low byte first.
					header[4] = (byte)(dataLength & 0xff);	// RIFF chunk size
					header[5] = (byte)((dataLength >> 8) & 0xff);
					header[6] = (byte)((dataLength >> 16) & 0xff);
					header[7] = (byte)((dataLength >> 24) & 0xff);
					header[8] = 'W';		// WAVE
					header[9] = 'A';
					header[10] = 'V';
					header[11] = 'E';
					header[12] = 'f';		// 'fmt ' chunk
					header[13] = 'm';
					header[14] = 't';
					header[15] = ' ';
					header[16] = 16;		// fmt chunk size
					header[17] = 0;
					header[18] = 0;
					header[19] = 0;
					header[20] = 1;		// format
					header[21] = 0;
				    header[22] = (byte) (mStereo ? 2 : 1);
				    header[23] = 0;
					header[24] = (byte)(mSampleRate & 0xff);
					header[25] = (byte)((mSampleRate >> 8) & 0xff);
					header[26] = (byte)((mSampleRate >> 16) & 0xff);
					header[27] = (byte)((mSampleRate >> 24) & 0xff);
				    header[28] = (byte) (byteRate & 0xff);
				    header[29] = (byte) ((byteRate >> 8) & 0xff);
				    header[30] = (byte) ((byteRate >> 16) & 0xff);
				    header[31] = (byte) ((byteRate >> 24) & 0xff);
				    // Bytes per frame: 2 for mono, 4 for stereo.
				    header[32] = (byte)(Short.SIZE / Byte.SIZE * (mStereo ? 2 : 1));  // block align
				    header[33] = 0;
				    header[34] = 16;  // 16 bits per sample
				    header[35] = 0;
					header[36] = 'd';	// 'data' chunk 
					header[37] = 'a';
					header[38] = 't';
					header[39] = 'a';
					header[40] = (byte)((mRecordIndex - mGarbageIndex) & 0xff);	// data size
					header[41] = (byte)(((mRecordIndex - mGarbageIndex) >> 8) & 0xff);
					header[42] = (byte)(((mRecordIndex - mGarbageIndex) >> 16) & 0xff);
					header[43] = (byte)(((mRecordIndex - mGarbageIndex) >> 24) & 0xff);
					
					try {
						os.write(header, 0, 44);
						os.write(mRecordBuffer, mGarbageIndex, mRecordIndex - mGarbageIndex);
						os.close();
					} catch (IOException e) {
						Log.e("libmonsters", "ERROR: Unable to write file for audio data", e);
						// On a failed write the stream is still closed and any close error is
						// ignored.
						try { os.close(); } catch (IOException c) { } }
				}
			}
			
			mStereo = false;
			mRecordingName = null;
			// The buffer is released, so this instance holds no audio after a stop.
			mRecordBuffer = null;
			mRecordIndex = 0;
			mGarbageIndex = 0;
		}
	}
	
	/**
	 * Runs on the capture thread until mIsRecording is cleared; a read happens only while a full
	 * chunk still fits, so once the 30-second buffer is nearly full no more audio is stored.
	 */
	private void writeAudioData()
	{
		while (mIsRecording)
		{
			if (mRecordIndex + mMinBufferSize <= mRecordBuffer.length)
			{
				int result = mRecorder.read(mRecordBuffer, mRecordIndex, mMinBufferSize);
	
				// Zero or negative results leave the index unchanged.
				if (result > 0)
				{
					mRecordIndex += result;
				}
			}
		}		
	}
}
