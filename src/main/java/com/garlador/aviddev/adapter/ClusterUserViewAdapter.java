/*
 * Lists the profiles held in a map marker cluster as grid cells showing name, distance, a status
 * icon, an online border and a picture. The constructor drops the current user's own entry, then
 * snapshots the remaining list into an array that getCount, getItem and getView read, and fixes
 * the unit suffix from preferences. Each cell's distance is formatted by getDistanceBasedOnPrefs,
 * which converts to miles when the preference asks for it, or computes a distance from the stored
 * location when the profile carries none.
 */
package com.garlador.aviddev.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.maps.android.clustering.Cluster;
import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.CircularImageView;
import com.garlador.aviddev.view.CustomTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Adapter showing the profiles of a map marker cluster
 */
public class ClusterUserViewAdapter extends BaseAdapter {

    private final ArrayList<Profile> profileList;
    /**
     * A separate array taken after the own profile is removed, so later changes to profileList do
     * not reach the adapter.
     */
    private Profile[] proList;
    /**
     * Set by setDistancePrefrence in the constructor and read for every cell by
     * getDistanceBasedOnPrefs.
     */
    private PreferenceKeeper prefs;
    public class ViewHolder {
        public CircularImageView iv_custom_browser_user_image;
        public CustomTextView tv_custom_browser_username;
        public CustomTextView tv_custom_browser_distance;
        public ImageView im_custom_browser_user_icon;
        public ImageView im_custom_browser_user_border;
        public ImageView iv_my_profile_play_btn;
    }

    /**
     * Static, so it is shared by all instances and replaced by each new constructor call.
     */
    private static LayoutInflater inflater = null;
    /**
     * Fixed once at construction, so a unit preference changed later is not reflected until a new
     * adapter is built.
     */
    private String distanceText = "";

    public ClusterUserViewAdapter(Context context, Cluster<Profile> cluster) {
        // The cast requires the cluster's items to be an ArrayList at runtime, otherwise
        // construction throws ClassCastException.
        profileList = (ArrayList<Profile>) cluster.getItems();
        removeOwnProfile();
        // Must follow removeOwnProfile so the array excludes the removed entry.
        createArray();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setDistancePrefrence();
    }

    /**
     * remove own profile from list if present
     */
    private void removeOwnProfile() {
        // At most one entry is removed: the first whose id is null or equals the stored profile's
        // id, whichever comes first in the list.
        Profile myProfile = PreferenceKeeper.getProfile();
        ListIterator<Profile> iter = profileList.listIterator();
        while (iter.hasNext()) {
            Profile profile = iter.next();
            if (profile.get_id() == null) {
                iter.remove();
                break;
            } else if (myProfile.get_id() != null && myProfile.get_id().equals(profile.get_id())) {
                iter.remove();
                break;
            }
        }
    }

    private void createArray() {
        proList = profileList.toArray(new Profile[profileList.size()]);
    }

    @Override
    public int getCount() {
        return proList.length;
    }

    @Override
    public Object getItem(int position) {
        return proList[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View gridView = convertView;
        if (gridView == null) {
            gridView = inflater.inflate(R.layout.layout_custome_browser, parent, false);
            holder.iv_custom_browser_user_image = (CircularImageView) gridView
                    .findViewById(R.id.iv_custom_browser_user_image);
            holder.tv_custom_browser_username = (CustomTextView) gridView.findViewById(R.id.tv_custom_browser_username);
            holder.tv_custom_browser_distance = (CustomTextView) gridView.findViewById(R.id.tv_custom_browser_distance);
            holder.im_custom_browser_user_icon = (ImageView) gridView.findViewById(R.id.im_custom_browser_user_icon);
            holder.im_custom_browser_user_border = (ImageView) gridView
                    .findViewById(R.id.im_custom_browser_user_border);
            holder.iv_my_profile_play_btn = (ImageView) gridView.findViewById(R.id.iv_my_profile_play_btn);
            gridView.setTag(holder);
        } else {
            // A recycled view brings its holder back through the tag, so the lookups above run
            // only for newly inflated cells.
            holder = (ViewHolder) gridView.getTag();
        }
        Profile user = proList[position];
        holder.tv_custom_browser_username.setText(user.getName());
        holder.tv_custom_browser_distance.setText(getDistanceBasedOnPrefs(user.getDistance(), user) + " "
                + distanceText);
        // The icon follows a fixed precedence of do-not-disturb, then hot, then favourite, with a
        // null flag counting as false; a user who is both hot and favourite shows the hot icon.
        if (user.getDnd() != null && user.getDnd()) {
            holder.im_custom_browser_user_icon.setImageResource(R.drawable.collapse_ic);
        } else if (user.getHot() != null && user.getHot()) {
            holder.im_custom_browser_user_icon.setImageResource(R.drawable.hot_ic);
        } else if (user.getIsFav() != null && user.getIsFav()) {
            holder.im_custom_browser_user_icon.setImageResource(R.drawable.star_ic);
        } else {
            holder.im_custom_browser_user_icon.setImageResource(R.drawable.transparent_image);
        }
        if (user.getOnline() != null && user.getOnline()) {
            holder.im_custom_browser_user_border.setImageResource(R.drawable.user_green_border);
        } else {
            holder.im_custom_browser_user_border.setImageResource(R.drawable.user_grey_border);
        }
        // Without primary media the image falls back to the default and the play button hides,
        // so a recycled row keeps nothing of the user it showed before.
        if(user.getPrimaryMedia() != null) {
            holder.iv_custom_browser_user_image.setImage(user.getPrimaryPic(), R.drawable.about_mc_logo);
            // Any media type other than "image" shows the play button.
            if(!user.getPrimaryMedia().getType().equals("image")) {
                holder.iv_my_profile_play_btn.setVisibility(View.VISIBLE);
            } else {
                holder.iv_my_profile_play_btn.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.iv_custom_browser_user_image.setImageUrl(null, R.drawable.about_mc_logo, null);
            holder.iv_my_profile_play_btn.setVisibility(View.INVISIBLE);
        }
        return gridView;
    }

    /**
     * Formats the distance in miles or km depending upon the user's choice.
     * When no distance is given, it is computed from the stored location.
     *
     * @param distance
     *            - distance value
     * @return - distance value in miles or km relative to value set for
     *         distance in user preferences
     */
    private String getDistanceBasedOnPrefs(Double distance, Profile user) {

        String distanceString;
        // For example, a distance of 10 becomes "6.21" in miles mode (10 × 0.621371 = 6.21371, cut
        // to at most two decimals by "#.##") and "10" in km mode.
        if (distance != null) {
            DecimalFormat df = new DecimalFormat("#.##");

            if (prefs.isDistanceInMiles()) {

                // The factor converts kilometres to miles, so the incoming distance is treated as
                // kilometres.
                double conversionFactor = 0.621371;
                distanceString = df.format(distance * conversionFactor);

            } else {
                distanceString = df.format(distance);
            }

        } else {
            // A null distance is replaced by one computed from the stored location, or by 0.0
            // (formatted "0") when no location is stored, and the method then recurses to format
            // it.
            Pos pos = PreferenceKeeper.getLocation();
            if (pos != null) {
                return getDistanceBasedOnPrefs(AppUtil.getDistance(pos.getLat(), pos.getLng(), user.getLat(),
                        user.getLng(), true), user);
            } else {
                return getDistanceBasedOnPrefs(0.0, user);
            }
        }

        return distanceString;
    }
    /**
     * Decides the unit of distance shown
     */
    private void setDistancePrefrence() {
        prefs = PreferenceKeeper.getInstance();
        if (prefs.isDistanceInMiles()) {
            distanceText = "mi away";
        } else {
            distanceText = "km away";

        }
    }

}
