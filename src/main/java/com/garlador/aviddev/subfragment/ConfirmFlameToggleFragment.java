/*
 * Shows the shared confirm dialog about marking the user's own profile hot. A tick writes the
 * "don't ask again" box to the flame-confirmation preference. Both answers close the dialog and
 * then call the OnHotIconClick if one is set.
 */
package com.garlador.aviddev.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.OnHotIconClick;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Asks before the own profile is marked hot; the answer goes to the OnHotIconClick given to
 * getInstance, which may be null.
 */
public class ConfirmFlameToggleFragment extends AvidBaseFragment {

	private static final String TAG = "CONFIRM_FLAME_TOGGLE_FRAGMENT";

	private CheckBox dontPromptCheckBox;
	private OnHotIconClick onHotIconClick;

	/**
	 * The callback is kept only in a field, not in the arguments, so an instance made by the
	 * no-argument constructor has none and both answers just close the dialog.
	 */
	public static ConfirmFlameToggleFragment getInstance(OnHotIconClick onHotIconClick) {
		ConfirmFlameToggleFragment fragment = new ConfirmFlameToggleFragment();
		fragment.onHotIconClick = onHotIconClick;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_confirm_dialog, container, false);
		((TextView) view.findViewById(R.id.tv_confirm_text)).setText("Let everyone see you are feeling hot?");
		dontPromptCheckBox = (CheckBox) view.findViewById(R.id.cb_confirm_dont_prompt);
		view.findViewById(R.id.iv_confirm_no).setOnClickListener(this);
		view.findViewById(R.id.iv_confirm_yes).setOnClickListener(this);
		// The root is wired as well, so its clicks reach the base fragment's handling through the
		// default branch.
		view.findViewById(R.id.rl_confirm_root).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_confirm_no:
			removeFragmentWithAnimation(TAG);
			if (onHotIconClick != null) {
				onHotIconClick.isCrossClicked();
			}
			break;
		case R.id.iv_confirm_yes:
			// A checked "don't ask again" means confirmation is no longer required.
			PreferenceKeeper.getInstance().setIsFlameConfirmationRequire(!dontPromptCheckBox.isChecked());
			removeFragmentWithAnimation(TAG);
			if (onHotIconClick != null) {
				onHotIconClick.isTickClicked();
			}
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
