/*
 * Builds the country list once in onCreate from the code map. Each ISO code is labelled with its
 * English display name and the list is sorted by that name, then shown in a ListView. A tapped
 * position is read back as the same index in that list.
 */
package com.garlador.aviddev.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.CountryPickerListener;
import com.garlador.aviddev.model.bo.Country;
import com.garlador.aviddev.util.CountryCodeMap;
import com.garlador.aviddev.viewadapter.CountrySelectorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the countries of CountryCodeMap by name. A tap reports name, dialling
 * code and ISO code to the CountryPickerListener in the arguments ("listener"); the caller closes
 * this screen.
 */
public class CountrySelectorFragment extends AvidBaseFragment {

	private CountryPickerListener listener;
	/**
	 * Filled only in onCreate and passed to the adapter, so its order is the order on screen.
	 */
	private final List<Country> countries = new ArrayList<Country>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			listener = (CountryPickerListener) b.getParcelable("listener");
		}
		for (Map.Entry<String, String> entry : new CountryCodeMap().getFlagCodeMap().entrySet()) {
			String iso = entry.getValue();
			// The ISO code is upper-cased for the Locale, whose English display name becomes the
			// label; "de" gives "Germany".
			String name = new Locale("", iso.toUpperCase(Locale.ENGLISH)).getDisplayCountry(Locale.ENGLISH);
			// The map key is passed as the dialling code and the value as the ISO code.
			countries.add(new Country(name, entry.getKey(), iso));
		}
		// Sorting ignores case, and equal names keep the map's iteration order because
		// Collections.sort is stable.
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country a, Country b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_country_selector, container, false);
		view.findViewById(R.id.country_selector_root).setOnClickListener(this);
		ListView listView = (ListView) view.findViewById(R.id.country_selector_list);
		listView.setAdapter(new CountrySelectorAdapter(getActivity(), countries));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Country country = countries.get(position);
				// The keyboard is hidden before the listener gets the name, dialling code and ISO
				// code; this screen itself stays open.
				hideSoftKeyboard();
				listener.onSelectCountry(country.getName(), country.getPhoneCode(), country.getCode());
			}
		});
		return view;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
