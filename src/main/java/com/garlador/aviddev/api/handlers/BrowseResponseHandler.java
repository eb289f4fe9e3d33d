/*
 * Takes the browse users response for BrowseUserFragment. onSuccess reports the user count, clears
 * the in-progress flag, hides both progress bars, records the browse time and then stores the
 * users in a background task. On the first response, a profile whose getPm() is true with fewer
 * than 50 users makes the task hand those users to the fragment's premium request instead of
 * storing them; otherwise old browse data is cleared. Stored users are marked as unblocked browse
 * data with their lat/lng set. Once the insert finishes, the fragment's empty view and bubble
 * check are updated.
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

public class BrowseResponseHandler extends AppResponseListener<BrowseUserResult.UserList> {

    public static final String LOG_TAG = BrowseResponseHandler.class.getSimpleName();
    private BrowseUserFragment fragment;
    private boolean isFirstCall;

    public BrowseResponseHandler(BrowseUserFragment fragment) {
        super(BrowseUserResult.UserList.class,fragment.getActivity());
        this.fragment=fragment;
    }

    @Override
    public void onSuccess(BrowseUserResult.UserList list , Long currentTime) {
        // A null user list counts as an empty one.
        fragment.responseArrived(list.getUsers() == null ? 0 : list.getUsers().size());
        fragment.setReqInProgress(false);
        fragment.hideProgressBarApi();
        fragment.hideProgressBar();
        PreferenceKeeper.setBrowseTime(AppUtil.getCurrentTime(false));
        addDataInDB(list, currentTime);
    }

    private void addDataInDB(BrowseUserResult.UserList list,Long currentTime) {
        new AsynBrowse(list).execute();
    }

    @Override
    public void onError(ErrorObject error) {
        Logger.INFO(LOG_TAG,"browse response failure  ",null);
        fragment.setReqInProgress(false);
        Toast.makeText(fragment.getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    public void setIsFirstCall(boolean isFirstCall) {
        this.isFirstCall=isFirstCall;
    }

    public boolean getIsFirstCall() {
        return this.isFirstCall;
    }


    class AsynBrowse extends AsyncTask<Void, Void, Integer> {
        private BrowseUserResult.UserList list;

        public AsynBrowse(BrowseUserResult.UserList list) {
            this.list=list;
        }

        @Override
        protected Integer doInBackground(Void... params) {

                if(isFirstCall) {
                    isFirstCall=false;
                    // Example: getPm() true with 30 users sends those users to
                    // fireApiForPermiumUser and returns -1, so nothing is cleared, inserted or
                    // shown. With 50 or more users, or with getPm() false, stored browse data is
                    // cleared first.
                    if (PreferenceKeeper.getProfile().getPm() && list.getUsers().size() < 50) {
                        fragment.fireApiForPermiumUser(list.getUsers());
                        return -1;
                    }
                    else UserDao.clearBrowseData();

                }
                if (list.getUsers()!= null && !list.getUsers().isEmpty()){
                    for (Profile p:list.getUsers()){
                        p.setLatLng();
                        p.setIsBrowseData(true);
                        p.setIsBlock(false);
                    }
                }
            return UserDao.bulkInsert(null, list.getUsers());


        }

        @Override
        protected void onPostExecute(Integer result) {
           // The -1 from the premium branch skips both updates. The bubble check gets the response
           // size, not the inserted count.
           if(result != null && result != -1) {
               fragment.showEmptyView(result);
               if (list.getUsers() != null) {
                   fragment.checkToAddBubble(list.getUsers().size());
               }
           }

        }
    }
}
