/*
 * Takes the premium users response for BrowseUserFragment. onSuccess clears the fragment's
 * in-progress flag, reports the user count, hides both progress bars and records the browse time,
 * then stores the users in a background task. That task clears stored browse data when isFirstCall
 * is set, adds any users handed in through setUsersPendingToBeSaved, marks every user as unblocked
 * browse data with its lat/lng set, bulk-inserts them and empties the pending list. isFirstCall
 * and the pending list are set by the caller, then read and changed on the background thread.
 */
package com.garlador.aviddev.api.handlers;

import android.os.AsyncTask;
import android.widget.Toast;

import com.garlador.aviddev.api.output.BrowseUserResult;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.BrowseUserFragment;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.List;

public class BrowsePremiumUserResponseHandler extends AppResponseListener<BrowseUserResult.UserList> {

    private final BrowseUserFragment fragment;
    private boolean isFirstCall;
    private List<Profile> usersPendingToBeSaved;

    /**
     * The list passed here is kept by reference: the background task appends it to the response
     * and then clears it in place, so the caller's list is emptied too.
     */
    public void setUsersPendingToBeSaved(List<Profile> usersPendingToBeSaved) {
        this.usersPendingToBeSaved = usersPendingToBeSaved;
    }

    public BrowsePremiumUserResponseHandler(BrowseUserFragment fragment) {
        super(BrowseUserResult.UserList.class,fragment.getActivity());
        this.fragment=fragment;
    }

    @Override
    public void onSuccess(BrowseUserResult.UserList list , Long currentTime) {
        fragment.setReqInProgress(false);
        // A null user list is reported as 0 users.
        fragment.premiumResponseArrived(list.getUsers() == null ? 0 : list.getUsers().size());
        fragment.hideProgressBarApi();
        fragment.hideProgressBar();
        PreferenceKeeper.setBrowseTime(AppUtil.getCurrentTime(false));
        addDataInDB(list);
    }

    private void addDataInDB(BrowseUserResult.UserList list) {
        new AsynBrowse(list).execute();

    }
    @Override
    public void onError(ErrorObject error) {
        fragment.setReqInProgress(false);
        // On error only the in-progress flag is reset, and the server message is shown as a long
        // toast.
        Toast.makeText(fragment.getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    public void setIsFirstCall(boolean isFirstCall) {
        this.isFirstCall=isFirstCall;
    }

    public boolean getIsFirstCall() {
        return this.isFirstCall;
    }

    class AsynBrowse extends AsyncTask<Void, Void, Integer> {
        private final BrowseUserResult.UserList list;

        public AsynBrowse(BrowseUserResult.UserList list) {
            this.list=list;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Logger.INFO("browse","onSucess called in premium");
            // Only the first response after setIsFirstCall(true) wipes earlier browse data. The
            // flag is reset here, so later responses add to that data.
            if (isFirstCall) {
                isFirstCall=false;
               UserDao.clearBrowseData();
            }
            // Pending users are merged, and all users marked, whenever the response has a list,
            // even an empty one.
            if (list.getUsers()!= null) {
                if (usersPendingToBeSaved != null && !usersPendingToBeSaved.isEmpty())
               list.getUsers().addAll(usersPendingToBeSaved);
               for (Profile p:list.getUsers()){
                   p.setLatLng();
                   p.setIsBrowseData(true);
                   p.setIsBlock(false);
               }
            }
            int records = UserDao.bulkInsert(null, list.getUsers());
            if (usersPendingToBeSaved != null)
               usersPendingToBeSaved.clear();
            return records;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of -1 skips the update; any other count, 0 included, goes to showEmptyView.
            if(result!=null && result!=-1) {
                fragment.showEmptyView(result);
            }
        }
    }
}
