package com.melvarex.mozzo.generic;

/**
 * Receives the values of a SimpleInterpolator.
 */
public interface SimpleInterpolatorListener {
	public void valueInterpolated(float value);
}
