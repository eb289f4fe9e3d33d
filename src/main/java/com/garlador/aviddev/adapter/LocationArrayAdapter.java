/*
 * Shows location strings in a list, rendering each as a bold part and a normal part. Count and
 * items come from the list passed to the constructor, and rows are recycled through a view holder
 * kept in each view's tag.
 */
package com.garlador.aviddev.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlador.aviddev.R;

import java.util.List;

public class LocationArrayAdapter extends ArrayAdapter<String> {
	private List<String> locList;
	private Context context;

	private class ViewHolder {
		TextView boldTextView;
		TextView normalTextView;
	}

	public LocationArrayAdapter(Context context, List<String> locList) {
		super(context, 0, locList);
		this.locList = locList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return locList.size();
	}

	@Override
	public String getItem(int position) {
		return locList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.filter_location_adapter, null);
			holder.boldTextView = (TextView) convertView.findViewById(R.id.spinner_text_bold);
			holder.normalTextView = (TextView) convertView.findViewById(R.id.spinner_text_normal);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setData(holder, locList.get(position));
		return convertView;
	}

	// Text up to and including the first comma is shown bold, the rest normal
	private void setData(ViewHolder holder, String location) {
		// The "no location found" text is shown whole in normal style with an empty bold part.
		if(location.equals(context.getString(R.string.no_location_found)))
		{
			holder.boldTextView.setText("");
			holder.normalTextView.setText(location);
		}
			else
			{
				// For "Paris, France", indexOf gives 5, so index is 6: bold "Paris," and normal "
				// France". Without a comma, indexOf gives -1, index becomes 0, and the whole
				// string is shown normal.
				int index = location.indexOf(",") + 1;
				holder.boldTextView.setText(location.substring(0, index));
				holder.normalTextView.setText(location.substring(index));
			}
	}
}
