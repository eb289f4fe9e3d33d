/*
 * Shows the user's current in-app purchases, one line per purchase naming its plan length and its
 * expiry date. The constructor builds a fixed map from subtype number to label, and getView
 * combines that label with the formatted expiry in a recycled row.
 */
package com.garlador.aviddev.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.InAppPurchaseDetail;
import com.garlador.aviddev.view.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CurrentSubsAdapter extends BaseAdapter {

    private List<InAppPurchaseDetail> data;
    private LayoutInflater inflater;
    private HashMap<Integer, String> planType;

    public CurrentSubsAdapter(Context context, List<InAppPurchaseDetail> data) {
    	this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Subtypes 1 to 6 map to labels running from "1 Day" to "Year".
        planType = new HashMap<Integer, String>();
        planType.put(1, "1 Day");
        planType.put(2, "Weekend");
        planType.put(3, "Week");
        planType.put(4, "Month");
        planType.put(5, "6 Months");
        planType.put(6, "Year");
    }
    
    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int position) {
        return this.data.get(position);
    }

    public long getItemId(int position) {
        return  0;
    }

    private class Cell {
        public CustomTextView textView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Cell cell;
        InAppPurchaseDetail plans = this.data.get(position);

        if (convertView == null) {
            cell = new Cell();
            convertView = inflater.inflate(R.layout.subs_see_current_plan_item, null);
            cell.textView = (CustomTextView) convertView.findViewById(R.id.plan);

            convertView.setTag(cell);
        } else {
            cell = (Cell) convertView.getTag();
        }
        
        // The pattern gives an abbreviated month, a dot, an unpadded day, a comma and a four-digit
        // year; the default locale picks the month name.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM. d, yyyy");
        // The expiry goes to Date(long), so it is read as milliseconds since the epoch.
        String date = sdf.format(new Date(plans.getExpires()));

        // Subtype 4 gives a line reading "Month - Expires on " followed by that date.
        cell.textView.setText(this.planType.get(plans.getSubtype()) + " - Expires on " + date);
        
        return convertView;
    }
}
