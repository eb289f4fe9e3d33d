/*
 * Shows the user's media library in a grid and acts on a tapped item in a mode fixed at
 * construction. From a chat, it opens a self-destruct preview and hands the chosen item back
 * through the camera callback with its grid position. Otherwise it makes the item the profile's
 * primary media. An image is downloaded, saved to a temporary file, downsampled and rotated, sent
 * to a crop screen, and its crop box is posted with the item's key; a short video is posted
 * directly. A successful post saves the updated profile, notifies the callback with -1 and pops
 * this fragment off the back stack.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.constant.AppConstant;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.SelfDesIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.AppImageUtils;
import com.garlador.aviddev.util.ImageVideoManager;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.view.Utils;
import com.garlador.aviddev.viewadapter.PrivateLibProfileViewAdapter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Built through a non-default constructor, so the camera callback and chat flag live only in
 * fields; they are not restored if the system recreates the fragment through the no-argument
 * constructor, and it then closes itself.
 */
@SuppressLint("ValidFragment")
public class PrivateLibProfileFragment extends AvidBaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Tag passed both to showProgressBarApi and to the request client when the primary-media
	 * request is sent.
	 */
	private static final String API_TAG = AvidBaseFragment.class.getName();

	private View view;

	private Activity ctx;

	private Profile profile;

	private GridView		gridview_private_lib_profile;

	/**
	 * Receives results: chat selections arrive with the tapped position, a changed primary media
	 * with -1. Only the two-argument constructor sets it, and onCreate closes the fragment when it
	 * is null.
	 */
	private ImageVideoManager.ImageVideoData	mICamera;

	/**
	 * Longest side, in pixels, that getBitmap aims for when choosing a power-of-two sample size.
	 */
	private final int	IMAGE_MAX_SIZE	= 1024;
	
	/**
	 * Chooses the tap behaviour in onItemClick: true sends the item into a chat, false makes it
	 * the profile's primary media.
	 */
	private boolean isFromChat;
	
	/**
	 * Thumbnail URL of a tapped video, kept in a field so the preview's image request reads it
	 * when onLaunch runs.
	 */
	private String filePathVideoImage;

	public PrivateLibProfileFragment() {
		super();
	}

	/**
	 * @param iCamera
	 */
	public PrivateLibProfileFragment(ImageVideoManager.ImageVideoData iCamera, boolean isFromChat) {
		super();
		this.mICamera = iCamera;
		this.isFromChat = isFromChat;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mICamera == null) {
			removeFragmentWithAnimation("PRIVATELIBPROFILEFRAGMENT");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_private_lib_profile, container, false);

		ctx = getActivity();
		setUI();
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlador.aviddev.fragment.AvidBaseFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so the grid and later taps use the stored profile as it is now.
		profile = PreferenceKeeper.getProfile();
		setAdapterData();
	}

	/**
	 * Sets the UI.
	 */
	private void setUI() {
		gridview_private_lib_profile = (GridView) view.findViewById(R.id.gridview_private_lib_profile);
		gridview_private_lib_profile.setOnItemClickListener(this);
		view.findViewById(R.id.rl_private_lib_root).setOnClickListener(this);
		view.findViewById(R.id.tv_private_lib_cross_buttom).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeFragment();
			}
		});
	}

	/**
	 * Sets the adapter data.
	 */
	private void setAdapterData() {
		PrivateLibProfileViewAdapter mPrivateLibProfileAdapter;
		// With no library the grid keeps whatever adapter it already had, possibly none.
		if (profile.getLibrary() != null) {
			mPrivateLibProfileAdapter = new PrivateLibProfileViewAdapter((AvidFragmentBaseActivity) getActivity(),
					profile.getLibrary());
			gridview_private_lib_profile.setAdapter(mPrivateLibProfileAdapter);
		}
	}

	/**
	 * Set on every tap and read later by changeProfilePic, which runs after the download and crop
	 * for an image or at once for a video, to pick the key of the item to make primary.
	 */
	int	newProfilePicPosition;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
	 * long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		newProfilePicPosition = position;
		// Non-premium users may only pick from the first three items.
		if (!PreferenceKeeper.getProfile().getPm() && position > 2) {
			// Positions count from 0, so for a non-premium user a tap on the fourth item or any
			// later one lands here.
			openFragmentSubscription();
		} else {
			if (isFromChat) {
				showProgressBar();
				String filePath = null;
				boolean isImage = true;
				// An image prefers its full-size URL and falls back to the default URL; a video
				// sends its video URL and is previewed through its thumbnail.
				if (profile.getLibrary().get(position).getType().equalsIgnoreCase("image")) {
					if(profile.getLibrary().get(position).getFull() != null){
						filePath = profile.getLibrary().get(position).getFull();
					}else{
						filePath = profile.getLibrary().get(position).getDefaultUrl();
					}
					isImage = true;
				}else{
					filePath = profile.getLibrary().get(position).getVideoUrl();
					filePathVideoImage = profile.getLibrary().get(position).getTn();
					isImage = false;
				}
				final boolean isImageFlag = isImage;
				final String imageFilePath = filePath;
				// The helper is handed to the preview fragment, which calls onLaunch to fill its
				// preview and onTickYesSelf when the user sends the item.
				SelfDesIHelper ISelfDesIHelper = new SelfDesIHelper() {
					
					@Override
					public void onTickYesSelf(boolean isSd) {
						CapturedData cData = new CapturedData();
						cData.setSD(isSd);
						// Passing the tapped position rather than -1 tells the receiver this is a
						// chat selection; only the self-destruct flag is set on the data.
						mICamera.onDataReceive(cData, position);
					}
		
					@Override
					public void onLaunch(final ImageView v) {
						AppRestClient.getImageLoader().get(isImageFlag ? imageFilePath : filePathVideoImage, new ImageLoader.ImageListener() {
		
							@Override
							public void onErrorResponse(VolleyError error) {
		
								PrivateLibProfileFragment.this.hideProgressBar();
								PrivateLibProfileFragment.this.showToast("Could not load image");
								
							}
		
							@Override
							public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
		
								if (null != container) {
									if (null != container.getBitmap()) {
										// A null bitmap leaves the progress bar up, because
										// Volley's image loader can first answer with an empty
										// container and call again once the image has loaded.
										v.setImageBitmap(AppImageUtils.getScaledBitmap(container.getBitmap()));
										PrivateLibProfileFragment.this.hideProgressBar();

									}
								}
		
							}
						});
					}
				};
	
				// The URL chosen above becomes the file path that the preview fragment shows or
				// plays.
				replaceFragment(R.id.activity_avid_base_no_footer_third_layout,
						"SELF_DESTRUCT_UI_FRAGMENT", "", getSelfDesUIFragmentInstance(isFromChat, true, filePath, isImage, ISelfDesIHelper), 0, 0,
						0, 0, true, false);
			}else if (profile.getLibrary().get(position).isImage()) {
				// In this branch the progress bar is cleared by changeProfilePic's callbacks, a
				// cancelled crop or a failed image load.
				showProgressBarApi(API_TAG);

				String imageUrl;
				// TODO do we need to do this check ???
				if(profile.getLibrary().get(position).getFull() != null){
					imageUrl = profile.getLibrary().get(position).getFull();
				}else{
					imageUrl = profile.getLibrary().get(position).getDefaultUrl();
				}
				// The loaded bitmap goes through saveBitmap into the crop flow.
				AppRestClient.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
	
					@Override
					public void onErrorResponse(VolleyError error) {
	
						hideProgressBarApi();
						showToast("Could not load image");
					}
	
					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
	
						if (null != container) {
							saveBitmap(container.getBitmap());
						}
					}
				});
	
				// The clicked cell, not the fragment's root view, is passed here; the URL and key
				// are only logged.
				String url = profile.getLibrary().get(position).getUrl(view);
				Logger.INFO("TAG", " url  " + url);
				Logger.INFO("TAG", " key  " + profile.getLibrary().get(position).getKey());
				
			} else {
				CapturedData capturedImage = new CapturedData();
				MediaContent data = profile.getLibrary().get(position);
				// Only short videos skip cropping and go straight to the server: a length of 10.0
				// passes, 10.5 shows the length message instead.
				if (data.getLength() <= 10.0F) {
					showProgressBarApi(API_TAG);
					capturedImage.setFilePath(data.getVideoUrl());
					capturedImage.setImage(false);
					changeProfilePic(capturedImage);
				} 
				else {
					showToast(ctx.getString(R.string.video_length_exceeded_msg));
				}
			}
		}
	}

	/**
	 * @param bm
	 * 
	 */
	public void saveBitmap(Bitmap bm) {
		try {
			// Writes the downloaded bitmap as a PNG to the shared temporary file, which
			// sendImageToCrop rewrites and onActivityResult deletes after a successful crop.
			FileOutputStream stream = new FileOutputStream(AppConstant.TEMP_FILE_NAME);
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);

			sendImageToCrop(AppConstant.TEMP_FILE_NAME);
		} catch (Exception e) {
		}
	}

	/**
	 * @param filePath
	 */
	private void saveOutput(String filePath) {
		// Re-reads the temporary file downsampled toward 1024 pixels and rotated by its EXIF tag,
		// then overwrites the same file, so the crop screen receives the smaller image; PNG is
		// lossless, so the quality of 10 has no effect.
		Bitmap croppedImage = getBitmap(filePath);

		try {
			File file = new File(filePath);
			file.createNewFile();
			OutputStream outputStream = new FileOutputStream(file);

			if (outputStream != null) {
				croppedImage.compress(Bitmap.CompressFormat.PNG, 10, outputStream);
			}

		} catch (IOException e) {
		}
	}

	/**
	 * Adjust the orientation of the bitmap.
	 * 
	 * @param filepath
	 *            path of the real file.
	 * @param imageToBeCropped
	 *            bitmap that needs to be croped.
	 */
	private Bitmap adjustOrientation(String filepath, Bitmap imageToBeCropped) {
		// Stays 0 when the tag is missing, normal, a flip, or unreadable, which yields an
		// unrotated copy.
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(filepath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		// For 90 or 270 degrees the result's width and height are swapped.
		return Bitmap.createBitmap(imageToBeCropped, 0, 0, imageToBeCropped.getWidth(), imageToBeCropped.getHeight(),
				matrix, true);
	}

	/**
	 * This is used to get the bitmap image from the absolute path.
	 * 
	 * @param path
	 *            absolute path of the file..
	 * @return Bitmap .
	 */
	private Bitmap getBitmap(String path) {

		Uri uri = Uri.fromFile(new File(path));
		Bitmap bitmap = null;
		ContentResolver mContentResolver = ctx.getContentResolver();

		try {
			// The file is opened twice because the bounds-only decode consumes this first stream.
			InputStream in = mContentResolver.openInputStream(uri);

			// Decode image size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int scale = 1;
			if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) {
				// Picks the power of two nearest, on a log scale, to the shrink factor: a
				// 3000x2000 image gives 1024/3000 = 0.34, log base 0.5 about 1.55, rounded to 2,
				// so scale 4 and a 750x500 decode; a 1500-pixel side gives 0.68, about 0.55,
				// rounded to 1, so scale 2.
				scale = (int) Math.pow(2,
						(int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight,
								options.outWidth))
								/ Math.log(0.5)));
			}

			BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
			scaleOptions.inSampleSize = scale;

			in = mContentResolver.openInputStream(uri);

			Bitmap croppedImage = null;

			// Non-image paths get a micro-size video thumbnail from ThumbnailUtils instead, and
			// the computed sample size is not used.
			if (Utils.isImageFile(path)) {
				croppedImage = BitmapFactory.decodeStream(in, null, scaleOptions);
			} else {
				croppedImage = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
			}
			in.close();

			bitmap = adjustOrientation(path, croppedImage);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// Null when the file cannot be opened or read.
		return bitmap;
	}

	/**
	 * Sends the image file to Crop library.
	 */
	private void sendImageToCrop(String filePath) {

		saveOutput(filePath);
		// Request code 5 must match the case in onActivityResult that reads the crop result.
		Intent intent = new Intent(ctx, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, filePath);
		intent.putExtra(CropImage.SCALE, true);
		intent.putExtra("circleCrop", "");
		startActivityForResult(intent, 5);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		AvidBaseActivity.skipPasscode = true;
		

		// Any non-OK result, such as a cancelled crop, clears the progress bar shown when the item
		// was tapped.
		if (Activity.RESULT_OK == resultCode) {
			if (null == data) {
				return;
			}

			switch (requestCode) {
				case 5:
					try {
						CapturedData capturedImage;
	
						String filePath = data.getStringExtra(CropImage.IMAGE_PATH);
	
						if (null == filePath) {
							return;
						}
						File imgFile = new File(filePath);
	
						if (!imgFile.exists()) {
							return;
						}

						// Crop box corners returned by the crop screen; -1 marks a corner the
						// result did not carry.
						float x1 = data.getFloatExtra("x1", -1);
						float y1 = data.getFloatExtra("y1", -1);
						float x2 = data.getFloatExtra("x2", -1);
						float y2 = data.getFloatExtra("y2", -1);
						capturedImage = new CapturedData();
						capturedImage.setX1(x1);
						capturedImage.setY1(y1);
						capturedImage.setX2(x2);
						capturedImage.setY2(y2);
						capturedImage.setFilePath(filePath);
						// The large bitmap is read from test.jpg in external storage and that file
						// is deleted after decoding; the bitmap is null when the file is absent.
						File croppedImgFile = new File(Environment.getExternalStorageDirectory() + File.separator
								+ "test.jpg");
						Bitmap largeBitmap = BitmapFactory.decodeFile(croppedImgFile.getAbsolutePath());
						capturedImage.setLargeImage(largeBitmap);
						croppedImgFile.delete();
						capturedImage.setImage(true);
						// Removes the temporary file written by saveBitmap.
						File file = new File(AppConstant.TEMP_FILE_NAME);
						if (file.exists()) {
							file.delete();
						}
						changeProfilePic(capturedImage);			 
					} catch (NullPointerException ex) {
					}
					break;
			}
		} else {
			hideProgressBarApi();
		}
	}

	/**
	 * Removes the fragment.
	 */
	public void removeFragment() {

		if (null != getFragmentManager()) {
			// Pops every entry down to and including the one named for this fragment, so fragments
			// opened above it close too.
			getFragmentManager().popBackStack("PRIVATELIBPROFILEFRAGMENT", getFragmentManager().POP_BACK_STACK_INCLUSIVE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlador.aviddev.fragment.AvidBaseFragment#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		// Clears any progress bar still showing from a pending image load.
		hideProgressBar();
		return false;
	}
	
	/**
	 * @param capturedImage
	 * 
	 */
	private void changeProfilePic(final CapturedData capturedImage) {

		// The item key comes from newProfilePicPosition, not from capturedImage, so that field
		// must still hold the tapped position when this runs.
		AppHttpRequest request = AppRequestBuilder.meMediaPrimary(String.valueOf(profile.getLibrary()
				.get(newProfilePicPosition).getKey()), capturedImage.getX1(), capturedImage.getY1(), capturedImage.getX2(), capturedImage.getY2(),
				new AppResponseListener<MediaContent>(MediaContent.class, getActivity()) {

					@Override
					public void onSuccess(MediaContent output, Long serverTime) {
						PrivateLibProfileFragment.this.hideProgressBarApi();
						profile.setPrimaryMedia(output);
						PreferenceKeeper.saveProfile(profile);
						// A position of -1 marks a primary-media change for the receiver, unlike
						// the grid position passed for chat selections.
						mICamera.onDataReceive(capturedImage, -1);
						PrivateLibProfileFragment.this.removeFragment();
					}

					@Override
					public void onError(ErrorObject error) {
						PrivateLibProfileFragment.this.showToast(error.getErrorMessage());
						PrivateLibProfileFragment.this.hideProgressBarApi();
					}
				});
		AppRestClient.getClient().sendRequest(request, API_TAG);
	}

}
