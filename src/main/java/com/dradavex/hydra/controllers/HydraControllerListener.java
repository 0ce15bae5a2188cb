/*
 * Bridges Android gamepad input to native code. init creates one shared instance, and the static
 * wrappers forward lifecycle calls and the activity's key and generic motion events to it, doing
 * nothing before init. Each event is routed to a cached per-device InputDeviceState, which maps
 * codes and axis names through a HydraControllerProfiles profile and calls the native keyDown,
 * keyUp or axisValue. Events from devices whose state is not a gamepad are not forwarded.
 * refreshGamePadConnectedState runs on resume, and lazily on input while the state is still -1;
 * when the state changes it sends the controller type and name to native code through the game's
 * event queue.
 */
package com.dradavex.hydra.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraGame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HydraControllerListener {

	/**
	 * Replaced by each init call and read by every static wrapper.
	 */
	private static HydraControllerListener mInstance_;
	private Context mContext;		
	private Activity mActivity;
	public static HydraControllerListener getInstance() { return mInstance_; }
	/**
	 * Keyed by device id; entries are created on first lookup and removed once the device is gone.
	 */
	private SparseArray<InputDeviceState> mInputDeviceStates;


    /**
     * -1 while no gamepad is found, 2 once one is; refreshGamePadConnectedState reports only
     * changes between these.
     */
    private int gamePadConnectedState = -1;
	
    /**
     * Implemented in native code; called directly by the device states and through queueEvent for
     * the type and name.
     */
    public native void axisValue(float lx, float ly, float rx, float ry, float lt, float rt);
    public native void keyDown(int keyCode);
	public native void keyUp(int keyCode);
	public native void controllerName(String controllerName);
	public native void controllerType(int controllerTypeCode);
	

	
	
	public HydraControllerListener(Activity activity) 
	{
		mContext = activity.getApplicationContext();
		mActivity = activity;
		mInputDeviceStates = new SparseArray<InputDeviceState>();
		// The profile store gets the context before any device state can look up a profile.
		HydraControllerProfiles.setContext(mContext);
	}
	
	
	/**
	 * A second init replaces the instance and only logs; the earlier device cache and connection
	 * state are discarded.
	 */
	public static void init(Activity activity) {
		if(mInstance_ != null)
        {
            Log.d("HydraControllerListener", "mInstance_ not null");
        }
		
		mInstance_ = new HydraControllerListener(activity);
	}
	
	public static void onDestroy()
    {
        if(getInstance() != null)
        	getInstance().onDestroy_();
    }
    public void onDestroy_()
    {        
    }

    public static void onResume()
    {
        if(getInstance() != null)
        	getInstance().onResume_();
    }
    public void onResume_()
    {
    	refreshGamePadConnectedState();
    }

    public static void onPause()
    {
        if(getInstance() != null)
        	getInstance().onPause_();
    }
    public void onPause_()
    {
    }

    public static boolean dispatchKeyEvent(KeyEvent event)
    {
        if(getInstance() != null)
        	return getInstance().dispatchKeyEvent_(event);
        
        return false;
    }
    
    /**
     * Returns true, meaning consumed, only for down or up events from a device whose state is a
     * gamepad; any other action, or any other device, returns false.
     */
    public boolean dispatchKeyEvent_(KeyEvent event) {
    	
    	InputDeviceState state = getInputDeviceState(event.getDeviceId());
        if (state != null && state.isGamePad) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    state.onKeyDown(event.getKeyCode());
                    return true;
                case KeyEvent.ACTION_UP:
                    state.onKeyUp(event.getKeyCode());
                    return true;
            }
        }
        return false;
    }

    public static void dispatchGenericMotionEvent(MotionEvent event)
    {
        if(getInstance() != null)
        	getInstance().dispatchGenericMotionEvent_(event);
    }

    
    public void dispatchGenericMotionEvent_(MotionEvent event) {
        
        // Check that the event came from a joystick since a generic motion event could be almost anything.
        if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) && event.getAction() == MotionEvent.ACTION_MOVE) {
        	
            InputDeviceState state = getInputDeviceState(event.getDeviceId());
            
            if (state != null && state.isGamePad) {
            	state.onJoystickMotion(event);
            }
        }
    }
    
    /**
     * Stops at the first gamepad among current devices, so with two pads the one with the lower
     * index in the id list is reported. Example: unplugging the only pad moves the state from 2 to
     * -1 and sends type -1 with an empty name.
     */
    public void refreshGamePadConnectedState(){
    	
    	int oldGamePadConnectedState = gamePadConnectedState;
    	gamePadConnectedState = -1;
    	String foundDeviceName = "";
    	int[] devices = InputDevice.getDeviceIds();

    	for ( int i = 0; i < devices.length; i++ ){
    		final InputDeviceState state = getInputDeviceState(devices[i]);
    		if (state != null && state.isGamePad) {
    			gamePadConnectedState = 2;
        		foundDeviceName = state.getDeviceName();
        		break;
        	}
    	}
    	
    	
    	if ( gamePadConnectedState != oldGamePadConnectedState ) {
    		Log.i("HydraControllerListener", "Set Controller State: " + gamePadConnectedState);
    		Log.i("HydraControllerListener", "Set Controller Name: " + foundDeviceName);
    		// Copied into finals so the queued runnable sees this scan's values rather than later
    		// field changes.
    		final int connectedState = gamePadConnectedState;
    		final String deviceName = foundDeviceName;
            HydraGame.GetInstance().queueEvent(new Runnable() {  public void run() { 
            	HydraControllerListener.this.controllerType(connectedState);
            	HydraControllerListener.this.controllerName(deviceName);
            	} });
    	}
    	
    }

    
    /**
     * Each lookup also checks that the device still exists; a vanished device loses its cached
     * entry, so a reconnected one gets a fresh state and profile lookup.
     */
    private InputDeviceState getInputDeviceState(int deviceId) {

		InputDeviceState state = mInputDeviceStates.get(deviceId);

		if (state == null) {
			final InputDevice device = InputDevice.getDevice(deviceId);
			if (device == null) {
				return null;
			}
			state = new InputDeviceState(device);
			mInputDeviceStates.put(deviceId, state);
		} else {
			final InputDevice device = InputDevice.getDevice(deviceId);
			if (device == null) {
				mInputDeviceStates.delete(deviceId);
				return null;
			}
		}
		
		return state;
		
    }
    
    /**
     * Dead zone: magnitudes below 0.1 become 0, so 0.05 gives 0 while -0.1 stays -0.1.
     */
    private float smoothJoyStickValue(final float val){
    	if ( val < 0.1f && val > -0.1f) return 0;
    	return val;
    }
    
    /**
     * Maps Android key codes to the key numbers passed to the native keyDown and keyUp; any
     * unlisted code, for example KEYCODE_BUTTON_L2, gives 0.
     */
    private int getBBBKeyCode(final int androidKeyCode){
    	
    	int keyCode = 0x0;
    	switch(androidKeyCode){
    		case KeyEvent.KEYCODE_DPAD_UP : 	keyCode = 2;
   					   							break;
    		case KeyEvent.KEYCODE_DPAD_DOWN : 	keyCode = 3;
		   										break;
    		case KeyEvent.KEYCODE_DPAD_LEFT : 	keyCode = 4;
		   										break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT :	keyCode = 5;
		   										break;
    		case KeyEvent.KEYCODE_BUTTON_A :	keyCode = 30;
													break;
    		case KeyEvent.KEYCODE_BUTTON_B :	keyCode = 31;
													break;
    		case KeyEvent.KEYCODE_BUTTON_X :	keyCode = 53;
													break;
    		case KeyEvent.KEYCODE_BUTTON_Y :	keyCode = 54;
													break;
    		case KeyEvent.KEYCODE_BACK:			keyCode = 70;
													break;
    		case KeyEvent.KEYCODE_BUTTON_L1 :	keyCode = 41;
													break;
    		case KeyEvent.KEYCODE_BUTTON_R1 :	keyCode = 47;
													break;
    		case KeyEvent.KEYCODE_BUTTON_START : 	keyCode = 6;
													break;
    		case KeyEvent.KEYCODE_BUTTON_SELECT :	keyCode = 7;
													break;
    		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE :	keyCode = 78;
														break;
    	}
    	return keyCode;
    }
	
	
	/**
     * State for a single input device.
     */
    private class InputDeviceState {
     /**
      * Chosen by device name; a blank profile makes the device a non-gamepad.
      */
     private final HydraControllerProfiles.Profile mProfile;
        private final String mDeviceName;
        /**
         * Axis ids of the joystick-class motion ranges, in the order getMotionRanges returns them.
         */
        private final int[] mAxes;
        public boolean isGamePad = false;

        public InputDeviceState(InputDevice device) {
            mDeviceName = device.getName();
            int numAxis;
            List<InputDevice.MotionRange> ranges;
            // If getMotionRanges is missing, the NoSuchMethodError path gives the device a blank
            // profile, no axes and no gamepad status.
            try {
                    numAxis = 0;
                    ranges = device.getMotionRanges();
	                for(InputDevice.MotionRange range : ranges)
	                    if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
	                        numAxis++;
                    
            } catch (NoSuchMethodError e){
            	Log.i("HydraControllerListener", "OLD ANDROID VERSION DETECTED");
            	// older Android versions just get a blank profile
            	isGamePad = false;
            	mProfile = new HydraControllerProfiles.Profile(getDeviceName());
    			mAxes = new int[0];
                return;
            }
	        // The ranges were counted first to size the array and are now filled in the same
	        // order.
	        mAxes = new int[numAxis];
	        int i = 0;
	        for(InputDevice.MotionRange range : ranges)
	            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
	                mAxes[i++] = range.getAxis();
	                    
            
            // Only devices whose sources include the joystick class get a profile lookup.
            if((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0){
            	Log.i("HydraControllerListener", "GamePad Found: " + mDeviceName);
            	
            	// attempt to load a profile
	    		mProfile = HydraControllerProfiles.getProfile(getDeviceName());
	        	
	        	// without a profile the device is not treated as a gamepad
	        	isGamePad = (mProfile.isEmpty()) ? false : true;

            } else {
    	        mProfile = new HydraControllerProfiles.Profile(getDeviceName());
    	        isGamePad = false;
            }
                        
            
        }
        
        public String getDeviceName() { return mDeviceName; }
        
        public void onKeyDown(int keyCode) {
        	
        	// While no gamepad has been found the state stays -1, so this scan repeats on every
        	// event until one is.
        	if (gamePadConnectedState == -1) {
        		refreshGamePadConnectedState();
        	}
        	
        	if (mProfile.isEmpty()) {
                Log.i("HydraControllerListener", mDeviceName + " - Key Down: " + KeyEvent.keyCodeToString(keyCode));
            } else {
            	// The key code is converted to its name, and the profile maps that name to the
            	// code to use. A mapped back key sends no key down.
            	final int key = mProfile.convertValue(KeyEvent.keyCodeToString(keyCode));
            	if ( KeyEvent.KEYCODE_BACK == key ){
            		Log.i("HydraControllerListener", mDeviceName + " - Ignore Key Down for " + KeyEvent.keyCodeToString(keyCode));
            	} else {
            		keyDown(getBBBKeyCode(key));
            	}
            }
        }
        
        public void onKeyUp(int keyCode) {
        	
        	if (gamePadConnectedState == -1) {
        		refreshGamePadConnectedState();
        	}
        	
        	if (mProfile.isEmpty()) {
                Log.i("HydraControllerListener", mDeviceName + " - Key Up: " + KeyEvent.keyCodeToString(keyCode));
            } else {
            	final int key = mProfile.convertValue(KeyEvent.keyCodeToString(keyCode));
            	// Unlike key down, a mapped back key still sends its key up.
            	if ( KeyEvent.KEYCODE_BACK == key ){
            		Log.i("HydraControllerListener", mDeviceName + " - Allow Key Up for " + KeyEvent.keyCodeToString(keyCode));
            	}
            	keyUp(getBBBKeyCode(key));
            }
        }
        
        /**
         * The axis value is read by reflection; any reflection failure prints a stack trace and
         * drops the event.
         */
        public void onJoystickMotion(Object event) {
        	
        	if (gamePadConnectedState == -1) {
        		refreshGamePadConnectedState();
        	}
        	
        	try {
				
        		Method getAxisValue = event.getClass().getMethod("getAxisValue", int.class);
        		
	        	if ( mProfile.isEmpty() ) {
	        		
	                StringBuilder message = new StringBuilder();
                    message.append(mDeviceName).append("\n");
                    for(int i = 0; i < mAxes.length; i++){
                        final int axis = mAxes[i];
                        final float value = (Float) getAxisValue.invoke(event, axis);
                        message.append("  ").append(MotionEvent.axisToString(axis)).append(": ").append(value).append("\n");
                    }
                    Log.i("HydraControllerListener", message.toString());
	        		
	        	} else {

                    float lx, ly, rx, ry, lt, rt;

                    // Axes the profile does not map to one of the six stay 0, and all six values
                    // go out in one call even when a single axis moved.
                    lx = ly = rx = ry = lt = rt = 0f;

                    for(int i = 0; i < mAxes.length; i++){

                        final int axis = mAxes[i];
                        // The profile maps the axis name to the MotionEvent axis it should count
                        // as; unmatched results fall through the switch and are ignored.
                        final int cookedAxis = mProfile.convertValue(MotionEvent.axisToString(axis));
                        switch (cookedAxis) {
                            case MotionEvent.AXIS_X:
                            	lx = smoothJoyStickValue((Float) getAxisValue.invoke(event, axis));
                                break;
                            case MotionEvent.AXIS_Y:
                            	ly = smoothJoyStickValue((Float) getAxisValue.invoke(event, axis));
                                break;
                            case MotionEvent.AXIS_Z:
                                rx = smoothJoyStickValue((Float) getAxisValue.invoke(event, axis));
                                break;
                            case MotionEvent.AXIS_RZ:
                                ry = smoothJoyStickValue((Float) getAxisValue.invoke(event, axis));
                                break;
                            case MotionEvent.AXIS_LTRIGGER:
                                lt = smoothJoyStickValue((Float) getAxisValue.invoke(event, axis));
                                break;
                            case MotionEvent.AXIS_RTRIGGER:
                            	rt = smoothJoyStickValue((Float) getAxisValue.invoke(event, axis));
                                break;
                        }
                    }
                    axisValue(lx, ly, rx, ry, lt, rt);
                                
	        	}
 			} catch (IllegalAccessException e) {
 				e.printStackTrace();
 			} catch (InvocationTargetException e) {
 				e.printStackTrace();
 			} catch (NoSuchMethodException e) {
 				e.printStackTrace();
 			}
        }	
    }
	
	
}
