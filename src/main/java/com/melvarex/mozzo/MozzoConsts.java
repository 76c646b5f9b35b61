/*
 * Collects shared settings: fixed codes 1010 to 1021 for dialogs and errors, and non-final statics
 * for resource IDs, feature flags and the storage subdirectory, which other code can reassign at
 * run time.
 */
package com.melvarex.mozzo;

public class MozzoConsts {
	public static final int DIAG_NOT_ENOUGH_SPACE_MZ = 1010;
	public static final int DIAG_ERROR_DL_MZ = 1011;
	public static final int NO_LOGIN = 1012;
	public static final int NO_PWD = 1013;
	public static final int BAD_LOGIN = 1014;
	public static final int SERVER_DOWN = 1015;
	public static final int NO_CONNEXION = 1016;
	public static final int DIAG_VIDEO_ERROR = 1017;
	public static final int ERROR_INIT_MAG = 1018;
	public static final int DIAG_SERVER_BAD_DATA = 1019;
	public static final int ERROR_LOADING_IA = 1020;
	public static final int DIAG_ERROR_LOAD_MZ = 1021;

	public static String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";

	// -- ID of the Drawable Resource image to use to draw the "Close book" button
	public static int RES_DRAW_CLOSE = -1;
	/**
	 * These resource IDs and the ones below hold -1 until assigned.
	 */
	public static int RES_DRAW_BACKGROUND = -1;

	public static boolean FILTER_BITMAP = true;
	public static boolean FILTER_BITMAP_DEFAULT = true;

	/**
	 * MozzoFileProxy appends this to the external storage path as is, so it needs its leading
	 * slash.
	 */
	public static String MOZZO_DIR = "/Mozzo";

	public static int RES_LAYOUT_MOZZOREADER = -1;
	public static int RES_ID_PAGE_BUTTON = -1;
	public static int RES_ID_READER_CONTROLLER = -1;
	public static int RES_ID_PAGE_BAR = -1;
	public static int RES_ID_CURRENT_PAGE_LABEL = -1;
	public static int RES_ID_PAGE_NAV_BAR = -1;

	public static boolean POWERPOINT_MODE = false;

	public static boolean ENABLE_FLURRY = true;
}
