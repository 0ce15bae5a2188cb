/*
 * Plays one music track at a time and any number of effect streams, and tells a listener when each
 * ends. Music repeats are counted by hand in the completion callback. Effects go through an
 * insertion-ordered cache by name and wait in a pending map until SoundPool's asynchronous load
 * completes. Each playing stream has a record whose Runnable, posted on the main-looper handler,
 * reports its end. Public methods lock the instance, and listener calls are made after the lock is
 * released so a listener may call back in.
 */
package com.dradavex.hydra.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Music on a MediaPlayer and sound effects on a SoundPool. File names are absolute paths, paths
 * under the external asset folder when one is set and holds the file, or else APK asset names.
 * SoundPool reports no stream end, so each stream's end is timed from the sound's duration and
 * its rate, and the timer is held while the stream is paused or looping.
 */
public class SoundMan
{
	/**
	 * soundFinished runs on the main thread through mHandler; both calls are made outside the
	 * SoundMan lock.
	 */
	public interface EventListener
	{
		void musicFinished();
		void soundFinished(int streamID);
	}

	private static final String TAG = "SoundMan";
	/** Streams of the pool when the game asks for no particular number (maxSounds 0). */
	private static final int DEFAULT_MAX_STREAMS = 16;

	private final Context mContext;
	private final SoundPool mPool;
	private final int mCachedSounds;
	/**
	 * Bound to the main looper so end timers fire whatever thread started the stream.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private EventListener mListener;
	private String mExternalAssets;

	private MediaPlayer mMusic;
	/**
	 * Repeats still to play for a finite loop; for -1 MediaPlayer loops by itself.
	 */
	private int mMusicLoops;
	/**
	 * Tells music paused by pauseMusic apart from stopped music, which resumeMusic must not
	 * restart.
	 */
	private boolean mMusicPaused = false;
	private float mMusicVolume = 1.0f;

	/**
	 * Milliseconds per sound ID; a sound without an entry has duration 0 and gets no end timer.
	 */
	private final Map<Integer, Long> mDurations = new HashMap<Integer, Long>();
	/**
	 * Only IDs whose load succeeded; by-name plays go out at once only for these.
	 */
	private final Set<Integer> mLoaded = new HashSet<Integer>();
	/**
	 * Volume, pitch and pan of a by-name play asked for before the load ended; a second request
	 * for the same sound overwrites the first.
	 */
	private final Map<Integer, float[]> mPending = new HashMap<Integer, float[]>();
	/** Sounds played or cached by name, least recently used first. */
	private final LinkedHashMap<String, Integer> mCache = new LinkedHashMap<String, Integer>();
	/**
	 * Keyed by SoundPool stream ID; a stream leaves when it ends, is stopped or is replaced.
	 */
	private final Map<Integer, Stream> mStreams = new HashMap<Integer, Stream>();
	/**
	 * While set, new streams are paused as soon as they start and no stream is timed.
	 */
	private boolean mAllPaused = false;

	public SoundMan(Context context, int maxSounds, int cachedSounds, int sampleRate, boolean stereo)
	{
		mContext = context;
		// Zero or negative cachedSounds still keeps one sound.
		mCachedSounds = Math.max(1, cachedSounds);
		Log.d(TAG, "SoundMan streams " + maxSounds + ", cached " + cachedSounds + ", " + sampleRate + " Hz" + (stereo ? " stereo" : " mono"));
		mPool = new SoundPool.Builder()
				.setMaxStreams(maxSounds > 0 ? maxSounds : DEFAULT_MAX_STREAMS)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
		// Status 0 is success; the callback comes later than load returns.
		mPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool pool, int soundID, int status) {
				loaded(soundID, status == 0);
			}
		});
	}

	public void setEventListener(EventListener listener)
	{
		mListener = listener;
	}

	public void setExternalAssetFile(String location)
	{
		mExternalAssets = location;
	}

	/**
	 * Absolute paths are returned without checking they exist; a relative name is tried in the
	 * external folder, and null means read it from the APK assets.
	 */
	private File file(String name)
	{
		File f = new File(name);
		if (f.isAbsolute())
			return f;
		if (mExternalAssets != null)
		{
			f = new File(mExternalAssets, name);
			if (f.exists())
				return f;
		}
		return null;
	}

	// Music

	public synchronized void playMusic(String fileName, int loop)
	{
		// Releases any earlier player, so only one track ever plays.
		stopMusic();
		try
		{
			MediaPlayer player = new MediaPlayer();
			File f = file(fileName);
			if (f != null)
			{
				player.setDataSource(f.getPath());
			}
			else
			{
				AssetFileDescriptor afd = mContext.getAssets().openFd(fileName);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer needs the descriptor only while setDataSource runs, so it can be
				// closed here.
				afd.close();
			}
			// loop as SoundPool counts it: -1 forever, else the number of repeats
			player.setLooping(loop < 0);
			player.setVolume(mMusicVolume, mMusicVolume);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					musicCompleted(mp);
				}
			});
			// prepare is synchronous; if it or anything before it throws, mMusic stays null as
			// stopMusic left it.
			player.prepare();
			player.start();
			mMusic = player;
			mMusicLoops = loop;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to play music '" + fileName + "'", e);
		}
	}

	private void musicCompleted(MediaPlayer mp)
	{
		synchronized (this)
		{
			// A completion from a player that has since been replaced is ignored.
			if (mp != mMusic)
				return;
			// With loop 1 the first completion counts down to 0 and restarts; the second releases
			// and reports the end.
			if (mMusicLoops > 0)
			{
				mMusicLoops--;
				mp.seekTo(0);
				mp.start();
				return;
			}
			mMusic = null;
			mMusicPaused = false;
			mp.release();
		}
		// Called outside the lock so the listener may start new music.
		if (mListener != null)
			mListener.musicFinished();
	}

	public synchronized void stopMusic()
	{
		if (mMusic != null)
		{
			mMusic.stop();
			mMusic.release();
			mMusic = null;
		}
		mMusicPaused = false;
	}

	public synchronized void pauseMusic()
	{
		if (mMusic != null && mMusic.isPlaying())
		{
			mMusic.pause();
			mMusicPaused = true;
		}
	}

	/** Restarts only music that pauseMusic paused; stopped or ended music stays silent. */
	public synchronized void resumeMusic()
	{
		if (mMusic != null && mMusicPaused)
		{
			mMusic.start();
			mMusicPaused = false;
		}
	}

	public synchronized boolean isMusicPlaying()
	{
		return mMusic != null && mMusic.isPlaying();
	}

	public synchronized void setMusicVolume(float volume)
	{
		mMusicVolume = volume;
		if (mMusic != null)
			mMusic.setVolume(volume, volume);
	}

	// Sound effects

	public synchronized int loadSound(String fileName)
	{
		// Stays 0 when opening fails; cached and playSound treat 0 as no sound.
		int soundID = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			File f = file(fileName);
			if (f != null)
			{
				// Only queues the load; mLoaded is filled later by loaded.
				soundID = mPool.load(f.getPath(), 1);
				retriever.setDataSource(f.getPath());
			}
			else
			{
				AssetFileDescriptor afd = mContext.getAssets().openFd(fileName);
				soundID = mPool.load(afd, 1);
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			// The duration comes as a string of milliseconds.
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (duration != null)
				mDurations.put(soundID, Long.parseLong(duration));
			else
				Log.w(TAG, "No duration for '" + fileName + "', its end will not be reported");
			retriever.release();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to load sound '" + fileName + "'", e);
		}
		return soundID;
	}

	/**
	 * Runs on SoundPool's callback; play takes the lock on its own, after this block has left it.
	 */
	private void loaded(int soundID, boolean success)
	{
		float[] pending;
		synchronized (this)
		{
			if (success)
				mLoaded.add(soundID);
			pending = mPending.remove(soundID);
		}
		// A failed load drops its waiting play without a report.
		if (success && pending != null)
			play(soundID, pending[0], pending[1], pending[2], false);
	}

	public synchronized void unloadSound(int soundID, boolean stop)
	{
		if (stop)
		{
			// Copied because stopSound removes entries from mStreams during the loop.
			for (Stream s : new ArrayList<Stream>(mStreams.values()))
			{
				if (s.soundID == soundID)
					stopSound(s.streamID);
			}
		}
		mPool.unload(soundID);
		mDurations.remove(soundID);
		mLoaded.remove(soundID);
		mPending.remove(soundID);
		// Removes the first cache entry holding this ID, if any.
		mCache.values().remove(soundID);
	}

	/** Loads a sound by name and keeps it, dropping the least recently used beyond cachedSounds. */
	private int cached(String fileName)
	{
		// Removing and re-putting moves a hit to the newest end of the insertion-ordered map.
		Integer soundID = mCache.remove(fileName);
		if (soundID == null)
		{
			soundID = loadSound(fileName);
			// A failed load is not cached, so the next call tries again.
			if (soundID == 0)
				return 0;
			Iterator<Integer> oldest = mCache.values().iterator();
			// Evicts the oldest until there is room: with mCachedSounds 4 and four entries one
			// goes, and the put brings it back to four.
			while (mCache.size() >= mCachedSounds && oldest.hasNext())
			{
				int old = oldest.next();
				oldest.remove();
				// stop is false, so records of streams still playing that sound are kept.
				unloadSound(old, false);
			}
		}
		mCache.put(fileName, soundID);
		return soundID;
	}

	public synchronized void cacheSoundData(String fileName)
	{
		cached(fileName);
	}

	public void playSound(String fileName, float volume)
	{
		playSound(fileName, volume, 1.0f, 0.0f);
	}

	/** Plays once loaded: at once for a loaded sound, else when its load completes. */
	public synchronized void playSound(String fileName, float volume, float pitch, float pan)
	{
		int soundID = cached(fileName);
		// ID 0 is never in mLoaded, so a failed load queues nothing.
		if (mLoaded.contains(soundID))
			play(soundID, volume, pitch, pan, false);
		else if (soundID != 0)
			mPending.put(soundID, new float[] { volume, pitch, pan });
	}

	/**
	 * Plays by ID straight away without checking mLoaded; pan stays centred.
	 */
	public int playSound(int soundID, float volume, boolean loop, float pitch)
	{
		return play(soundID, volume, pitch, 0.0f, loop);
	}

	private synchronized int play(int soundID, float volume, float pitch, float pan, boolean loop)
	{
		Stream s = new Stream(soundID, volume, pan, rate(pitch), loop);
		// SoundPool loops -1 forever or 0 for one play; priority is 1 for all.
		s.streamID = mPool.play(soundID, s.left(), s.right(), 1, loop ? -1 : 0, s.rate);
		// Stream ID 0 means SoundPool did not play; nothing is tracked.
		if (s.streamID == 0)
			return 0;
		Stream old = mStreams.put(s.streamID, s);
		// A reused stream ID replaces the old record; hold cancels its timer, so it cannot report
		// an end for the new stream.
		if (old != null)
			hold(old);
		// A stream started while all are paused is paused too, and go will not time it.
		if (mAllPaused)
			mPool.pause(s.streamID);
		go(s);
		return s.streamID;
	}

	/** SoundPool plays at rates 0.5 to 2; pitch 1 is normal. */
	private static float rate(float pitch)
	{
		// Pitch 3 gives rate 2, pitch 0.25 gives 0.5.
		return Math.max(0.5f, Math.min(2.0f, pitch));
	}

	public synchronized void stopSound(int streamID)
	{
		mPool.stop(streamID);
		// Removing the record and cancelling its timer means a stopped stream never reports
		// soundFinished.
		Stream s = mStreams.remove(streamID);
		if (s != null)
			hold(s);
	}

	public synchronized void pauseSound(int streamID, boolean pause)
	{
		if (pause)
			mPool.pause(streamID);
		else
			mPool.resume(streamID);
		Stream s = mStreams.get(streamID);
		if (s != null)
		{
			// hold banks the time at the old state; go restarts timing unless the stream is now
			// paused.
			hold(s);
			s.paused = pause;
			go(s);
		}
	}

	public synchronized void pauseAllSounds(boolean pause)
	{
		// A repeated call with the same state does nothing.
		if (pause == mAllPaused)
			return;
		mAllPaused = pause;
		if (pause)
			mPool.autoPause();
		else
			mPool.autoResume();
		// Each stream's time is banked; on resume go times again every stream not paused on its
		// own.
		for (Stream s : mStreams.values())
		{
			hold(s);
			go(s);
		}
	}

	public synchronized void setSoundPitch(int streamID, float pitch)
	{
		mPool.setRate(streamID, rate(pitch));
		Stream s = mStreams.get(streamID);
		if (s != null)
		{
			hold(s);
			// Set after hold, so the time played so far counts at the old rate.
			s.rate = rate(pitch);
			go(s);
		}
	}

	public synchronized void setSoundVolume(int streamID, float volume)
	{
		Stream s = mStreams.get(streamID);
		if (s != null)
		{
			s.volume = volume;
			// Volume and pan do not change timing, so no hold or go.
			mPool.setVolume(streamID, s.left(), s.right());
		}
		else
		{
			// A stream without a record still gets the volume, centred.
			mPool.setVolume(streamID, volume, volume);
		}
	}

	/** pan from -1 (left) to 1 (right) */
	public synchronized void setSoundPan(int streamID, float pan)
	{
		Stream s = mStreams.get(streamID);
		if (s != null)
		{
			s.pan = pan;
			// Pan 0.5 gives left half the volume and right the full volume.
			mPool.setVolume(streamID, s.left(), s.right());
		}
	}

	/** Ending a loop lets the current pass finish, and that end is reported. */
	public synchronized void setSoundLoop(int streamID, boolean loop)
	{
		mPool.setLoop(streamID, loop ? -1 : 0);
		Stream s = mStreams.get(streamID);
		if (s != null)
		{
			hold(s);
			s.loop = loop;
			// Keeps only the current pass: duration 1000 and 2300 played becomes 300, so the end
			// is due after 700 ms more of sound.
			if (s.duration > 0)
				s.played %= s.duration;
			go(s);
		}
	}

	public synchronized void release()
	{
		stopMusic();
		// Timers are cancelled and records cleared, so no soundFinished follows release.
		for (Stream s : mStreams.values())
			hold(s);
		mStreams.clear();
		mPending.clear();
		mPool.release();
	}

	/** Stops timing a stream, adding the time it played so far. */
	private void hold(Stream s)
	{
		if (s.since >= 0)
		{
			mHandler.removeCallbacks(s);
			// played counts sound time: 1000 ms of clock at rate 2 adds 2000.
			s.played += (long)((SystemClock.uptimeMillis() - s.since) * s.rate);
			s.since = -1;
		}
	}

	/** Times a stream that plays; its end is due when the rest of its duration has played. */
	private void go(Stream s)
	{
		if (s.paused || mAllPaused)
			return;
		s.since = SystemClock.uptimeMillis();
		if (!s.loop && s.duration > 0)
			mHandler.postDelayed(s, (long)(Math.max(0, s.duration - s.played) / s.rate));
	}

	private void streamEnded(Stream s)
	{
		synchronized (this)
		{
			// A stream stopped, replaced or released after the timer was posted is no longer the
			// mapped record and is ignored.
			if (mStreams.get(s.streamID) != s)
				return;
			mStreams.remove(s.streamID);
		}
		if (mListener != null)
			mListener.soundFinished(s.streamID);
	}

	private class Stream implements Runnable
	{
		final int soundID;
		final long duration;
		/**
		 * Set once SoundPool.play returns.
		 */
		int streamID;
		float volume;
		float pan;
		float rate;
		boolean loop;
		boolean paused = false;
		/**
		 * Sound-time milliseconds banked by hold; since is the clock start of the current timing,
		 * or -1 while not timed.
		 */
		long played = 0;
		long since = -1;

		Stream(int soundID, float volume, float pan, float rate, boolean loop)
		{
			this.soundID = soundID;
			Long d = mDurations.get(soundID);
			this.duration = (d != null) ? d : 0;
			this.volume = volume;
			this.pan = pan;
			this.rate = rate;
			this.loop = loop;
		}

		float left()
		{
			// Pan -1 gives left the full volume and right 0; pan 0 gives both the full volume.
			return volume * Math.min(1.0f, 1.0f - pan);
		}

		float right()
		{
			return volume * Math.min(1.0f, 1.0f + pan);
		}

		public void run()
		{
			streamEnded(this);
		}
	}
}
