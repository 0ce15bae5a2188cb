/*
 * Drives the game library under Robolectric and checks which HydraGame engine calls come back when
 * music and sound effects end, when the text or password entry screen is answered, and when popups
 * are answered or closed. Each test starts the activity through AppHost with an 800x480 GL
 * surface, acts on MyLib, then reads the engine calls through after(). after() advances the UI
 * looper, runs the GL queue and keeps only HydraGame calls. Entry screens are picked up as the
 * activity's next started intent and built with that same intent, and their EditText is found by
 * walking the window's views.
 */
package com.dradavex.shellb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dradavex.AppHost;
import com.dradavex.hydra.HydraTextEntryActivity;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.singingmonsters.full.MyLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 8-10: sound and music ends, the text and password prompt, popups. */
@RunWith(RobolectricTestRunner.class)
public class SoundPromptTest
{
	private MyActivity activity;
	private MyLib lib;

	@Before
	public void start() throws Exception
	{
		activity = AppHost.start().get();
		AppHost.playGL(activity, 800, 480, 1);
		lib = MyLib.getInstance();
		// Drains the calls made during setup so that the first after() in a test returns only what
		// the test itself caused.
		AppHost.takeEngineLog();
	}

	/** Runs the UI thread for ms, then the GL thread's queue; gives HydraGame's engine calls meanwhile. */
	private List<String> after(long ms)
	{
		// The UI thread runs first so that whatever it posts to the GL queue is already waiting
		// when runQueued runs it.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		AppHost.runQueued(activity);
		List<String> calls = AppHost.takeEngineLog();
		// Drops every call not aimed at HydraGame, so the asserts compare only the game-facing
		// messages, in the order they were made.
		calls.removeIf(call -> !call.startsWith("HydraGame."));
		return calls;
	}

	@Test
	public void musicAndSoundTellTheEngineTheirEnd() throws Exception
	{
		// the device's decoders: a 2 s song and a 1 s effect
		String song = new File(activity.getFilesDir(), "song.ogg").getPath();
		String pop = new File(activity.getFilesDir(), "pop.ogg").getPath();
		// MediaInfo(2000, 0) gives the song a 2000 ms duration and no preparation delay, so its
		// end falls 2 s of played time after start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The effect's length reaches the library through the metadata retriever, as the string
		// "1000" in milliseconds.
		ShadowMediaMetadataRetriever.addMetadata(pop, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

		lib.playMusic(song, 0);
		assertTrue(lib.isMusicPlaying());
		int stream = lib.playSound(lib.loadSound(pop), 1.0f, false, 2.0f);
		// pitch 2 plays the 1 s effect in half a second
		assertEquals(Arrays.asList("HydraGame.sendMsgSoundFinished(soundID=" + stream + ")"), after(600));

		// a pause holds the song; the renderer's resume (on every surface change) goes on from there
		lib.pauseGame();
		// Three seconds pass while paused, which is more than the whole 2 s song, so an empty
		// result shows the song's clock stood still.
		assertEquals(Arrays.asList(), after(3000));
		lib.resumeGame();
		assertEquals(Arrays.asList(), after(1000));
		// The resumed song finishes after 1 s plus 1 s of play, which is its 2 s length, so the
		// end is reported in the second second and not the first.
		assertEquals(Arrays.asList("HydraGame.sendMsgMusicFinished()"), after(1000));
		assertFalse(lib.isMusicPlaying());
		// Resuming again after the song has ended does not start it over.
		lib.resumeGame();
		assertFalse(lib.isMusicPlaying());
	}

	/**
	 * Depth-first search in child order that returns the first EditText found, or null when the
	 * tree has none.
	 */
	private static EditText editText(View view)
	{
		if (view instanceof EditText)
			return (EditText)view;
		// The instanceof test in the loop condition stops the walk at leaf views without a
		// separate branch.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			EditText found = editText(((ViewGroup)view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private ActivityController<HydraTextEntryActivity> prompt()
	{
		// Takes the next started intent off the activity, checks that it targets the entry screen,
		// and builds that screen from the same intent so its extras reach it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HydraTextEntryActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HydraTextEntryActivity.class, intent).setup();
	}

	@Test
	public void keyboardEntryReportsTheTextOnce()
	{
		lib.showKeyboardEntry("Name", "Bob", true, 3, 8, true);
		ActivityController<HydraTextEntryActivity> prompt = prompt();
		EditText edit = editText(prompt.get().getWindow().getDecorView());
		assertEquals("Bob", edit.getText().toString());
		edit.setText("Zoë Monster!");	// the filters drop non-ASCII, and the length stops at 8
		assertEquals("", edit.getText().toString());
		edit.setText("Monster!");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(prompt.get().isFinishing());
		prompt.pause().stop().destroy();
		// One call after the full pause, stop and destroy shows that finishing and tearing down
		// the screen does not report the result a second time.
		assertEquals(Arrays.asList("HydraGame.sendMsgKeyboardEntryResult(text=Monster!, result=false)"), after(0));
	}

	@Test
	public void passwordPromptRefusesShortTextAndCancelsOnce()
	{
		// Three characters are refused here, so the error text passed in is shown in a dialog and
		// the screen stays open.
		lib.showPasswordEntry("Password", "", "Too short", true, 4, 8, false);
		ActivityController<HydraTextEntryActivity> prompt = prompt();
		EditText edit = editText(prompt.get().getWindow().getDecorView());
		edit.setText("abc");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The error dialog is shown through the main looper, so the looper must be idled before
		// the dialog can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Too short", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(prompt.get().isFinishing());

		prompt.get().onBackPressed();
		prompt.pause().stop().destroy();
		// Backing out reports an empty text with result=true, and only once, even though destroy
		// follows.
		assertEquals(Arrays.asList("HydraGame.sendMsgKeyboardEntryResult(text=, result=true)"), after(0));
	}

	@Test
	public void popupAnswerReachesTheEngine()
	{
		lib.showPopup("Leave the island?", true);
		// The popup is posted to the main looper, and idling it is what makes the dialog appear.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the island?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button comes back to the engine as result=false.
		assertEquals(Arrays.asList("HydraGame.sendMsgPopupTextResult(result=false)"), after(0));
	}

	@Test
	public void closingABlockingPopupDismissesItAndFreesTheCaller() throws Exception
	{
		// the engine's thread waits in showPopupBlocking until the popup is answered or closed
		Thread engine = new Thread(() -> lib.showPopupBlocking("Saving...", false, true));
		engine.start();
		AlertDialog dialog = null;
		// Polls for up to 200 rounds of 10 ms, about 2 s, idling the main looper each round so
		// that the dialog posted from the engine thread gets shown.
		for (int i = 0; i < 200 && dialog == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(dialog.isShowing());
		// Closing the popup from outside must dismiss the dialog and release the waiting thread,
		// which the join with a 2 s limit then checks.
		lib.onClosePopUps();
		engine.join(2000);
		assertFalse(engine.isAlive());
		assertFalse(dialog.isShowing());
		// A popup that is closed rather than answered sends the engine no result.
		assertEquals(Arrays.asList(), after(0));
	}
}
