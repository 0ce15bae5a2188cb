/*
 * Fans out lifecycle, consent, child-directed and user id events to registered listeners through
 * one shared instance. The broadcaster is itself a BBBEventListener, so a caller can drive every
 * registered listener through the same interface it would use for a single one. Listeners are
 * keyed by their getClassName value, so at most one listener per class name is held. Each dispatch
 * method logs the event, then calls the same method on every listener. Only NullPointerException
 * is caught per listener, so a listener failing that way does not stop the rest.
 */
package com.dradavex.ads;

import android.util.Log;

import com.dradavex.newsflash.NewsFlash;

import java.util.HashMap;

public class BBBEventBroadcaster extends BBBEventListener
{
    @Override
    public String getClassName()
    {
        return  BBBEventBroadcaster.class.getSimpleName();
    }

    /**
     * Created on the first getInstance call. The private constructor leaves getInstance as the
     * only way to obtain it.
     */
    private static BBBEventBroadcaster _instance = null;

    /**
     * Keyed by getClassName. HashMap gives no iteration order, so listeners are notified in no
     * defined order. Adding or removing a listener from inside a dispatch callback makes the
     * running iteration throw ConcurrentModificationException.
     */
    public HashMap<String, BBBEventListener> listeners = new HashMap<String, BBBEventListener>();

    private BBBEventBroadcaster() { }

    public static BBBEventBroadcaster getInstance()
    {
        if(_instance == null)
        {
            _instance = new BBBEventBroadcaster();
        }

        return _instance;
    }

    public void clearEventListeners()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "clearEventListeners");
        // After this, dispatches reach no listener until new ones are added.
        listeners.clear();
    }

    public void addEventListener(BBBEventListener eventListener)
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "addEventListener: " + eventListener.getClassName());

        // A second listener with the same class name is ignored and the first stays registered.
        // For example, adding two BBBIronSourceEventListener instances keeps only the first one.
        if (!listeners.containsKey(eventListener.getClassName()))
        {
            BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "addEventListener: added");
            listeners.put(eventListener.getClassName(), eventListener);
        }
        else
        {
            BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "addEventListener: failed");
        }
    }

    public void removeEventListener(BBBEventListener eventListener)
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "removeEventListener: " + eventListener.getClassName());

        // Removal goes by class name, so any instance with a matching name removes whichever
        // listener is stored under that name.
        if(listeners.containsKey(eventListener.getClassName()))
        {
            BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "removeEventListener: removed");
            listeners.remove(eventListener.getClassName());
        }
        else
        {
            BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "removeEventListener: failed");
        }
    }

    @Override
    public void onCreate()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "onCreate");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                // Only NullPointerException is caught. Any other exception from a listener leaves
                // this loop and skips the listeners not yet called, and the same holds in every
                // dispatch method below.
                listener.onCreate();
            }
            catch(NullPointerException e)
            {
                // The warning names the failing listener by getClassName, the same value used as
                // its map key.
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onCreate for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void onStart()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "onStart");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.onStart();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onStart for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void onResume()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "onResume");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.onResume();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onResume for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void onPause()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "onPause");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.onPause();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onPause for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void onStop()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "onStop");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.onStop();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onStop for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "onDestroy");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.onDestroy();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onDestory for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void grantDataConsent()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "grantDataConsent");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                // Each listener decides what consent means for it. BBBIronSourceEventListener, for
                // one, may initialize its SDK here.
                listener.grantDataConsent();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling onGrantDataConsent for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void revokeDataConsent()
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "revokeDataConsent");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.revokeDataConsent();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling revokeDataConsent for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void setChildDirected()
    {
        // Unlike the other events, this one is logged at warning level.
        BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "setChildDirected");

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                listener.setChildDirected();
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling setChildDirected for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }

    @Override
    public void setUserId(String userId)
    {
        BBBLogger.log(Log.INFO, "BBBEventBroadcaster", "setUserId: " + userId);

        for(BBBEventListener listener : listeners.values())
        {
            try
            {
                // The userId is passed as given, null included, to every listener. For example,
                // BBBIronSourceEventListener hands it straight to IronSource.setUserId.
                listener.setUserId(userId);
            }
            catch(NullPointerException e)
            {
                BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBEventBroadcaster", "failed calling setUserId for: " + listener.getClassName() + " for reason: " + e.toString());
            }
        }
    }
}
