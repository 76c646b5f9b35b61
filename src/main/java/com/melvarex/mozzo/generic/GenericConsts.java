/*
 * Holds the reader's settings as public static fields that are not final: server prefixes, payment
 * switches, interface texts, colours, bitmap filtering flags, size ratios and resource ids.
 * Nothing here computes anything. Other classes read the fields when they draw or lay out, as
 * InfoPopup, LibraryHeader and MelvarexProgressBar do, and a launcher can assign new values before
 * the screens are built. Those readers read in onDraw, so a later change shows from their next
 * draw on.
 */
package com.melvarex.mozzo.generic;

/**
 * Only static fields are declared, so every reader shares one copy of each setting.
 */
public class GenericConsts {
	// -- Application and servers. The base URLs are prefixes ending in "/": the store API, the
	// issues (covers and .mz) and the interactivities archives.
	public static String APP_ID = "mozzoreader";
	public static String FCCONTENTSTORE = "http://store.example.com/mozzo/";
	public static String DOMAIN = "http://content.example.com/mozzo/contents/";
	/**
	 * This prefix matters only for issues that reach MEDIABOXVER, since only they have an
	 * interactivities archive.
	 */
	public static String DOMAINIA = "http://content.example.com/mozzo/publics/";
	/**
	 * Issues whose MediaBoxVer is at least this value have an interactivities archive.
	 */
	public static int MEDIABOXVER = 1;

	// -- Payments
	public static boolean ACTIVATE_GGL = true;
	/**
	 * Both payment switches start on, and either can be turned off at run time because none of
	 * these fields is final.
	 */
	public static boolean ACTIVATE_PAYPAL = true;
	public static String PAYPAL_APP_ID = "YOUR_PAYPAL_APP_ID";
	public static String PAYPAL_BIZ_ACCOUNT = "YOUR_PAYPAL_ACCOUNT";
	public static int PAYPAL_ENV = 0;

	// -- Texts
	public static String SPLASH_TEXT = "Loading your magazines...";
	/**
	 * The texts are plain strings rather than Android resources, so the system does not localise
	 * them; a launcher changes them by assigning the fields.
	 */
	public static String LIBRARY_HEADER_TITLE = "My library";
	public static String BUY_TEXT = "Buy";
	public static String DOWNLOAD_TEXT = "Download";
	public static String DOWNLOADING_TEXT = "Downloading...";
	public static String READ_TEXT = "Read";
	public static String CANCEL_TEXT = "Cancel";
	public static String CLOSE_TEXT = "Close";
	public static String OK_TEXT = "OK";
	public static String FREE_ISSUE = "Free issue";
	public static String PERIODICS = "Issues";
	public static String SPECIALS = "Specials";
	public static String SUPPL = "Supplements";
	public static String SUPPL_NUM = "Supplement";
	public static String DELETE_PANEL_TEXT = "Delete this issue?";
	/**
	 * The trailing space lets a title be appended straight after the word.
	 */
	public static String DOWNLOAD_PANEL_TEXT = "Downloading ";
	public static String STR_PAGE = "page";
	public static String DOWNLOAD_MEDIA_PANEL_TEXT = "Downloading the interactive content...";
	public static String LAUNCHING_ISSUE = "Opening the issue...";
	public static String INIT_PAY_LIB = "Loading the payment options...";
	public static String INIT_PAY = "Starting the payment...";
	public static String WHICH_PAY_PLATFORM = "Choose a payment method";
	public static String FIRST_PAGE = "Cover";
	public static String PAGES = "Pages";
	public static String STORE = "Store";

	// -- Colours. Pressed buttons are lighter than at rest; texts are white on dark fills.
	public static boolean BUTTON_SHADOW = true;
	/**
	 * Colours are Android ARGB ints with the alpha byte first, so a leading 0xFF means opaque.
	 */
	public static int BUTTON_COLOR_1 = 0xFF555555;
	public static int BUTTON_COLOR_2 = 0xFF2B2B2B;
	public static int BUTTON_PRESSED_COLOR_1 = 0xFF9E9E9E;
	public static int BUTTON_PRESSED_COLOR_2 = 0xFF757575;
	/**
	 * Shadow gradients run from a partly transparent black to a fully transparent one.
	 */
	public static int BUTTON_SHADOW_COLOR_1 = 0x88000000;
	public static int BUTTON_SHADOW_COLOR_2 = 0x00000000;
	public static int BUTTON_TEXT_COLOR = 0xFFFFFFFF;
	public static boolean DOWNLOAD_BUTTON_SHADOW = true;
	public static int DOWNLOAD_BUTTON_COLOR1 = 0xFF1E88E5;
	public static int DOWNLOAD_BUTTON_COLOR2 = 0xFF0D47A1;
	public static int DOWNLOAD_BUTTON_PRESS_COLOR1 = 0xFF90CAF9;
	public static int DOWNLOAD_BUTTON_PRESS_COLOR2 = 0xFF42A5F5;
	public static int DOWNLOAD_BUTTON_SHADOW_COLOR1 = 0x88000000;
	public static int DOWNLOAD_BUTTON_SHADOW_COLOR2 = 0x00000000;
	public static int DOWNLOAD_BUTTON_TEXT_COLOR = 0xFFFFFFFF;
	/**
	 * InfoPopup fills its panel with a top-to-bottom gradient from DOWNLOAD_PANEL_COLOR_1 to
	 * DOWNLOAD_PANEL_COLOR_2 and writes its lines in DOWNLOAD_TEXT_COLOR.
	 */
	public static int DOWNLOAD_PANEL_COLOR_1 = 0xFF4A4A4A;
	public static int DOWNLOAD_PANEL_COLOR_2 = 0xFF1E1E1E;
	public static int DOWNLOAD_TEXT_COLOR = 0xFFFFFFFF;
	public static boolean DRAW_DOWNLOAD_ON_COVER = true;
	/**
	 * MelvarexProgressBar draws its track in DOWNLOAD_BACK_COLOR, the filled part in
	 * DOWNLOAD_MAIN_COLOR, the upper highlight in DOWNLOAD_SECOND_COLOR and the outline in
	 * DOWNLOAD_BORDER_COLOR.
	 */
	public static int DOWNLOAD_BACK_COLOR = 0xFF333333;
	public static int DOWNLOAD_MAIN_COLOR = 0xFF2E7D32;
	public static int DOWNLOAD_SECOND_COLOR = 0xFF81C784;
	public static int DOWNLOAD_BORDER_COLOR = 0xFFFFFFFF;
	/**
	 * InfoPopup also reads this flag and SHADOW_OVER_SCREEN_COLOR to shade the screen under its
	 * panel, so the shade is not limited to downloads.
	 */
	public static boolean SHADOW_OVER_SCREEN_WHEN_DOWNLOAD = true;
	public static int SHADOW_OVER_SCREEN_COLOR = 0xAA000000;
	public static int LIBRARY_HEADER_TITLE_COLOR = 0xFFFFFFFF;

	// -- Bitmap filtering; the library and the store turn theirs off while moving.
	public static boolean FILTER_BITMAP_LIBRARY = true;
	/**
	 * Each _DEFAULT field starts with the same value as its twin.
	 */
	public static boolean FILTER_BITMAP_LIBRARY_DEFAULT = true;
	public static boolean FILTER_BITMAP_STORE = true;
	public static boolean FILTER_BITMAP_STORE_DEFAULT = true;

	// -- Sizes. A FORCE_* value other than -1 replaces the ratio and its bounds.
	public static float PAGE_W_OVER_H = 2f / 3f;
	public static float BUTTON_HEIGHT_RATIO = 0.85f;
	/**
	 * For example, setting FORCE_HEADER_HEIGHT to 48 makes the header 48 whatever
	 * RATIO_HEADER_HEIGHT, MIN_HEADER_HEIGHT and MAX_HEADER_HEIGHT say.
	 */
	public static int FORCE_HEADER_HEIGHT = -1;
	public static float RATIO_HEADER_HEIGHT = 0.08f;
	/**
	 * The bounds hold the ratio's result between 32 and 80, so a result of 100 becomes 80 and one
	 * of 20 becomes 32.
	 */
	public static int MIN_HEADER_HEIGHT = 32;
	public static int MAX_HEADER_HEIGHT = 80;
	public static int FORCE_MENU_HEIGHT = -1;
	public static float RATIO_MENU_HEIGHT = 0.2f;
	public static int MIN_MENU_HEIGHT = 60;
	public static int MAX_MENU_HEIGHT = 140;
	public static int MENU_LANGUETTE_HEIGHT = 32;
	public static int MENU_LANGUETTE_WIDTH = 96;
	public static int LANDSCAPE_FORCE_LIBRARY_WIDTH = -1;
	public static float LANDSCAPE_RATIO_LIBRARY_WIDTH = 0.3f;
	public static int LANDSCAPE_MIN_LIBRARY_WIDTH = 160;
	public static int LANDSCAPE_MAX_LIBRARY_WIDTH = 400;
	public static float LANDSCAPE_RATIO_LIBRARY_INTERPAGE_H = 0.06f;
	public static int LANDSCAPE_LIBRARY_MIN_INTERPAGE = 8;
	public static int PORTRAIT_FORCE_LIBRARY_HEIGHT = -1;
	public static float PORTRAIT_RATIO_LIBRARY_HEIGHT = 0.3f;
	public static int PORTRAIT_MIN_LIBRARY_HEIGHT = 140;
	public static int PORTRAIT_MAX_LIBRARY_HEIGHT = 320;
	public static float PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT = 0.75f;
	public static float PORTRAIT_RATIO_LIBRARY_PAGE_HEIGHT = 0.6f;
	public static int PORTRAIT_LIBRARY_MIN_INTERPAGE = 8;
	public static float STORE_RATIO_PAGE_HEIGHT = 0.5f;

	// -- Resource ids, set by the launcher's initRes()
	public static int RES_DRAW_BACKGROUND = -1;
	public static int RES_DRAW_LOGO = -1;
	public static int RES_DRAW_MOZZO_SIG = -1;
	public static int RES_DRAW_ARROW = -1;
	public static int RES_DRAW_COVER_BUTTON = -1;
	public static int RES_DRAW_COVER_BUTTON_ALT = -1;
	public static int RES_DRAW_HOME_BUTTON = -1;
	public static int RES_DRAW_HOME_BUTTON_ALT = -1;
	public static int RES_DRAW_PAGES_BUTTON = -1;
	public static int RES_DRAW_PAGES_BUTTON_ALT = -1;
	public static int RES_DRAW_PRICE = -1;
	public static int RES_DRAW_SUPPL_PLUS = -1;
	public static int RES_DRAW_INFO = -1;
	public static int RES_DRAW_SHADOW = -1;
	public static int RES_DRAW_SHADOW_BACKGROUND = -1;
	public static int RES_DRAW_LIBRARY_LANDSCAPE_BACK = -1;
	public static int RES_DRAW_LIBRARY_PORTRAIT_BACK = -1;
	public static int RES_DRAW_LANGUETTE = -1;
	public static int RES_DRAW_POUBELLE = -1;
	/**
	 * Frames RES_DRAW_RIPPLE_1 + 17 to RES_DRAW_RIPPLE_1 + 69 of the loading ripple are consecutive
	 * ids.
	 */
	public static int RES_DRAW_RIPPLE_1 = -1;
	public static int RES_LAYOUT_PAYMENT = -1;
	/**
	 * Error and prompt messages come through these string ids, unlike the plain text fields above.
	 */
	public static int RES_STRING_OK = -1;
	public static int RES_STRING_ERROR_403 = -1;
	public static int RES_STRING_ERROR_404 = -1;
	public static int RES_STRING_ERROR_CHECKING_PAYMENT = -1;
	public static int RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE = -1;
	public static int RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT = -1;
	public static int RES_STRING_ERROR_GETTING_MZ = -1;
	public static int RES_STRING_ERROR_INIT_MAG = -1;
	public static int RES_STRING_ERROR_LOADING_IAS = -1;
	public static int RES_STRING_ERROR_LOADING_MZ = -1;
	public static int RES_STRING_ERROR_NO_NETWORK = -1;
	public static int RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED = -1;
	public static int RES_STRING_ERROR_SERVER_BAD_DATA = -1;
	public static int RES_STRING_ERROR_SETTING_VIDEO = -1;
	public static int RES_STRING_NOT_ENOUGH_SPACE_MZ = -1;
	public static int RES_STRING_RESOLUTION_WARNING = -1;
	public static int RES_STRING_WAIT_PAYMENT = -1;
}
