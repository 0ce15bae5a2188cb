package com.dradavex.hydrastore;

import java.util.HashMap;

/**
 * Checks a purchase with the game's server. validate does network I/O, so HydraStore calls it off
 * the UI thread.
 */
public interface IStoreVerifier
{
	HydraStore.ResponseCode validate(HashMap<String, String> parameters);

	String getPayload();
}
