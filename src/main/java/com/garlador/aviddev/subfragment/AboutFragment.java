/*
 * Shows an about screen that fills a version label from getVersionCode() and registers itself as
 * click handler for the root and five link rows. onClick reads the clicked view's tag as an
 * integer index. Tag 0 opens a share chooser, and any other tag opens the matching entry of the
 * about_text string array through an ACTION_VIEW intent. Both paths set
 * AvidBaseActivity.skipPasscode before starting the other activity.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.util.Logger;

@SuppressLint("ValidFragment")
public class AboutFragment extends AvidBaseFragment implements View.OnClickListener {

	private View view;
	private TextView tv_about_ver_name;
	private String[] url;

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_about, container, false);
		// The array is indexed directly by view tags in onClick, so its order must line up with
		// the tags set in fragment_about.
		url = getResources().getStringArray(R.array.about_text);
		setUI();
		setData();

		return view;
	}

	private void setUI() 
	{
		tv_about_ver_name = (TextView) view.findViewById(R.id.tv_about_ver_name);

		view.findViewById(R.id.ll_about_root).setOnClickListener(this);
		view.findViewById(R.id.about_share_this_app).setOnClickListener(this);
		view.findViewById(R.id.about_twitter).setOnClickListener(this);
		view.findViewById(R.id.about_facebook).setOnClickListener(this);
		view.findViewById(R.id.about_terms_and_services).setOnClickListener(this);
		view.findViewById(R.id.about_privacy_policy).setOnClickListener(this);
	}
	
	private void setData() 
	{
		tv_about_ver_name.setText(getVersionCode());
	}

	private void openWeb(String url)
	{
		Logger.INFO("share - ", "web opened");
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));  
		// The same static flag is set in shareApp, so both ways of leaving for another app mark it
		// first.
		AvidBaseActivity.skipPasscode=true;
		startActivity(intent);	
	}
	
	@Override
	public void onClick(View v) 
	{
		// Views with no tag, such as the root unless its layout gives it one, fall through and do
		// nothing.
		if( v.getTag()!=null)
		{
			// A tag of "3" parses to 3 and selects url[3]. A non-numeric tag throws
			// NumberFormatException, and an index past the array end throws
			// ArrayIndexOutOfBoundsException.
			int index = Integer.parseInt(String.valueOf(v.getTag()));			
			switch (index) 
			{
				case 0:	//share app
					shareApp();
					break;
					
				default:
					openWeb(url[index]);
					break;
			}
		}
	}
	
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	private void shareApp()
	{
		Logger.INFO("share", "share - via other apps");
		Intent share = new Intent(Intent.ACTION_SEND);  
		share.putExtra(Intent.EXTRA_TEXT,  
				getActivity().getResources().getString(R.string.share_app_text));  
		share.setType("text/plain");  

		AvidBaseActivity.skipPasscode=true;
		// The chooser wraps the plain-text ACTION_SEND intent so the user picks the target app
		// each time.
		startActivity(Intent.createChooser(share, "Share this app via.."));  
	}
}
