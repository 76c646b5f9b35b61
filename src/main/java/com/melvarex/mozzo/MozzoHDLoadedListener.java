package com.melvarex.mozzo;

/**
 * Callback informed, on the UI thread, when the HD tiles of a page have been loaded.
 */
public interface MozzoHDLoadedListener {
	public void hdLoaded();
}
