/*
 * Shows the shared confirm dialog with a question. A tick stores the "don't ask again" answer
 * through setConfirmationRequired, closes the dialog and calls the listener; a cross closes it and
 * calls the listener too. Subclasses reuse this flow and change only the tag, the question and
 * which preference is written.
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
import com.garlador.aviddev.intrface.OnBlockedUserListener;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Asks before a user is blocked or unblocked; the answer goes to the OnBlockedUserListener
 * passed in the arguments.
 */
public class ConfirmBlockedUserFragment extends AvidBaseFragment {

	/**
	 * The tag this dialog removes itself by, in both answers.
	 */
	private final String fragmentTag;
	private final String question;

	private CheckBox dontPromptCheckBox;
	private OnBlockedUserListener listener;

	public ConfirmBlockedUserFragment() {
		this("CONFIRM_IMAGE_DELETE_FRAGMENT", "Change the block status of this user?");
	}

	/** For the other confirmations that answer an OnBlockedUserListener: their tag and question. */
	protected ConfirmBlockedUserFragment(String tag, String question) {
		this.fragmentTag = tag;
		this.question = question;
	}

	/** Stores the "don't ask again" answer. */
	protected void setConfirmationRequired(boolean required) {
		PreferenceKeeper.getInstance().setIsBlockedConfirmationRequired(required);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// Taken from the arguments as a Parcelable stored under the key
			// "OnBlockedUserListener" and cast to the listener type.
			listener = (OnBlockedUserListener) b.getParcelable("OnBlockedUserListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_confirm_dialog, container, false);
		((TextView) view.findViewById(R.id.tv_confirm_text)).setText(question);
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
			// In both answers the dialog is removed before the listener runs.
			removeFragmentWithAnimation(fragmentTag);
			listener.isCrossClicked();
			break;
		case R.id.iv_confirm_yes:
			// A checked "don't ask again" means confirmation is no longer required.
			setConfirmationRequired(!dontPromptCheckBox.isChecked());
			removeFragmentWithAnimation(fragmentTag);
			listener.isTickClicked();
			break;
		default:
			// Any other wired click, the root included, goes to the base fragment.
			super.onClick(v);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
