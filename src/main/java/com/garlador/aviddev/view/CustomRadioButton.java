/*
 * Radio button that reads a font name from its XML attributes and applies it through FontManager.
 */
package com.garlador.aviddev.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.garlador.aviddev.R;
import com.garlador.aviddev.util.view.FontManager;

public class CustomRadioButton extends RadioButton{

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TextView);
        // Index 1 of the TextView styleable is read as the font name; when absent, the default
        // typeface stays.
        final String fontName = attributes.getString(1);
        if (fontName != null){
        	FontManager.getInstance(context).setTypeFace(this, fontName);
        }
	}
}
