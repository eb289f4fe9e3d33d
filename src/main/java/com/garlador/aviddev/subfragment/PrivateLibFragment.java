/*
 * Displays the profile's private media library in a grid and lets the user view, add or delete
 * items, gated by premium status. Each time the fragment resumes, it reloads the profile from
 * preferences and rebuilds the adapter from the profile's library list. Uploads and deletes go to
 * the server; on success, the fragment edits the same list, saves the profile and rebuilds the
 * grid. Pressing back sends the current list of media keys to the server for syncing.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.ImageViewActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.BlockedUserIHelper;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.AppImageView;
import com.garlador.aviddev.viewadapter.PrivateLibViewAdapter;

import java.util.List;

@SuppressLint("ValidFragment")
public class PrivateLibFragment extends AvidBaseFragment implements AdapterView.OnItemClickListener{

	private View view;
	private GridView gridview_private_lib_profile;
	private AppImageView private_lib_full_image;
	/**
	 * Assigned in onResume. Click handling, uploads, deletes and back handling all dereference it,
	 * so they rely on onResume having run first.
	 */
	private Profile profile;
	private PrivateLibViewAdapter mPrivateLibProfileAdapter;
	private static final String API_TAG = PrivateLibFragment.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_private_lib, container, false);
		PreferenceKeeper.getInstance();
		setUI();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		profile = PreferenceKeeper.getProfile();
		setAdapterData();
	}

	private void setUI(){
		private_lib_full_image = (AppImageView)view.findViewById(R.id.private_lib_full_image);
		gridview_private_lib_profile = (GridView)view.findViewById(R.id.gridview_private_lib_profile);
		gridview_private_lib_profile.setOnItemClickListener(this);
		// Root layout taps go to this fragment's own click handler.
		view.findViewById(R.id.rl_private_lib_root).setOnClickListener(this);
		private_lib_full_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the full-size image only hides it. The grid remains underneath.
				private_lib_full_image.setVisibility(View.INVISIBLE);
			}
		});
	}
 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
 		Logger.INFO("COUNT", "getCount " + mPrivateLibProfileAdapter.getCount() + " , " + position);
 		
 		// The last grid item adds new media
 		if(mPrivateLibProfileAdapter.getCount() == position+1){
  			// A non-premium user whose grid holds four or more cells is sent to the subscription
  			// screen instead of the camera. For example, 4 cells with a tap at position 3 opens
  			// the subscription screen.
  			if(mPrivateLibProfileAdapter.getCount() >= 4 && !profile.getPm())
 				openFragmentSubscription();
 			else
 				openCapturedCameraFragment();
 		} else if(!profile.getPm()){
 			// Non-premium users may open only the first three items, positions 0 to 2.
 			if(position < 3){
 				startImageViewActivity(position);
 			}else{
 	 			openFragmentSubscription();
 			}
 		}else{
			startImageViewActivity(position);
		}
	}
	
	/**
	 * Only image items open the viewer; tapping a video does nothing. The full URL is preferred,
	 * and the default URL is sent under a different extra key when it is absent.
	 */
	private void startImageViewActivity(int position){
		Intent startImageViewIntent = new Intent(getActivity(), ImageViewActivity.class);

		if(profile.getLibrary().get(position).isImage()) {
			if(profile.getLibrary().get(position).getFull() != null)
				startImageViewIntent.putExtra("IMAGE_URL", profile.getLibrary().get(position).getFull());
			else
				startImageViewIntent.putExtra("THUMBNAIL_URL", profile.getLibrary().get(position).getDefaultUrl());

			getActivity().startActivity(startImageViewIntent);
		}
	}
	
	/**
	 * Builds a new adapter on every call rather than refreshing the old one. The fragment itself
	 * is passed in as well.
	 */
	private void setAdapterData(){
		mPrivateLibProfileAdapter = new PrivateLibViewAdapter(PrivateLibFragment.this, (AvidFragmentBaseActivity)getActivity(),profile.getLibrary());
		gridview_private_lib_profile.setAdapter(mPrivateLibProfileAdapter);
	}

	/**
	 * Opens a confirmation screen and deletes the item at the given position only if the tick is
	 * pressed. The cross does nothing.
	 */
	public void setOpenFragment( final int position){
		BlockedUserIHelper mBlockedUserIHelper = new BlockedUserIHelper() 
		{
			@Override
			public void isTickClicked() 
			{
				deletePrivateImageApi(position);
			}
			
			@Override
			public void isCrossClicked() {
			}
		};
		
		Bundle b = new Bundle();
		// The listener travels to the confirmation fragment as a Parcelable in its arguments
		// bundle.
		b.putParcelable("OnBlockedUserListener", mBlockedUserIHelper);
		ConfirmDeletePrivateFragment mConfirmImageDeleteFragment = new ConfirmDeletePrivateFragment();
		mConfirmImageDeleteFragment.setArguments(b);
		replaceFragment(R.id.activity_avid_base_no_footer,"CONFIRM_IMAGE_DELETE_FRAGMENT","S1",mConfirmImageDeleteFragment,R.anim.animation_up,R.anim.animation_down, R.anim.animation_up,R.anim.animation_down,true,false);
	}
	
	public void deletePrivateImageApi(final int pos){
		showProgressBarApi(API_TAG);
		// The server identifies the item by its key, sent as a string.
		AppHttpRequest request = AppRequestBuilder.meLibraryMediaDelete(String.valueOf(profile.getLibrary().get(pos).getKey()) ,new AppResponseListener<String>(String.class, getActivity()) {
			@Override
			public void onSuccess(String output, Long serverTime) {
				// The removal is by index. It relies on the library not having changed since the
				// position was captured.
				profile.getLibrary().remove(pos);
				PreferenceKeeper.saveProfile(profile);
				// After notifying the existing adapter, setAdapterData replaces it anyway with one
				// built from the updated list.
				mPrivateLibProfileAdapter.notifyDataSetChanged();
				setAdapterData();
				hideProgressBarApi();
			}

			@Override
			public void onError(ErrorObject error) {
				hideProgressBarApi();
			}
		});
		AppRestClient.getClient().sendRequest(request,API_TAG);
	}
	
	public void openCapturedCameraFragment(){
		ImageVideoDataIHelper mImageVideoDataIHelper = new ImageVideoDataIHelper()
		{
			@Override
			public void onDataReceive(CapturedData capturedData,int parentId) {
				// The parent id is ignored; every capture is uploaded to the library.
				privateLibImageUpload(capturedData);
			}
		};
		replaceFragment(R.id.activity_avid_base_no_footer_second_layout,"CHAT_MESSAGE_CAMERA_FRAGMENT","",getCaptureCameraFragmentInstance(mImageVideoDataIHelper, R.id.activity_avid_base_no_footer_second_layout, true, true, false),R.anim.animation_up,R.anim.animation_down, R.anim.animation_up,R.anim.animation_down,true,false);
	}
	
	private void privateLibImageUpload(final CapturedData capturedData){
		// Any capture that is not an image is uploaded as "video".
		String mediaType = "image";
 		boolean isImage = capturedData.isImage();
 		if(!isImage){
 			mediaType = "video";
		}

		Logger.INFO("IMAGE", capturedData.getFilePath()+"");
		showProgressBarApi(API_TAG);
		AppHttpRequest request = AppRequestBuilder.libraryMediaUpload(capturedData.getFilePath(),mediaType,capturedData.getRotation(),capturedData.getFlip(),new AppResponseListener<MediaContent>(MediaContent.class, getActivity()) {
			@Override
			public void onSuccess(MediaContent output, Long serverTime) {
				profile.addToLibrary(output);
				PreferenceKeeper.saveProfile(profile);
				setAdapterData();
				hideProgressBarApi();

				// The local capture files are deleted after the response, whether the upload
				// succeeded or failed.
				AppUtil.deleteAvidMediaFolder(getActivity(),capturedData.getFilePath(),capturedData.isExtraDelete());
			}

			@Override
			public void onError(ErrorObject error) {
				showToast(error.getErrorMessage());
				hideProgressBarApi();

				AppUtil.deleteAvidMediaFolder(getActivity(),capturedData.getFilePath(),capturedData.isExtraDelete());
			}
		});
		AppRestClient.getClient().sendRequest(request,API_TAG);
	}
	
	@Override
	public boolean onBackPressed() {
		List<MediaContent> libraryList = profile.getLibrary();
		if(libraryList != null){
 			int listSize = libraryList.size();
			// Copies each item's key in list order. An empty library still sends an empty array.
			Long [] keyList = new Long[listSize];
			int counter=0;
 			for(MediaContent content : libraryList){
 				keyList[counter] = content.getKey();
 				counter++;
			}
			AppHttpRequest request = AppRequestBuilder.libraryMediaSync(keyList,new AppResponseListener<Integer>(Integer.class, getActivity()) {
				@Override
				public void onSuccess(Integer integer, Long serverTime) {

				}

				@Override
				public void onError(ErrorObject error) {

				}
			});
			// The tag differs from API_TAG, so this request is tracked separately from uploads and
			// deletes.
			AppRestClient.getClient().sendRequest(request,"Sync" + API_TAG,5000);
		}
		// Returns false whether or not a sync was sent.
		return false;
	}
}
