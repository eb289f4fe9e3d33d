/*
 * An EditText that, when inflated from XML, reads a font name from its attributes and, if one is
 * set, has FontManager apply that typeface to itself.
 */
package com.garlador.aviddev.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garlador.aviddev.R;

public class CustomEditText extends EditText {

	public CustomEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray styledAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.TextView);
		// Index 1 of the TextView styleable array; null means the layout gave no value, so the
		// default typeface stays.
		final String fontName = styledAttrs.getString(1);

		if (fontName != null) {
			FontManager fontSingle = FontManager.getInstance(context);
			fontSingle.setTypeFace(this, fontName);
		}
	}
}
