/*
 * Feeds a list of countries to a list view, one row per country, showing its name with its phone
 * code and a flag found by name among the app's drawables. Rows are recycled through a Cell tag,
 * and getResId resolves the flag by reflection on R.drawable each time a row is bound.
 */
package com.garlador.aviddev.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.model.bo.Country;
import com.garlador.aviddev.util.Logger;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class CountrySelectorAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<Country> countries;

    /**
     * Reads the static int field of R.drawable named ResName. Any lookup failure, such as no field
     * by that name, is logged and -1 is returned.
     */
    private int getResId(final String ResName) {
        int resourceId = -1;
        try {
            Class<?> res = R.drawable.class;
            Field field = res.getField(ResName);
            resourceId = field.getInt(null);
        } catch (Exception e) {
            Logger.ERROR("COUNTRYPICKER", "Failure to get drawable id.", e);
        }
        return resourceId;
    }

    public CountrySelectorAdapter(final Context context, final List<Country> countries) {
        this.countries = countries;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class Cell {
        public TextView textView;
        public ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cell cell;
        Country entry = countries.get(position);
        if (convertView == null) {
            cell = new Cell();
            convertView = inflater.inflate(R.layout.fragment_country_selector_item, null);
            cell.textView = (TextView) convertView.findViewById(R.id.country_name);
            cell.imageView = (ImageView) convertView.findViewById(R.id.country_flag);
            convertView.setTag(cell);
        } else {

            cell = (Cell) convertView.getTag();
        }
        // A country named Chile with phone code 56 shows as "Chile (56)".
        cell.textView.setText(entry.getName() + " (" + entry.getPhoneCode() + ")");
        // Lower-casing with the English locale keeps the name stable under locale rules such as
        // the Turkish dotless i; code "BR" looks up flag_br.
        String drawableResName = "flag_" + entry.getCode().toLowerCase(Locale.ENGLISH);
        int droId = getResId(drawableResName);
        cell.imageView.setImageResource(droId);
        return convertView;
    }
}
