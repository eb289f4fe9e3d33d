/*
 * Handles a user list for the wink game and reports to an IWinkResponse. onSuccess calls
 * winkRes.onSuccess for every response. An empty or null list broadcasts that there are no users.
 * A non-empty list has each user's wink fields reset and is bulk-inserted in a background task,
 * which calls usersAdded once rows are inserted. Errors are logged and passed to winkRes.onError.
 */
package com.garlador.aviddev.api.handlers;

import android.content.Context;
import android.os.AsyncTask;

import com.garlador.aviddev.api.output.BrowseUserResult;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.intrface.IWinkResponse;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.Logger;

public class WinkGameResponseHandler extends AppResponseListener<BrowseUserResult.UserList>  {

    private static final String TAG = WinkGameResponseHandler.class.getSimpleName();
    private IWinkResponse winkRes;
    private Context context;


    public WinkGameResponseHandler(Context context, IWinkResponse winkRes) {
        super(BrowseUserResult.UserList.class,context);
        this.context=context;
        this.winkRes=winkRes;
    }

    @Override
    public void onSuccess(BrowseUserResult.UserList list, Long currentTime) {
        // A null user list counts as no users.
        Logger.INFO("wink", "on success called and response size=" + (list.getUsers() == null ? 0 : list.getUsers().size()));
        winkRes.onSuccess();
        if (list.getUsers() == null || list.getUsers().isEmpty()) {
            BroadCastManager.getInstance().informNoUsers();
        }
        if (list.getUsers() != null && !list.getUsers().isEmpty()) {
            // Each user is reset for the game: flagged for it, out of the queue, not a favorite,
            // and with a last wink time of 0.
            for (Profile p : list.getUsers()) {
                p.setIsForWinkGame(true);
                p.setInQueue(false);
                p.setIsFav(false);
                p.setLastWinkTime(0L);
            }
            Logger.INFO("wink", "asyn called");
            new AsynWink(context, list).execute();
        }
    }

    @Override
    public void onError(ErrorObject error) {
        Logger.INFO("winkResponse","onError called");
        Logger.INFO("wink","error="+error.getErrorCode());
        winkRes.onError(error);
    }


    class AsynWink extends AsyncTask<Void, Void, Integer> {
        Context ctx;
        BrowseUserResult.UserList list;

        public AsynWink(Context ctx, BrowseUserResult.UserList list) {
            this.ctx=ctx;
            this.list=list;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The insert runs off the main thread, and its count reaches onPostExecute.
            return UserDao.bulkInsert(context, list.getUsers());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Example: a result of 3 calls usersAdded; 0, a negative count or null does not.
            if (result != null && result > 0) {
                winkRes.usersAdded();
            }
        }
    }
}
