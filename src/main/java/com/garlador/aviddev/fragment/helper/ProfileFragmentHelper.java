/*
 * Holds the attribute tables, all indexed alike, and builds the tappable rows that both the
 * profile screen and the filter drawer use to edit them. addSelector finds a label through LABELS
 * and choices through CHOICES using the same index as KEYS. It keeps its own copy of the selection
 * and reports changes through a SelectionChangeListener. uploadPrimaryMedia sends a capture with
 * its crop box and stores the returned media as the profile's primary media.
 */
package com.garlador.aviddev.fragment.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.subfragment.SubscriptionSeeCurrentPlanFragment;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.AppImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the my-profile screen and the filter drawer: the profile attributes with their
 * choices and the selector rows that edit them, the primary photo upload and the plan screen.
 */
public class ProfileFragmentHelper {

	/**
	 * Label passed with the upload request and its progress-bar calls.
	 */
	private static final String API_TAG = "ProfileFragmentHelper";

	/**
	 * Attribute keys, in the order of FilterFragmentHelper's listeners; they are the field names
	 * of MetaData and FilterMetaData.
	 */
	public static final String[] KEYS = { "upFor", "orientation", "bodyType", "temperament", "size",
			"hivStatus", "height", "drink", "eyeColor", "role", "persona", "bodyHair", "cut", "ethnicity",
			"outTo", "smoke", "hairColor" };

	/**
	 * Index of each attribute's label in R.array.User_Detail_Key.
	 */
	private static final int[] LABELS = { 1, 2, 4, 6, 8, 10, 12, 14, 16, 3, 5, 7, 9, 11, 13, 15, 17 };

	/**
	 * Choice lists, indexed like KEYS. The picked strings themselves are what gets stored. A
	 * stored value missing from its list still shows in the row text, but it is not ticked in the
	 * dialog.
	 */
	private static final String[][] CHOICES = {
			{ "Chat", "Dates", "Friends", "Networking", "Relationship", "Right now" },
			{ "Gay", "Bi", "Straight", "Queer", "Trans" },
			{ "Slim", "Average", "Athletic", "Muscular", "Large" },
			{ "Calm", "Cheerful", "Shy", "Outgoing", "Serious" },
			{ "Small", "Medium", "Large" },
			{ "Negative", "Positive", "Undetectable", "Unknown" },
			{ "Under 160 cm", "160-170 cm", "170-180 cm", "180-190 cm", "Over 190 cm" },
			{ "Never", "Socially", "Often" },
			{ "Brown", "Blue", "Green", "Grey", "Hazel" },
			{ "Top", "Bottom", "Versatile" },
			{ "Geek", "Jock", "Bear", "Twink", "Daddy", "Otter", "Cub" },
			{ "Smooth", "Some", "Hairy" },
			{ "Cut", "Uncut" },
			{ "Asian", "Black", "Latino", "Middle Eastern", "Mixed", "White", "Other" },
			{ "Everyone", "Friends", "Family", "Nobody" },
			{ "Never", "Socially", "Often" },
			{ "Black", "Brown", "Blond", "Red", "Grey", "Bald" } };

	/**
	 * Shows the current plan after a purchase.
	 */
	public static void openUserCart(AvidBaseFragment fragment) {
		fragment.replaceFragment(R.id.base_fragment_body_layout, "SUBSCRIPTION_SEE_CURRENT_PLAN_FRAGMENT", "",
				new SubscriptionSeeCurrentPlanFragment(), 0, 0, 0, 0, true, false);
	}

	/**
	 * Adds a row "label: values" for attribute index attr to container. A tap opens the choices
	 * (several when multiple is true, else one) and reports the new selection to listener.
	 */
	public static void addSelector(final Context context, LinearLayout container, final int attr,
			List<String> selected, final boolean multiple, final ProfileFragment.SelectionChangeListener listener) {
		// attr indexes LABELS, so it must lie within 0..16; e.g. attr 9 (role) reads label entry
		// 3.
		final String label = context.getResources().getStringArray(R.array.User_Detail_Key)[LABELS[attr]];
		// A private copy: dialog edits never change the caller's list, and null starts empty.
		final ArrayList<String> current = selected == null ? new ArrayList<String>() : new ArrayList<String>(selected);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setTag(KEYS[attr]);
		// 8 dp in pixels, e.g. 16 px at density 2.0; the cast drops any fraction.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		TextView labelView = new TextView(context);
		labelView.setText(label);
		// Width 0 with weight 1 on both views gives label and value equal halves of the row.
		row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final TextView valueView = new TextView(context);
		valueView.setText(join(current));
		row.addView(valueView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] choices = CHOICES[attr];
				AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(label);
				if (multiple) {
					// Rebuilt from current on every tap, so ticks left when the dialog is
					// dismissed without OK are dropped.
					final boolean[] checked = new boolean[choices.length];
					for (int i = 0; i < choices.length; i++) {
						checked[i] = current.contains(choices[i]);
					}
					builder.setMultiChoiceItems(choices, checked, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							checked[which] = isChecked;
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK rebuilds the selection in choice-list order, not in the order the
							// items were tapped.
							current.clear();
							for (int i = 0; i < choices.length; i++) {
								if (checked[i]) {
									current.add(choices[i]);
								}
							}
							valueView.setText(join(current));
							// The listener gets a copy, so later taps cannot change a list it
							// kept.
							listener.onSelectionChanged(new ArrayList<String>(current));
						}
					});
				} else {
					// -1 shows no item checked, both when nothing is selected and when the stored
					// value is not in the list.
					int index = current.isEmpty() ? -1 : java.util.Arrays.asList(choices).indexOf(current.get(0));
					builder.setSingleChoiceItems(choices, index, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A single tap both closes the dialog and commits the choice; there is
							// no OK button.
							dialog.dismiss();
							current.clear();
							current.add(choices[which]);
							valueView.setText(join(current));
							listener.onSelectionChanged(new ArrayList<String>(current));
						}
					});
				}
				builder.show();
			}
		});
		container.addView(row);
	}

	private static String join(List<String> values) {
		// An empty selection shows as "-". Otherwise values are joined with ", ", e.g. Top and
		// Bottom give "Top, Bottom".
		if (values.isEmpty()) {
			return "-";
		}
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Uploads data (a cropped photo or a video) as the primary media of my profile and stores
	 * the result; imageView, when given, shows it.
	 */
	public static void uploadPrimaryMedia(final AvidBaseActivity activity, CapturedData data,
			final AppImageView imageView) {
		activity.showProgressBarApiBase(API_TAG);
		// Sends the file path, the crop corners (x1, y1) to (x2, y2), the media type as "image" or
		// "video", the rotation and the flip.
		AppRestClient.getClient().sendRequest(AppRequestBuilder.uploadMediaWithCoords(data.getFilePath(),
				data.getX1(), data.getY1(), data.getX2(), data.getY2(), data.isImage() ? "image" : "video",
				data.getRotation(), data.getFlip(), new AppResponseListener<MediaContent>(MediaContent.class, activity) {
					@Override
					public void onSuccess(MediaContent content, Long serverTime) {
						activity.hideProgressBarApiBase();
						Profile profile = PreferenceKeeper.getProfile();
						// The returned media becomes the stored primary media even when no
						// imageView is given.
						profile.setPrimaryMedia(content);
						PreferenceKeeper.saveProfile(profile);
						if (imageView != null) {
							imageView.setImage(content, R.drawable.user_image);
						}
					}

					@Override
					public void onError(ErrorObject error) {
						// On failure the progress bar is hidden and the server message is shown;
						// the stored profile is not changed.
						activity.hideProgressBarApiBase();
						activity.showToast(error.getErrorMessage());
					}
				}), API_TAG);
	}
}
