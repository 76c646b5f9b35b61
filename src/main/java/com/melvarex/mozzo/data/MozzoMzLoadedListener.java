package com.melvarex.mozzo.data;

/**
 * Callback informed when the download of a mz file and its interactivities has ended.
 *
 */
public interface MozzoMzLoadedListener
{
    /**
     * Will be called when a mz file has been completly downloaded.
     * @param mzFile Mz file whose loading has come to an end.
     */
	public void onMzLoaded(MozzoMzFile mzFile);
}
