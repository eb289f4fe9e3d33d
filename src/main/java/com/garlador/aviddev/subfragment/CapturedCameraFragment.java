/*
 * Shows a translucent menu for attaching media: take a photo, record a video, pick an image or a
 * video from the device, or open the private library. Each picker is started with
 * startActivityForResult, and onActivityResult sends the result on by request code: 0 for a
 * gallery image, 1 for a camera photo, 3 and 5 for crop results, and 4 for a gallery video. When
 * the fragment is opened neither from chat nor from the private library, images go to CropImage.
 * Otherwise they go to a self-destruct UI fragment, whose SelfDesIHelper callback builds a
 * CapturedData and passes it to mICamera.onDataReceive. State is shared across calls:
 * mCapturedImageURI is set before the camera starts and read back in getPath, and
 * gallaryImageBitmap is filled in case 0 and read later by the preview callback. onCreate must
 * read the arguments before onCreateView runs, because setUIListener reads isSplashActivity.
 */
package com.garlador.aviddev.subfragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.constant.AppConstant;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.SelfDesIHelper;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.util.AppImageUtils;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.ImageVideoManager;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.view.Utils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CapturedCameraFragment extends AvidBaseFragment {

	private static Bundle b = new Bundle();
	private View view;
	private Context ctx;
	/**
	 * Callback that receives every CapturedData this fragment produces. It is also handed to the
	 * video recorder and private library fragments. It is set only when arguments are present.
	 */
	private ImageVideoManager.ImageVideoData mICamera;
	private static ImageVideoManager.ImageVideoData imageVideoData;
	/**
	 * Uri the camera app writes the captured image to
	 */
	private Uri mCapturedImageURI;
	/**
	 * Decoded image picked from the gallery, either from the file or from the image loader. The
	 * preview callback in prepareAndPassImage reads it later and replaces it with a scaled copy.
	 */
	private Bitmap gallaryImageBitmap;
	/**
	 * Kept as a field so that both the catch block and the finally block of getPath can close it.
	 */
	private Cursor cursor = null;
	/**
	 * When true, setUIListener hides the private library entry.
	 */
	private boolean isSplashActivity;
	private LinearLayout tranculentLayout;
	private Animation fadeInAnimation;
	private Animation fadeoutAnimation;

	/**
	 * Container id taken from the arguments. The video recorder and the video self-destruct
	 * fragment are placed into it.
	 */
	private int mIdCameraFragment;
	/**
	 * Together with isFromChat, this chooses between the crop path and the self-destruct path, and
	 * raises the gallery video limit from 10 to 30 seconds.
	 */
	private boolean isPrivateLib;
	private boolean isFromChat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		onSaveInstanceState(savedInstanceState);
		view = inflater.inflate(R.layout.layout_captured_camera_fragment,
				container, false);
		ctx = getActivity();
		// setUIListener assigns tranculentLayout, and loadAnimations sets fadeInAnimation. Both
		// must happen before the delayed runnable posted by setBackgroundColorWithDelay runs.
		setUIListener();
		loadAnimations();
		setBackgroundColorWithDelay();
		return view;
	}

	/**
	 * To set listner on UI
	 */
	private void setUIListener() {
		view.findViewById(R.id.ll_chat_message_camera_private_lib)
				.setOnClickListener(this);
		// isSplashActivity comes from the arguments read in onCreate, which runs before this.
		if (isSplashActivity) {
			view.findViewById(R.id.ll_chat_message_camera_private_lib)
					.setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.ll_chat_message_camera_private_lib)
					.setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.tv_chat_message_camera_device_lib)
				.setOnClickListener(this);
		view.findViewById(R.id.tv_chat_message_camera_take_video)
				.setOnClickListener(this);
		view.findViewById(R.id.tv_chat_message_camera_take_photo)
				.setOnClickListener(this);
		view.findViewById(R.id.iv_chat_message_camera_cross_image)
				.setOnClickListener(this);
		view.findViewById(R.id.tv_chat_message_camera_device_lib_video)
				.setOnClickListener(this);

		tranculentLayout = (LinearLayout) view
				.findViewById(R.id.ll_capture_media_top_layout);

		// This id has no case in onClick, so its click reaches only super.onClick and the default
		// branch.
		view.findViewById(R.id.rl_camera_capture).setOnClickListener(this);

	}

	/**
	 * Uses ctx, so it must run after ctx is assigned in onCreateView.
	 */
	private void loadAnimations() {

		fadeInAnimation = AnimationUtils.loadAnimation(ctx,
				R.anim.confirm_delete_bg_color_fadein);
		fadeoutAnimation = AnimationUtils.loadAnimation(ctx,
				R.anim.confirm_delete_bg_color_fadeout);
	}

	private void setBackgroundColorWithDelay() {

		// The Handler uses the looper of the thread that creates it, so the runnable touches the
		// view on that same thread. The fade-in starts 250 ms after the view is created.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tranculentLayout.setVisibility(View.VISIBLE);
				tranculentLayout.setAnimation(fadeInAnimation);
			}
		}, 250);
	}

	private void hideTranculentbg() {
		// The fade-out animation is attached before the view becomes INVISIBLE.
		tranculentLayout.setAnimation(fadeoutAnimation);
		tranculentLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removal waits 250 ms, so that onClick can hide the background first and the fragment goes
	 * away after that delay.
	 */
	private void removeFragmentWithDelayAnimation() {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeCameraFragment();
			}
		}, 250);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the id selects the action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_chat_message_camera_private_lib:
			// This menu is removed before the private library fragment replaces the second layout.
			removeCameraFragment();
			openFragmentPrivateLib();
			break;
		case R.id.tv_chat_message_camera_device_lib_video:
			onOpenGallaryForVideo();
			break;
		case R.id.tv_chat_message_camera_device_lib:
			onOpenGallary();
			break;
		case R.id.tv_chat_message_camera_take_video:
			onOpenVideo();
			break;
		case R.id.tv_chat_message_camera_take_photo:
			onOpenCameraImage();
			break;
		case R.id.iv_chat_message_camera_cross_image:
			// The cross hides the background now and removes the fragment after the delay. The
			// back button only hides it.
			hideTranculentbg();
			removeFragmentWithDelayAnimation();
			break;

		default:
			break;
		}
	}

	/**
	 * Method to open fragment video recorder fragment
	 */
	private void onOpenVideo() {
		removeCameraFragment();

		replaceFragment(mIdCameraFragment, "CAMERA_OPEN_FRAGMENT", "S1",
				new VideoRecordFragment(mIdCameraFragment, mICamera, false,
						isPrivateLib, isFromChat), 0, 0, 0, 0, true, false);

	}

	private void openFragmentPrivateLib() {
		replaceFragment(
				R.id.activity_avid_base_no_footer_second_layout,
				"PRIVATELIBPROFILEFRAGMENT",
				"",
				new PrivateLibProfileFragment(mICamera, isFromChat),
				R.anim.animation_up,
				R.anim.animation_down,
				R.anim.animation_up,
				R.anim.animation_down,
				true,
				false);
	}

	/**
	 * Chooses an app-named folder under the public Pictures directory when external storage is
	 * mounted, and under the app's private Pictures directory otherwise. The folder is not created
	 * here. On devices flagged by AppUtil.hasImageCaptureBug, this path is the camera's output
	 * target, and getPath reads it back.
	 */
	private File getStorageDirectory() {

		File file;
		Boolean extStorageAvailable = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);

		if (extStorageAvailable) {
			file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getActivity().getString(R.string.app_name));
		} else {
			file = new File(getActivity().getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE), getActivity().getString(R.string.app_name));
		}

		return file;
	}

	private void onOpenCameraImage() {

		// A MediaStore row is inserted before the camera starts, so a content Uri exists for the
		// camera to write to. The Uri is kept in mCapturedImageURI because the camera's result
		// intent may carry no data. getPath then falls back to this Uri.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, ctx.getPackageName());
		mCapturedImageURI = ctx.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The same hasImageCaptureBug check chooses the branch in getPath, so the output target
		// and the read-back always match.
		if (AppUtil.hasImageCaptureBug()) {
			Logger.INFO("camera", "is a bugged device");
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(getStorageDirectory()));
		} else {
			Logger.INFO("camera", "is not a bugged device");
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		}
		// Request code 1 is handled as a new camera photo in onActivityResult.
		startActivityForResult(cameraIntent, 1);
	}

	/**
	 * used for open gallary this is also used for chat gallary
	 */
	private void onOpenGallary() {
		// When external storage is not mounted, nothing is started and no message is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			// Request code 0 leads to case 0, which resolves the path and decodes the image.
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Request code 4 leads to case 4, where the real length is checked against the 10 or 30 second
	 * limit.
	 */
	private void onOpenGallaryForVideo() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setAction(Intent.ACTION_PICK);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10000);
		startActivityForResult(intent, 4);
	}

	/**
	 * saveOutput prepares the image before its path is handed on, so the receiver gets the
	 * prepared image: the app's own camera capture (isExtraDelete) in place, a gallery photo as a
	 * copy.
	 */
	private void setImageFromGallery(String filePath, final boolean isSD,
			boolean isExtraDelete) {
		filePath = saveOutput(filePath, isExtraDelete);
		// After saveOutput, filePath points either to the original file rewritten in place or to
		// the temp file. The image flag is judged on that returned path.
		CapturedData capturedData = new CapturedData();
		capturedData.setFilePath(filePath);
		capturedData.setSD(isSD);
		capturedData.setImage(Utils.isImageFile(filePath));
		capturedData.setExtraDelete(isExtraDelete);
		// Result code -2 is always used here. handleCropResult uses -1 for the private library
		// instead.
		mICamera.onDataReceive(capturedData, -2);
	}

	/**
	 * Removal goes through the base class by the tag CHAT_MESSAGE_CAMERA_FRAGMENT.
	 */
	private void removeCameraFragment() {
		removeFragmentWithAnimation("CHAT_MESSAGE_CAMERA_FRAGMENT");
	}

	/**
	 * Method to rotate image
	 */
	public static Bitmap imageOreintationValidator(Bitmap bitmap, String path) {

		// Reads the EXIF orientation from the file at path and rotates only for 90, 180 and 270.
		// Normal, mirrored and missing tags leave the bitmap unchanged, and so does an
		// IOException. For example, ROTATE_90 on a 4000x3000 bitmap returns a 3000x4000 bitmap.
		// The result is null if rotateImage runs out of memory.
		ExifInterface ei;
		try {
			ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {

			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateImage(bitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateImage(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateImage(bitmap, 270);
				break;
			default:
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Builds a filtered, rotated copy of the whole source bitmap. It returns null instead of
	 * throwing when the copy does not fit in memory.
	 */
	private static Bitmap rotateImage(Bitmap source, float angle) {
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		try {
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		return bitmap;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Logger.INFO("passcode",
				"on activity result called in capture camera fragment");
		// Both flags are set for every result, including cancelled ones, before resultCode is
		// checked. A result that is not OK does nothing else.
		AvidBaseActivity.skipPasscode = true;
		AvidFragmentBaseActivity.isFromAnotherActivity = true;
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			// To get image for private/device library
			case 0:

				// Passing false makes getPath use the picked Uri, or mCapturedImageURI when the
				// intent has no data.
				String filePathGalleryImage = getPath(data, false);
				/*
				 * If the file can't be decoded locally, it is loaded through
				 * the image loader and stored in the temp file
				 */
				if (filePathGalleryImage != null) {
					gallaryImageBitmap = BitmapFactory
							.decodeFile(filePathGalleryImage);

					// A null decode means the path could not be read as a local image file. The
					// same string is then requested through the shared Volley image loader.
					if (gallaryImageBitmap == null) {
						// The progress bar is hidden either in onErrorResponse or at the start of
						// prepareAndPassImage.
						showProgressBarApi("AvidBaseFragment");
						AppRestClient.getImageLoader().get(
								filePathGalleryImage,
								new ImageLoader.ImageListener() {
									/**
									 * @param container
									 * @param isCached
									 *            A flag to indicate if the pixel
									 *            data was retrieved from local
									 *            cache or not
									 */
									@Override
									public void onResponse(
											final ImageLoader.ImageContainer container,
											boolean isCached) {

										// The listener can be called without pixels. The null
										// check skips those calls, so only a bitmap that actually
										// arrived is saved and passed on.
										gallaryImageBitmap = container
												.getBitmap();
										if (gallaryImageBitmap != null) {
											// The loaded bitmap is written to the temp file, and
											// that file's path goes on with request code 5, the
											// gallery crop code.
											saveBitmap(gallaryImageBitmap);
											prepareAndPassImage(
													AppConstant.TEMP_FILE_NAME,
													5);
										}
									}

									@Override
									public void onErrorResponse(
											VolleyError error) {

										// hide ProgressBar
										hideProgressBarApi();
										showToast(error.getMessage());
									}
								});
					} else {
						// if it is successfully gets image from local storage
						prepareAndPassImage(filePathGalleryImage,
								5);
					}

				} else {
					showToast("Couldn't open the file.");
				}

				break;

			// To get image for Taken a new image
			case 1:

				// Passing true selects the camera read-back in getPath, which depends on
				// hasImageCaptureBug.
				String filePathCameraImage = getPath(data, true);
				if (filePathCameraImage == null) {
					showToast(getResources().getString(R.string.camera_error));
				} else if (!isFromChat && !isPrivateLib) {
					sendImageToCrop(filePathCameraImage,
							3);
				} else {
					// In chat or the private library, the menu is removed and the self-destruct UI
					// is shown in the third layout. On confirm, the photo is prepared in place and
					// delivered as extraDelete. On launch, the preview is decoded from the file,
					// scaled, and rotated by the photo's own EXIF data.
					removeCameraFragment();

					SelfDesIHelper ISelfDesIHelper = new SelfDesIHelper() {

						@Override
						public void onTickYesSelf(boolean isSd) {
							setImageFromGallery(filePathCameraImage, isSd, true);
						}

						@Override
						public void onLaunch(ImageView v) {

							File imgFile = new File(filePathCameraImage);
							Bitmap myBitmap = BitmapFactory
									.decodeFile(imgFile.getAbsolutePath());
							// Scale Down Bitmap
							Bitmap scaledBitmap = AppImageUtils
									.getScaledBitmap(myBitmap);
							myBitmap = imageOreintationValidator(scaledBitmap,
									filePathCameraImage);
							v.setImageBitmap(myBitmap);
						}
					};

					replaceFragment(
							R.id.activity_avid_base_no_footer_third_layout,
							"SELF_DESTRUCT_UI_FRAGMENT",
							"",
							getSelfDesUIFragmentInstance(isFromChat,
									isPrivateLib, filePathCameraImage,
									true, ISelfDesIHelper),
							0,
							0,
							0,
							0,
							true,
							false);
				}

				break;
			// Code 5 is a cropped gallery image, so its extraDelete flag is false. Code 3 is a
			// cropped camera photo, so its flag is true.
			case 5:
				handleCropResult(data, false);
				break;
			case 3:
				handleCropResult(data, true);
				break;

			case 4:
				// The DURATION column is in milliseconds. For example, a 12000 ms video is
				// rejected outside chat, because 12000 > 10000, with the message "... 10 sec". The
				// same video is accepted in chat, where the limit is 30000.
				int requiredDuration = 0;
				try {

					if (isFromChat || isPrivateLib) {
						requiredDuration = 30000;
					} else {
						requiredDuration = 10000;
					}
					Uri selectedVideo = data.getData();
					Cursor c = MediaStore.Video.query(ctx.getContentResolver(),
							selectedVideo, new String[] { MediaStore.Video.VideoColumns.DURATION });
					c.moveToFirst();
					// A video with no recorded duration is treated as an unsupported format.
					if (c.getString(0) != null) {

						if (Integer.parseInt(c.getString(0)) > requiredDuration) {
							showToast(ctx
									.getString(R.string.video_length_exceeded_msg)
									+ " "
									+ requiredDuration/1000 + " sec");
						} else {

							String filePathGalleryVideo = getPath(data, false);
							File imgFile = new File(filePathGalleryVideo);

							if (imgFile.exists()) {
								// A null micro thumbnail means the video could not be decoded, so
								// the file is rejected before anything is delivered.
								Bitmap bMapSmall = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(),
								MediaStore.Images.Thumbnails.MICRO_KIND);

								if (bMapSmall == null) {
									showToast(getString(R.string.unsupported_file_format));
								} else {

									CapturedData capturedVideo = new CapturedData();
									capturedVideo.setFilePath(filePathGalleryVideo);
									Bitmap bMapLarge = ThumbnailUtils.createVideoThumbnail(filePathGalleryVideo,
														MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
									// Both thumbnails are cut to circles before they are stored.
									// The preview in openFragmentVideo makes its own full-screen
									// thumbnail instead.
									capturedVideo.setSmallImage(Utils.getCircularBitmap(bMapSmall));
									capturedVideo.setLargeImage(Utils.getCircularBitmap(bMapLarge));
									capturedVideo.setImage(false);

									openFragmentVideo(capturedVideo);
								}
							}
						}
					} else {
						showToast(getString(R.string.unsupported_file_format));
					}


					c.close();
				} catch (Exception e) {

				}

			}
		}
	}

	private void handleCropResult(Intent data, boolean isExtraDelete) {
		// Nothing happens when the crop result has no path or the file is missing, and in that
		// case the menu stays open.
		String crop_filePath = data.getStringExtra(CropImage.IMAGE_PATH);
		if (crop_filePath != null) {
			File imgFile = new File(crop_filePath);
			if (imgFile.exists()) {
				// Crop rectangle corners sent back by the crop activity. A corner that is absent
				// defaults to 0.
				float x1 = data.getFloatExtra("x1", 0);
				float y1 = data.getFloatExtra("y1", 0);
				float x2 = data.getFloatExtra("x2", 0);
				float y2 = data.getFloatExtra("y2", 0);
				CapturedData capturedImage = new CapturedData();
				capturedImage.setX1(x1);
				capturedImage.setY1(y1);
				capturedImage.setX2(x2);
				capturedImage.setY2(y2);
				capturedImage.setFilePath(crop_filePath);
				capturedImage.setImage(true);
				// The large image is decoded from test.jpg at the external storage root, which is
				// then deleted. If that file is absent, the large image is null.
				File croppedImgFile = new File(
						Environment.getExternalStorageDirectory()
								+ File.separator + "test.jpg");
				Bitmap largeBitmap = BitmapFactory
						.decodeFile(croppedImgFile.getAbsolutePath());
				capturedImage.setLargeImage(largeBitmap);
				capturedImage.setExtraDelete(isExtraDelete);
				croppedImgFile.delete();

				// The private library receives result code -1, and every other caller receives -2.
				if (isPrivateLib) {
					mICamera.onDataReceive(capturedImage,
							-1);
				} else {
					mICamera.onDataReceive(capturedImage,
							-2);
				}

				removeCameraFragment();
			}
		}
	}

	/**
	 * Every case 0 route ends here, so the progress bar shown for the image loader is hidden
	 * whichever path was taken.
	 */
	private void prepareAndPassImage(final String filePath, int requestCode) {
		// hide ProgressBar
		hideProgressBarApi();

		// Outside chat and the private library, the image goes to crop with the code it came with
		// (5 from case 0).
		if (!isFromChat && !isPrivateLib) {
			sendImageToCrop(filePath, requestCode);
		} else {
			removeCameraFragment();

			SelfDesIHelper ISelfDesIHelper = new SelfDesIHelper() {

				// Gallery images are prepared as a copy (false), so the user's original file is
				// never rewritten.
				@Override
				public void onTickYesSelf(boolean isSd) {
					setImageFromGallery(filePath, isSd, false);
				}

				@Override
				public void onLaunch(ImageView v) {
					// Scale Down Bitmap
					gallaryImageBitmap = AppImageUtils
							.getScaledBitmap(gallaryImageBitmap);
					Bitmap rotatedBitmap = imageOreintationValidator(
							gallaryImageBitmap, filePath);
					v.setImageBitmap(rotatedBitmap);
				}
			};
			replaceFragment(
					R.id.activity_avid_base_no_footer_third_layout,
					"SELF_DESTRUCT_UI_FRAGMENT",
					"",
					getSelfDesUIFragmentInstance(isFromChat, isPrivateLib,
							filePath, Utils.isImageFile(filePath),
							ISelfDesIHelper),
					0,
					0,
					0,
					0,
					true,
					false);
		}
	}

	/**
	 * Used to get video image path
	 * 
	 * @param filepath
	 * @return
	 */
	public String getPathVideoImage(String filepath) {

		// Writes the frame at 30 seconds of the video to video.png at the external storage root,
		// and returns that path whether or not the write succeeded. getFrameAtTime takes
		// microseconds, so 30000000 is 30 s, and OPTION_CLOSEST_SYNC picks the nearest sync frame.
		// PNG is lossless, so the quality value of 85 has no effect.
		File dir = new File(filepath);

		if (!dir.exists())
			dir.mkdirs();

		File file = new File(Environment.getExternalStorageDirectory(),
				("/video.png"));

		try {
			FileOutputStream fOut = new FileOutputStream(file);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(filepath);
			Bitmap myBitmap = retriever
					.getFrameAtTime(30000000,
							MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			myBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
			myBitmap.recycle();
		} catch (Exception e) {
		}

		return file.getAbsolutePath();
	}

	private void sendImageToCrop(String filePath, int requestCode) {
		// Request code 3 crops the app's own camera capture; a gallery photo is cropped from a copy.
		filePath = saveOutput(filePath, requestCode == 3);
		// The crop activity reports back under the same request code, so code 3 or 5 reaches the
		// matching case in onActivityResult.
		Intent intent = new Intent(ctx, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, filePath);
		intent.putExtra(CropImage.SCALE, true);
		intent.putExtra("circleCrop", "");
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Used for confirm the correct orientation of the file
	 *
	 * @param filepath
	 */
	private Bitmap adjustOrientation(final String filepath,
			Bitmap imageToBeCropped) {
		// Rotates by the EXIF angle from getFileRotation. An angle of 0 still returns a new bitmap
		// of the same size.
		final Matrix matrix = new Matrix();
		int rotation = getFileRotation(filepath);
		matrix.postRotate(rotation);
		return Bitmap.createBitmap(imageToBeCropped, 0, 0,
				imageToBeCropped.getWidth(), imageToBeCropped.getHeight(),
				matrix, true);
	}

	/**
	 * Used to get image rotation angle
	 * 
	 * @param filepath
	 * @return
	 */
	private int getFileRotation(final String filepath) {

		// An unreadable file or a missing tag gives 0. The default value 1 used here is
		// ORIENTATION_NORMAL.
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(filepath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rotate;
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds, and the stream is reopened
	 * because that pass consumes it. Files that Utils.isImageFile rejects get a micro video
	 * thumbnail instead, which ignores the sample size. The bitmap is then rotated by EXIF. An
	 * open or read failure returns null.
	 */
	private Bitmap getBitmap(String path) {

		Uri uri = Uri.fromFile(new File(path));
		ContentResolver mContentResolver = ctx.getContentResolver();
		InputStream in = null;
		try {
			final int IMAGE_MAX_SIZE = 1024; 
			in = mContentResolver.openInputStream(uri);
			 
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			 
			int scale = 1;
			// For example, a 3000x2000 image gives 1024/3000 = 0.341. log(0.341)/log(0.5) = 1.55,
			// which rounds to 2, so scale = 2^2 = 4 and the image decodes at 750x500. Images of
			// 1024 px or less on both sides keep scale 1.
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			 
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = mContentResolver.openInputStream(uri);
			Bitmap b = null;
			if (Utils.isImageFile(path))
				b = BitmapFactory.decodeStream(in, null, o2);
			else
				b = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);

			in.close();
			return adjustOrientation(path, b);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return null;
	}

	/**
	 * Get file full path
	 *
	 * @param data
	 * @param isCameraImage
	 * @return
	 */
	private String getPath(final Intent data, boolean isCameraImage) {
		String filePath = null;


		try {
			Uri _uri = null;
			// On flagged devices the camera wrote to getStorageDirectory(). That file is copied
			// into MediaStore, and the copy's Uri is queried. The file is then deleted, and a
			// failed delete is only logged.
			if (AppUtil.hasImageCaptureBug() && isCameraImage == true) {
				File fi = getStorageDirectory();
				try {
					_uri = Uri.parse(MediaStore.Images.Media.insertImage(ctx.getContentResolver(), fi.getAbsolutePath(), null, null));
					if (_uri != null) {
						boolean deleted = fi.delete();
						if (!deleted) {
							Logger.INFO("logMarker", "Failed to delete " + fi);
						}
					} else {
						return filePath;
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// Camera apps may return no intent, or an intent with no data, so the Uri inserted
				// in onOpenCameraImage is used in both cases.
				if (data == null) {
					_uri = mCapturedImageURI;
				} else if (data.getData() == null) {
					_uri = mCapturedImageURI;
				} else {
					_uri = data.getData();
				}
			}

			// The DATA column holds the file-system path. An empty cursor leaves filePath null,
			// and callers treat null as an error.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			cursor = ctx.getContentResolver().query(_uri, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
				cursor.close();
			}


		} catch (Exception e) {
			if(cursor != null) cursor.close();
		} finally {
			if(cursor != null) cursor.close();
		}
		return filePath;
	}

	/**
	 * Writes a downscaled, rotation-corrected PNG of the image at filePath, in place when inPlace,
	 * else to the temp file so the user's own photo is left as it is, and returns the path of the
	 * prepared image. Nothing is written, and filePath is returned, when getBitmap returns null.
	 */
	private String saveOutput(String filePath, boolean inPlace) { // This method prepare image like it should be after crop.
		Bitmap croppedImage = getBitmap(filePath);
		if (croppedImage != null) {
			OutputStream outputStream = null;
			try {
				// The temp file path is shared with saveBitmap, so a gallery copy and a loader
				// download both end up in the same file.
				File file = new File(inPlace ? filePath : AppConstant.TEMP_FILE_NAME);
				file.createNewFile();
				outputStream = new FileOutputStream(file);
				if (outputStream != null) {
					// PNG is lossless, so the quality value of 10 has no effect. Any size
					// reduction comes from the sampling in getBitmap.
					croppedImage.compress(Bitmap.CompressFormat.PNG, 10,outputStream);
				}
				return file.getPath();
			} catch (IOException ignored) {
			}
		}
		return filePath;
	}

	@Override
	public boolean onBackPressed() {
		// Returns false and only hides the background. Unlike the cross button, it does not
		// schedule a removal.
		hideTranculentbg();
		return false;
	}

	/**
	 * Writes the bitmap at full quality to the temp file. Case 0 then passes that same path to
	 * prepareAndPassImage.
	 */
	public void saveBitmap(Bitmap bm) {
		try {
			FileOutputStream stream = new FileOutputStream(AppConstant.TEMP_FILE_NAME);
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		} catch (Exception e) {
		}
	}

    /**
     * The menu is removed, and the self-destruct UI takes the mIdCameraFragment container with
     * slide animations. On confirm, the SD flag is set and the video is delivered with code -2. On
     * launch, a full-screen, non-circular thumbnail is built for the preview.
     */
    private void openFragmentVideo(final CapturedData capturedVideo) {

        removeCameraFragment();

        SelfDesIHelper ISelfDesIHelper = new SelfDesIHelper() {

            @Override
            public void onTickYesSelf(boolean isSD) {
                capturedVideo.setSD(isSD);
                mICamera.onDataReceive(capturedVideo, -2);
            }

            @Override
            public void onLaunch(ImageView v) {


                Bitmap bMapLarge = ThumbnailUtils.createVideoThumbnail(capturedVideo.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                v.setImageBitmap(AppImageUtils.getScaledBitmap(bMapLarge));
            }
        };

        replaceFragment(
                mIdCameraFragment,
                "SELF_DESTRUCT_UI_FRAGMENT",
                "",
                getSelfDesUIFragmentInstance(isFromChat, isPrivateLib, capturedVideo.getFilePath(), false, ISelfDesIHelper),
                R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true,
                false);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This local Bundle shadows the static field b. Every flag and the callback come from
		// these arguments, so without arguments they keep their defaults and mICamera stays null.
		Bundle b = getArguments();
		if (b != null) {
			mICamera = (ImageVideoManager.ImageVideoData) b.getParcelable("ImageVideoData");
			mIdCameraFragment = b.getInt("ID");
			isSplashActivity = b
					.getBoolean("isSplashActivity");
			isPrivateLib = b.getBoolean("isPrivateLib");
			isFromChat = b.getBoolean("isFromChat");
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Like onStop, onDetach and onDestroyView, this callback only logs under the camera tag and
	 * then calls the base class.
	 */
	@Override
	public void onDestroy() {
		Logger.INFO("camera",
				"onDestroy called in capture camera fragment");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Logger.INFO("camera",
				"onDetach called in capture camera fragment");
		super.onDetach();
	}

	@Override
	public void onStop() {
		Logger.INFO("camera", "onStop called in capture camera fragment");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Logger.INFO("camera",
				"onDestroyView called in capture camera fragment");
		super.onDestroyView();
	}

}
