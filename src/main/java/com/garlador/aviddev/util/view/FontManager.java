package com.garlador.aviddev.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.garlador.aviddev.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the fonts under assets/fonts once each and applies them to text views. A name may come
 * with or without the "fonts/" prefix and the extension.
 */
public class FontManager {

	private static FontManager instance;
	private final Context context;
	private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private FontManager(Context context) {
		// The instance lives in a static field for the whole process, so the application context
		// is kept rather than an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Only the first caller's context is ever used.
	 */
	public static synchronized FontManager getInstance(Context context) {
		if (instance == null) {
			instance = new FontManager(context);
		}
		return instance;
	}

	/**
	 * Keeps the default typeface when the font cannot be loaded.
	 */
	public void setTypeFace(TextView v, String fontName) {
		Typeface tf = getTypeface(fontName);
		if (tf != null) {
			v.setTypeface(tf);
		}
	}

	private synchronized Typeface getTypeface(String fontName) {
		// containsKey is used rather than a null check so that a name that failed once is cached
		// as null and not looked up again.
		if (typefaces.containsKey(fontName)) {
			return typefaces.get(fontName);
		}
		String path = fontName.startsWith("fonts/") ? fontName : "fonts/" + fontName;
		// A name with a dot is used as it is. Otherwise .otf is tried before .ttf, e.g. "Roboto"
		// gives fonts/Roboto.otf, then fonts/Roboto.ttf.
		String[] candidates = path.indexOf('.') > 0 ? new String[] { path }
				: new String[] { path + ".otf", path + ".ttf" };
		Typeface tf = null;
		for (String candidate : candidates) {
			try {
				// A missing asset throws here; the first name that loads ends the loop.
				tf = Typeface.createFromAsset(context.getAssets(), candidate);
				break;
			} catch (RuntimeException e) {
				// try the next name
			}
		}
		if (tf == null) {
			Logger.WARN("FontManager", "font not found: " + fontName, null);
		}
		// A null result is cached too, and the warning is logged once per name.
		typefaces.put(fontName, tf);
		return tf;
	}
}
