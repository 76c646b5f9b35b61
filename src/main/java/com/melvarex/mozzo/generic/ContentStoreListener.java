package com.melvarex.mozzo.generic;

/**
 * Informed when the content store has answered.
 */
public interface ContentStoreListener {
	public void contentStoreInitialized();
}
