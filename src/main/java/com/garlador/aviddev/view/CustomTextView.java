/*
 * Text view that reads a font name from its XML attributes and applies it through FontManager.
 */
package com.garlador.aviddev.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.util.view.FontManager;

public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.TextView);
		final String fontName = typeArray.getString(1);
		// Without the font attribute, the view keeps its default typeface.
		if (fontName != null) {
			FontManager.getInstance(context).setTypeFace(this, fontName);
		}

	}

}
