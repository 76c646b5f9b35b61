/*
 * Supplies the generic splash screen with MagLibrary as the activity it opens next. In initRes it
 * copies this app's drawable, layout and string resource ids into the static GenericConsts fields,
 * after MozzoMagActivity.initRes has run.
 */
package com.melvarex.mozzoreader;

import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.SplashScreen;

/**
 * The launcher: the splash screen, then the library.
 */
public class MozzoReaderSplash extends SplashScreen {

	@Override
	protected Class<?> getAppClass() {
		// The base splash screen starts this class once it is done.
		return MagLibrary.class;
	}

	@Override
	public void initRes() {
		// This runs first, so any field it also sets is overwritten by the assignments below.
		MozzoMagActivity.initRes();
		// These are global statics shared by every screen, and each keeps its value until it is
		// reassigned.
		GenericConsts.RES_DRAW_BACKGROUND = R.drawable.background;
		GenericConsts.RES_DRAW_LOGO = R.drawable.logo;
		GenericConsts.RES_DRAW_MOZZO_SIG = R.drawable.signature;
		GenericConsts.RES_DRAW_ARROW = R.drawable.arrow;
		GenericConsts.RES_DRAW_COVER_BUTTON = R.drawable.cover_button;
		GenericConsts.RES_DRAW_COVER_BUTTON_ALT = R.drawable.cover_button_alt;
		GenericConsts.RES_DRAW_HOME_BUTTON = R.drawable.home_button;
		GenericConsts.RES_DRAW_HOME_BUTTON_ALT = R.drawable.home_button_alt;
		GenericConsts.RES_DRAW_PAGES_BUTTON = R.drawable.pages_button;
		GenericConsts.RES_DRAW_PAGES_BUTTON_ALT = R.drawable.pages_button_alt;
		GenericConsts.RES_DRAW_PRICE = R.drawable.price;
		GenericConsts.RES_DRAW_SUPPL_PLUS = R.drawable.suppl_plus;
		GenericConsts.RES_DRAW_INFO = R.drawable.info;
		GenericConsts.RES_DRAW_SHADOW = R.drawable.shadow;
		GenericConsts.RES_DRAW_SHADOW_BACKGROUND = R.drawable.shadow_background;
		GenericConsts.RES_DRAW_LIBRARY_LANDSCAPE_BACK = R.drawable.library_landscape_back;
		GenericConsts.RES_DRAW_LIBRARY_PORTRAIT_BACK = R.drawable.library_portrait_back;
		GenericConsts.RES_DRAW_LANGUETTE = R.drawable.languette;
		GenericConsts.RES_DRAW_POUBELLE = R.drawable.poubelle;
		// The ripple frames are ripple_18 to ripple_70, read as RES_DRAW_RIPPLE_1 + 17 to + 69.
		GenericConsts.RES_DRAW_RIPPLE_1 = R.drawable.ripple_18 - 17;
		// Layout and string ids map one to one to their fields.
		GenericConsts.RES_LAYOUT_PAYMENT = R.layout.payment;
		GenericConsts.RES_STRING_ERROR_403 = R.string.error_403;
		GenericConsts.RES_STRING_ERROR_404 = R.string.error_404;
		GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT = R.string.error_checking_payment;
		GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE = R.string.error_getting_download_service;
		GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT = R.string.error_getting_google_checkout;
		GenericConsts.RES_STRING_ERROR_GETTING_MZ = R.string.error_getting_mz;
		GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED = R.string.error_payment_not_confirmed;
		GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ = R.string.not_enough_space_mz;
		GenericConsts.RES_STRING_RESOLUTION_WARNING = R.string.resolution_warning;
		GenericConsts.RES_STRING_WAIT_PAYMENT = R.string.wait_payment;
	}
}
