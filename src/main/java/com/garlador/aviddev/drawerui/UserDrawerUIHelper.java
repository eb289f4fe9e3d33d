/*
 * Fills two column layouts in a profile view with label and value rows built from a profile's age
 * and metadata. The constructor finds both columns and runs the fill once. Each non-empty value
 * becomes an inflated row, and a shared counter sends the rows to alternate columns, so skipped
 * fields leave no gaps.
 */
package com.garlador.aviddev.drawerui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.MetaData;
import com.garlador.aviddev.util.AppUtil;

public class UserDrawerUIHelper {

		private AvidFragmentBaseActivity activity;
		private LinearLayout left;
		private LinearLayout right;
		
		private String usedUrl;
		/**
		 * Count of rows added so far. When it is even the next row goes to the left column, and
		 * when it is odd the row goes to the right.
		 */
		private int index;
		
		
		public UserDrawerUIHelper(View root,final AvidFragmentBaseActivity act,final Profile profile){
			this.activity=act;
			this.left=(LinearLayout)root.findViewById(R.id.fragment_user_profile_detail_left_layout_my_profile);
			this.right=(LinearLayout)root.findViewById(R.id.fragment_user_profile_detail_right_layout_my_profile);
										
			index = 0;
			addViewsToUserDrawer(profile);
			
		}
		
		/**
		 * With no profile or no metadata, both columns are left as they were; otherwise they are
		 * cleared before any rows are added.
		 */
		private void addViewsToUserDrawer(Profile profile){
			
			if(profile == null || profile.getMetaData() == null){
				return;
			}
			
			left.removeAllViews();
			right.removeAllViews();
			
			MetaData mData=profile.getMetaData();
						
			 // Labels are read by position from this string array resource, so it needs at least
			 // eighteen entries in the same order as the calls below.
			 String [] key=activity.getResources().getStringArray(R.array.User_Detail_Key);
			 
			 	 add(AppUtil.getAgeFromMS(profile.getDob()), key[0]); 
			 	 
			 	 if(mData != null){
					add(AppUtil.getCommaSeparated(mData.getUpFor()),key[1]);
					add(mData.getOrientation(),key[2]);
					add(AppUtil.getCommaSeparated(mData.getRole()),key[3]);
					add(mData.getBodyType(), key[4]);
					add(AppUtil.getCommaSeparated(mData.getPersona()), key[5]);
					add(mData.getTemperament(),key[6]);
					add(mData.getBodyHair(),key[7]);
					add(mData.getSize(),key[8]);
					add(mData.getCut(),key[9]);
					add(mData.getHivStatus(),key[10]);
					add(mData.getEthnicity(),key[11]);
					add(mData.getHeight(),key[12]);
					add(AppUtil.getCommaSeparated(mData.getOutTo()),key[13]);
					add(mData.getDrink(),key[14]);
					add(mData.getSmoke(),key[15]);
					add(mData.getEyeColor(),key[16]);
					add(mData.getHairColor(),key[17]);
					
				 	 }
		}
			
			/**
			 * Null or empty values are skipped without advancing the counter. For example, if age
			 * is empty, the first metadata row takes index 0 and lands in the left column.
			 */
			private void add(String value,String key){
				if(value != null && !value.equals("")){
					_add(key,value);
					index++;
				}
			}
			
			private void _add(String key,String value){
				
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The row is inflated with no parent and is attached afterwards to whichever
				// column the counter selects.
				View inflatedView = inflater.inflate(R.layout.layout_gridview_custome_userdetail, null);
			
				((TextView)inflatedView.findViewById(R.id.tv_user_detail_label)).setText(key);
				((TextView)inflatedView.findViewById(R.id.tv_user_detail_value)).setText(value);
				
				// entries alternate between the left and right columns
				if(index % 2 == 0){
					left.addView(inflatedView);
				}else{
					right.addView(inflatedView);
				}
				
			}
	}
