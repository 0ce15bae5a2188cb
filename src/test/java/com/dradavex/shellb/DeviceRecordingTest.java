/*
 * Checks MyLib's device-facing calls against Robolectric's simulated device: system and store
 * queries, secure storage, web and mail links, and microphone clips saved as WAV files. It also
 * covers screen recording with its preview and share steps, and the instant-app cookie. Before
 * each test an activity is started and one GL frame is drawn. Audio tests feed the recorder
 * through ShadowAudioRecord sources and wait in real time while reads go on concurrently. Screen
 * tests answer the capture, preview and share activities with receiveResult to move the flow on.
 */
package com.dradavex.shellb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.dradavex.AppHost;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;
import com.google.android.gms.instantapps.InstantApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 11-14: device queries, audio clip to WAV, screen recording and share, cookie and helpers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRecordingTest
{
	private MyActivity activity;
	private MyLib lib;

	/**
	 * Every test gets a started activity with one 800x480 frame drawn before MyLib is used.
	 */
	@Before
	public void start() throws Exception
	{
		activity = AppHost.start().get();
		AppHost.playGL(activity, 800, 480, 1);
		lib = MyLib.getInstance();
	}

	@Test
	public void deviceQueriesAnswerFromTheDevice() throws Exception
	{
		assertEquals(activity.getFilesDir().getAbsolutePath(), lib.GetFilePath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), lib.GetCachePath());
		assertEquals(activity.getPackageCodePath(), lib.getApkPath());
		// The language is checked as a three-letter code of the default locale.
		assertEquals(0, lib.getScreenOrientation());
		assertTrue(lib.getScreenDPI() > 0 && lib.getDeviceSize() > 0);
		assertEquals("eng", lib.GetCurrentLocaleLang());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), lib.getYear());
		// A UUID string is 36 characters, 32 hex digits and four hyphens; the repeated call
		// returns the same value.
		assertEquals(36, lib.getUUID().length());
		assertEquals(lib.getUUID(), lib.getUUID());
		assertEquals("com.dradavex.singingmonsters.full", lib.getPackage());
		assertEquals("1.0", lib.getVersion());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		assertTrue(lib.hasMicrophone());
		assertTrue(lib.checkInternetConnection());
		System.setProperty("http.proxyHost", "proxy.lan");
		System.setProperty("http.proxyPort", "3128");
		// The proxy address joins the host and port properties with a colon. Once the host is
		// cleared the result is empty, even though the port property is still set.
		assertEquals("proxy.lan:3128", lib.getProxyAddress());
		System.clearProperty("http.proxyHost");
		assertEquals("", lib.getProxyAddress());
		// The registered stats give 1000 blocks, 600 free and 500 available. The expected 500 ×
		// 4096 = 2,048,000 bytes shows that the available count, not the free one, is multiplied
		// by a 4096-byte block.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 600, 500);
		assertEquals(500L * 4096, lib.getAvailableDiskSpace());
		// An unknown property name yields the empty string, not null.
		assertEquals("google", lib.getApplicationProperty("store"));
		assertEquals("", lib.getApplicationProperty("no.such.key"));
		// md5 returns lowercase hex, and the expected value is the standard MD5 digest of abc.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MyLib.md5("abc"));
		assertEquals(36, lib.getCachedGoogleAdvertisingId().length());

		Hashtable<String, String> table = new Hashtable<>();
		table.put("token", "t1");
		lib.writeSecureStorage("vault", table);
		Hashtable<String, String> read = new Hashtable<>();
		read.put("stale", "x");
		// The stale entry is gone after the read, so readSecureStorage replaces the table's
		// contents instead of merging into them.
		lib.readSecureStorage("vault", read);
		assertEquals(table, read);

		ShadowActivity shadow = shadowOf(activity);
		// A mailto link is started as a wrapped ACTION_SEND. The address goes to EXTRA_EMAIL, and
		// the subject and body are URL-decoded, with %20 and + both becoming spaces.
		lib.launchWebPage("mailto:help@studio.example?subject=Lost%20monster&body=Hi+there");
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@studio.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Lost monster", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_TEXT));
		lib.launchWebPage("https://studio.example/help");
		Intent web = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://studio.example/help"), web.getData());

		assertTrue(lib.showKeyboard(true));
		assertTrue(shadowOf((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void audioClipIsWrittenAsWav() throws Exception
	{
		// the microphone: 10 ms of a steady tone per read
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(10); } catch (InterruptedException e) { }
				Arrays.fill(data, offset, offset + size, (byte)7);
				return size;
			}
		});
		// With each read taking 10 ms, the 200 ms between start and end allows roughly twenty
		// reads, so the data chunk is not empty.
		lib.prepareAudioRecording("clip", 8000, false);
		Thread.sleep(100);
		lib.startAudioRecording(0.0f);
		Thread.sleep(200);
		lib.endAudioRecording(false);

		byte[] wav = Files.readAllBytes(new File(activity.getFilesDir(), "clip.wav").toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// The checks follow the 44-byte WAV header: the RIFF size at 4 is the length less 8, the
		// fmt chunk follows at 8, the sample rate is at 24, and the data size at 40 is the length
		// less 44. The final byte of 7 shows the data came from the microphone source.
		assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
		assertEquals(8000, header.getInt(24));
		assertEquals(wav.length - 44, header.getInt(40));
		assertTrue(wav.length > 44);
		assertEquals(7, wav[wav.length - 1]);

		lib.prepareAudioRecording("dropped", 8000, false);
		lib.startAudioRecording(0.0f);
		Thread.sleep(50);
		// Ending with true discards the clip and leaves no WAV file behind.
		lib.endAudioRecording(true);
		assertFalse(new File(activity.getFilesDir(), "dropped.wav").exists());
	}

	@Test
	public void stereoClipSkipsTheAskedOffset() throws Exception
	{
		// the microphone: silent until the clip starts, then 16-bit samples numbered 0, 1, 2...
		AtomicBoolean on = new AtomicBoolean();
		AtomicInteger samples = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Until on is set, every read returns 0 bytes, so sample numbering begins with the
				// first read after startAudioRecording.
				if (!on.get()) { try { Thread.sleep(1); } catch (InterruptedException e) { } return 0; }
				ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
				while (out.remaining() >= 2) out.putShort((short)samples.getAndIncrement());
				return size - out.remaining();
			}
		});
		lib.prepareAudioRecording("stereo", 16000, true);
		lib.startAudioRecording(0.5f);
		// The test then waits until 20000 samples exist, past the 16000 to be skipped, so the data
		// chunk starts with a real sample.
		on.set(true);
		while (samples.get() < 20000) Thread.sleep(10);
		lib.endAudioRecording(false);

		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(activity.getFilesDir(), "stereo.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 22 of the header holds the channel count, and offset 44 is the first sample after
		// the 44-byte header.
		assertEquals(2, wav.getShort(22));
		assertEquals(16000, wav.getShort(44));	// 0.5 s of 16000 Hz on two channels: 16000 samples skipped
	}

	@Test
	public void fullClipStopsFromTheGameThread() throws Exception
	{
		// a fast microphone fills the 30 s buffer, then the reader waits for the stop
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) { return size; }
		});
		lib.prepareAudioRecording("full", 8000, false);
		lib.startAudioRecording(0.0f);
		Thread.sleep(3000);
		// endAudioRecording runs on a separate thread; the 5 s join and the isAlive check fail the
		// test if the stop stays blocked behind the waiting reader.
		Thread game = new Thread(() -> lib.endAudioRecording(false));
		game.start();
		game.join(5000);
		assertFalse(game.isAlive());
		// 29 s of 16-bit mono at 8000 Hz is 8000 × 2 × 29 = 464,000 bytes, so a longer file shows
		// the buffer was filled to nearly its full length.
		assertTrue(new File(activity.getFilesDir(), "full.wav").length() > 8000 * 2 * 29);
	}

	@Test
	public void screenRecordingIsPreviewedThenShared() throws Exception
	{
		ShadowEnvironment.addExternalDir("sdcard");	// the device's shared storage
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(lib.screenRecordingEnabled());
		// The capture screen is started for a result with request code 271828, and
		// screenIsRecording is already true before it answers.
		lib.startScreenRecording();
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals(271828, capture.requestCode);
		assertTrue(lib.screenIsRecording());
		List<String> calls = new ArrayList<>();
		// A granted result starts the projection, which the proxy records as start.
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, grant(calls));
		assertEquals(Arrays.asList("start"), calls);

		// Ending stops the projection; after the main looper runs, a Save toast appears and the
		// preview is started for a result.
		lib.endScreenRecording();
		assertFalse(lib.screenIsRecording());
		assertEquals(Arrays.asList("start", "stop"), calls);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Save", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult preview = shadow.getNextStartedActivityForResult();
		assertEquals(314159, preview.requestCode);
		// The wrapped preview is a view intent on the saved video, an mp4 file inside a Monsters
		// folder.
		Intent view = preview.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		File video = new File(view.getData().getPath());
		assertTrue(video.exists());
		assertEquals("Monsters", video.getParentFile().getName());
		assertEquals("video/mp4", view.getType());

		// Leaving the preview, reported as RESULT_CANCELED, leads to the share step with request
		// code 602214, which sends the same file as EXTRA_STREAM; the video still exists after
		// sharing.
		shadow.receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
		assertEquals(602214, share.requestCode);
		Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
		shadow.receiveResult(share.intent, Activity.RESULT_OK, null);
		assertTrue(video.exists());
	}

	/** The system's capture screen grants the recording with its projection token, whose calls land in calls. */
	private Intent grant(List<String> calls)
	{
		// Every call on the fake projection is recorded by name and answered with true for boolean
		// results, 0 for int results and null otherwise, so void and object methods also return.
		IMediaProjection projection = (IMediaProjection)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.getReturnType() == boolean.class ? (Object)true : method.getReturnType() == int.class ? (Object)0 : null;
				});
		// queryLocalInterface hands back the proxy, so code turning this token into an
		// IMediaProjection gets the proxy directly.
		Binder token = new Binder() {
			public IInterface queryLocalInterface(String descriptor) { return projection; }
		};
		Intent grant = new Intent();
		grant.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder)token);
		return grant;
	}

	@Test
	public void refusedBackupRecordingLeavesNothingAndTheNextIsSaved() throws Exception
	{
		// the media volume cannot be made, so the recording goes to the app's own files
		File card = ShadowEnvironment.addExternalDir("card");
		// A plain file is created where the Android/media directory would go, so the directory
		// cannot be made, and the mount service is marked unavailable as well.
		File media = new File(card, "Android/media");
		media.getParentFile().mkdirs();
		media.createNewFile();
		ShadowServiceManager.setServiceAvailability("mount", false);
		ShadowActivity shadow = shadowOf(activity);
		lib.startScreenRecording();
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		// Exactly one file exists in the app's external Monsters folder before the capture is
		// answered.
		File[] made = new File(activity.getExternalFilesDir(null), "Monsters").listFiles();
		assertEquals(1, made.length);
		// the user refuses the capture
		shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertFalse(lib.screenIsRecording());
		// A refused capture stops the recording and deletes the file made for it.
		assertFalse(made[0].exists());

		// the volume is back: the next recording is saved and kept after sharing
		ShadowServiceManager.setServiceAvailability("mount", true);
		media.delete();
		lib.startScreenRecording();
		capture = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, grant(new ArrayList<>()));
		lib.endScreenRecording();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Save", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult preview = shadow.getNextStartedActivityForResult();
		File video = new File(((Intent)preview.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		shadow.receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(video.exists());
	}

	@Test
	public void instantAppCookieAndHelpers()
	{
		// the instant app left a cookie before this install
		InstantApps.getPackageManagerCompat(activity).setInstantAppCookie("bbbid=42".getBytes(StandardCharsets.UTF_8));
		// The cookie bytes come back as a UTF-8 string, and after clearing the result is the empty
		// string.
		assertEquals("bbbid=42", lib.getInstantAppCookie());
		lib.clearInstantAppCookie();
		assertEquals("", lib.getInstantAppCookie());

		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			// Under Turkish rules a default-locale upper-casing would turn i into a dotted capital
			// I, so getting ISLAND shows the conversion does not follow the default locale.
			assertEquals("ISLAND", new String(lib.getLocalizedUpper("island")));
		}
		finally
		{
			// Restoring the default in finally keeps the Turkish locale out of later tests, even
			// when the assertion fails.
			Locale.setDefault(locale);
		}
		assertFalse(lib.isAmazon() || lib.isSamsung() || lib.isAmazonStreamBox());
	}
}
