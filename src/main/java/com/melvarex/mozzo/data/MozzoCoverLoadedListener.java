package com.melvarex.mozzo.data;

/**
 * Callback informed when the cover of an issue has been downloaded.
 */
public interface MozzoCoverLoadedListener
{
	public void coverLoaded(MozzoIssue issue);
}
