package com.melvarex.mozzo.IAC;

import com.melvarex.mozzo.data.MozzoMzFile;

/**
 * Class to store a pictogram currently active
 * 
 */
public class MozzoIAC_Pictogram {
	/**
	 * Fields are stored exactly as passed, with no checks on range or sign. All fields are public
	 * and may be changed afterwards.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	public float angle;

	public MozzoMzFile mzFile;

	public String name;
	
	/**
	 * Stored as given. This class does not interpret it.
	 */
	public String effect;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            Name of this pictogram
	 * @param x
	 *            Relative x position in the direction of portrait mode
	 * @param y
	 *            Relative y position in the direction of portrait mode
	 * @param width
	 *            Relative width in the direction of portrait mode
	 * @param height
	 *            Relative height in the direction of portrait mode
	 * @param angle
	 *            Angle of this pictogram
	 */
	public MozzoIAC_Pictogram(MozzoMzFile mzFile, String name, int x, int y, int width,
			int height, float angle, String effect) {
		this.mzFile = mzFile;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.name = name;
		this.angle = angle;
		this.effect = effect;
	}
}
