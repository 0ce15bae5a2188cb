package com.dradavex.hydra.controllers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Gamepad profiles. A profile translates the key and axis names a device reports
 * ("KEYCODE_BUTTON_A", "AXIS_Z") into the Android codes the game reads. Joystick devices get the
 * standard profile, which keeps each name's own code; any other device keeps an empty profile and
 * its input goes on to Android.
 */
public class HydraControllerProfiles {

	public static void setContext(Context context) {
		// The standard profile is built in code, so no context is needed to load it.
	}

	public static Profile getProfile(String deviceName) {
		Profile profile = new Profile(deviceName);
		profile.mStandard = true;
		return profile;
	}

	public static class Profile {
		private boolean mStandard = false;

		/** An empty profile; profiles are not told apart by device name yet. */
		public Profile(String deviceName) {
		}

		public boolean isEmpty() {
			return !mStandard;
		}

		/**
		 * Android code for a key or axis name; KEYCODE_UNKNOWN for an unknown key, -1 for an
		 * unknown axis or any name of an empty profile.
		 */
		public int convertValue(String name) {
			if (!mStandard || name == null)
				return -1;
			if (name.startsWith("AXIS_"))
				return MotionEvent.axisFromString(name);
			return KeyEvent.keyCodeFromString(name);
		}
	}
}
