/*
 * Shows the shared confirm dialog about adding a favourite. The IConfirmFav is told when the
 * dialog opens, when the "don't ask again" box changes and what the answer is. Only a tick writes
 * the box to the favourite-confirmation preference; a cross leaves that preference as it was.
 */
package com.garlador.aviddev.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.IConfirmFav;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Asks before a user is made a favourite; the answer goes to the IConfirmFav passed in the
 * arguments.
 */
public class ConfirmFavoriteFragment extends AvidBaseFragment {

	private static final String TAG = "CONFIRM_FAVORITE_FRAGMENT";

	private CheckBox dontPromptCheckBox;
	private IConfirmFav iConfirmFav;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// Taken from the arguments under the key "IConfirmFav".
			iConfirmFav = (IConfirmFav) b.getParcelable("IConfirmFav");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_confirm_dialog, container, false);
		((TextView) view.findViewById(R.id.tv_confirm_text)).setText("Add this user to your favourites?");
		dontPromptCheckBox = (CheckBox) view.findViewById(R.id.cb_confirm_dont_prompt);
		view.findViewById(R.id.iv_confirm_no).setOnClickListener(this);
		view.findViewById(R.id.iv_confirm_yes).setOnClickListener(this);
		view.findViewById(R.id.rl_confirm_root).setOnClickListener(this);
		// Fires on each toggle, so a box that is checked and then unchecked reports twice.
		dontPromptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				iConfirmFav.checkedDontPrompt(isChecked);
			}
		});
		// Called on each view creation, so a rebuilt view reports the launch again.
		iConfirmFav.launched();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_confirm_no:
			removeFragmentWithAnimation(TAG);
			// In both branches the dialog is removed before the callback runs.
			iConfirmFav.canceled();
			break;
		case R.id.iv_confirm_yes:
			// A checked "don't ask again" means confirmation is no longer required.
			PreferenceKeeper.getInstance().setIsFavoriteConfirmationRequired(!dontPromptCheckBox.isChecked());
			removeFragmentWithAnimation(TAG);
			iConfirmFav.fav();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
