/*
 * Builds the filter drawer's attribute rows from a Filter's metadata, using the shared selector
 * rows in multi-choice mode for every attribute. The constructor stores one listener per
 * attribute. initializeFilterUI must run first to find the row container, and setFilterAdapter
 * then rebuilds every row. Each row reports its changes to the listener at its own index.
 */
package com.garlador.aviddev.fragment.helper;

import android.view.View;
import android.widget.LinearLayout;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.model.bo.FilterMetaData;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The profile-attribute part of the filter drawer: one multi-choice row per attribute, each
 * reporting its selection to the drawer's listener for that attribute.
 */
public class FilterFragmentHelper {

	private final AvidFragmentBaseActivity activity;
	private final ProfileFragment.SelectionChangeListener[] listeners;
	/**
	 * Null until initializeFilterUI runs; setFilterAdapter does nothing before that.
	 */
	private LinearLayout container;

	public FilterFragmentHelper(AvidFragmentBaseActivity activity, ProfileFragment.SelectionChangeListener upFor,
			ProfileFragment.SelectionChangeListener orientation, ProfileFragment.SelectionChangeListener bodyType,
			ProfileFragment.SelectionChangeListener temperament, ProfileFragment.SelectionChangeListener size,
			ProfileFragment.SelectionChangeListener hivStatus, ProfileFragment.SelectionChangeListener height,
			ProfileFragment.SelectionChangeListener drink, ProfileFragment.SelectionChangeListener eyeColor,
			ProfileFragment.SelectionChangeListener role, ProfileFragment.SelectionChangeListener persona,
			ProfileFragment.SelectionChangeListener bodyHair, ProfileFragment.SelectionChangeListener cut,
			ProfileFragment.SelectionChangeListener ethnicity, ProfileFragment.SelectionChangeListener outTo,
			ProfileFragment.SelectionChangeListener smoke, ProfileFragment.SelectionChangeListener hairColor) {
		this.activity = activity;
		// Same order as ProfileFragmentHelper.KEYS.
		this.listeners = new ProfileFragment.SelectionChangeListener[] { upFor, orientation, bodyType, temperament,
				size, hivStatus, height, drink, eyeColor, role, persona, bodyHair, cut, ethnicity, outTo, smoke,
				hairColor };
	}

	public void initializeFilterUI(View drawerRoot) {
		container = (LinearLayout) drawerRoot.findViewById(R.id.fragment_filter_attributes_layout);
	}

	/**
	 * Builds the rows with the selections of filter's metadata.
	 */
	@SuppressWarnings("unchecked")
	public void setFilterAdapter(Filter filter) {
		if (container == null) {
			return;
		}
		// Clearing first lets a repeat call replace the rows instead of adding a second set.
		container.removeAllViews();
		FilterMetaData metaData = filter.getMetaData();
		for (int i = 0; i < listeners.length; i++) {
			List<String> selected = null;
			try {
				Field field = FilterMetaData.class.getDeclaredField(ProfileFragmentHelper.KEYS[i]);
				field.setAccessible(true);
				// Each FilterMetaData attribute is read as a list of strings. A null value gives a
				// row with nothing selected.
				selected = (List<String>) field.get(metaData);
			} catch (Exception e) {
				// An attribute missing from FilterMetaData starts with nothing selected.
			}
			// Index i picks the label, the choices and the listener together. Rows and listeners
			// line up only while both follow the KEYS order.
			ProfileFragmentHelper.addSelector(activity, container, i, selected, true, listeners[i]);
		}
	}
}
