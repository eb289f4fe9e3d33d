package com.garlador.aviddev.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.OnBlockedUserListener;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Asks before a photo or video is deleted from the private library; the answer goes to the
 * OnBlockedUserListener passed in the arguments.
 */
public class ConfirmDeletePrivateFragment extends AvidBaseFragment {

	private static final String TAG = "CONFIRM_IMAGE_DELETE_FRAGMENT";

	private CheckBox dontPromptCheckBox;
	private OnBlockedUserListener listener;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			listener = (OnBlockedUserListener) b.getParcelable("OnBlockedUserListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_confirm_dialog, container, false);
		((TextView) view.findViewById(R.id.tv_confirm_text)).setText("Delete this item from your private library?");
		dontPromptCheckBox = (CheckBox) view.findViewById(R.id.cb_confirm_dont_prompt);
		view.findViewById(R.id.iv_confirm_no).setOnClickListener(this);
		view.findViewById(R.id.iv_confirm_yes).setOnClickListener(this);
		view.findViewById(R.id.rl_confirm_root).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_confirm_no:
			removeFragmentWithAnimation(TAG);
			listener.isCrossClicked();
			break;
		case R.id.iv_confirm_yes:
			// A checked "don't ask again" means confirmation is no longer required.
			PreferenceKeeper.getInstance().setIsDeletePriConfirmationRequired(!dontPromptCheckBox.isChecked());
			removeFragmentWithAnimation(TAG);
			listener.isTickClicked();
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
