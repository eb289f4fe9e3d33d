package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.view.CustomTextView;
import com.garlador.aviddev.viewadapter.BlockUserViewAdapter;

/**
 * This class displays all the blocked users from the user. It has an listview
 * to display them. The blocked users are loaded using <code>UserDao</code>.
 * 
 *
 */
@SuppressLint("ValidFragment")
public class BlockedUserFragment extends AvidBaseFragment implements

		LoaderManager.LoaderCallbacks<Cursor> {

	private ListView list_view_blocked_user;

	private View view;
	private BlockUserViewAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_blocked_user, container,
				false);

		setUI();
		return view;
	}

	private void setUI() {
		adapter = new BlockUserViewAdapter(
				(AvidFragmentBaseActivity) getActivity());
		list_view_blocked_user = (ListView) view
				.findViewById(R.id.list_view_blocked_user);
		list_view_blocked_user.setAdapter(adapter);
		// Loader id 0; the cursor from UserDao arrives in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// this returns the blocked user cursor loader
		return UserDao.getBlockedUsers(getActivity());
	}

	// ******************************************************************************************
	// BELOW CALLBACK GIVES THAT CURSOR
	// ******************************************************************************************

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		CustomTextView blockText = (CustomTextView) view
				.findViewById(R.id.blocked_empty_text);
		// The cursor is swapped in whether or not it has rows; an empty result also shows the
		// empty text with the border hidden.
		if (cursor.getCount() > 0) {
			blockText.setVisibility(View.GONE);
			// swap the cursor to list adapter
			adapter.swapCursor(cursor);
		} else {
			adapter.swapCursor(cursor);
			blockText.setText(getActivity().getResources().getString(
					R.string.user_blocked_text));
			blockText.setVisibility(View.VISIBLE);
			view.findViewById(R.id.blocked_border).setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Detaches the adapter so the list stops reading the old cursor.
		list_view_blocked_user.setAdapter(null); // Remove the adapter for list
													// view
	}

	
	
	@Override
	public boolean onBackPressed() {

		return false;
	}
}
