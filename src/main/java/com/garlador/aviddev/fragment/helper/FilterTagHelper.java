/*
 * Builds a strip of removable chips from the saved search filter and keeps that strip in step with
 * it. setUpAdapter asks getFilterTagsList for one FilterTag per active criterion, inflates a view
 * for each, and hands the views to populateTags, which lays them out in horizontal rows that wrap
 * at the screen width. Tapping a chip broadcasts a filter change, clears that criterion in the
 * persisted Filter through manageFilter, and rebuilds the strip from scratch from
 * PreferenceKeeper. The numeric tag ids tie each chip made in getFilterTagsList to its reset case
 * in manageFilter, so the two must be changed together.
 */
package com.garlador.aviddev.fragment.helper;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.model.bo.FilterMetaData;
import com.garlador.aviddev.model.bo.FilterTag;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.ArrayList;
import java.util.List;

public class FilterTagHelper {
    /**
     * Supplies the inflater, string resources and display width, and is cast to
     * AvidFragmentBaseActivity when the strip becomes empty.
     */
    private final Activity activity;
    /**
     * Emptied and refilled on every rebuild.
     */
    private LinearLayout tagsLinearLayout;

    public FilterTagHelper(Activity activity, LinearLayout tagsLinearLayout) {
        this.activity = activity;
        this.tagsLinearLayout = tagsLinearLayout;

    }

    /**
     * Rebuilds the whole strip from the stored filter. It runs once from the owner and again after
     * each chip tap, and each run discards the old chip views.
     */
    public void setUpAdapter() {
        // Get the list.
        List<FilterTag> currentTagsList = getFilterTagsList();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final int size = currentTagsList.size();
        View[] listOfChildViews = new View[size];
        for (int i = 0; i < size; i++) {
            final FilterTag tag = currentTagsList.get(i);
            // Inflated with no parent, so the XML root's layout params are not applied;
            // populateTags sets each chip's width from its measured size.
            View tagInflateView = inflater.inflate(R.layout.adapter_filter_tag,
                    null);
            TextView tagText = (TextView) tagInflateView
                    .findViewById(R.id.tag_text);
            // Truncated text that contains a colon is parsed as HTML markup; any other text is set
            // as plain text.
            if(tag.getTruncatedTag().contains(":")) {
                tagText.setText(Html.fromHtml(tag.getTruncatedTag()));
            } else {
                tagText.setText(tag.getTruncatedTag());
            }
            LinearLayout rootLinearLayout = (LinearLayout) tagInflateView
                    .findViewById(R.id.filter_tag_root_layout);
            listOfChildViews[i] = tagInflateView;
            // The tag is stored on both views, and the click handler reads it back from the
            // clicked root layout to learn which criterion to clear.
            tagText.setTag(tag);
            rootLinearLayout.setTag(tag);
            rootLinearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The broadcast is delivered later on the main thread, so its listeners read
                    // the filter after it is cleared and saved below.
                    BroadCastManager.getInstance().updateFilterChanged();
                    FilterTag currentTag = (FilterTag) v.getTag();
                    manageFilter(currentTag);
                    // Must follow manageFilter, because the rebuild reads the filter back from
                    // PreferenceKeeper and only then drops the removed chip.
                    setUpAdapter();

                }
            });
        }
        populateTags(tagsLinearLayout, listOfChildViews, activity);
    }

    /**
     * Marks the filter changed, clears the one criterion named by the tag id, and saves. An id
     * outside 1 to 24 matches no case, so the changed flag is set only on the in-memory copy and
     * nothing is saved.
     */
    private void manageFilter(FilterTag currentTag) {
        Filter filter = PreferenceKeeper.getFilter();
        FilterMetaData filterMetaData = filter.getMetaData();
        filter.setFilterChanged(true);
        switch (currentTag.gettId()) {
            case 1: // name
                filter.setUserName(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 2: // age range
                // Both bounds are nulled; getFilterTagsList shows the age chip only when both are
                // non-null.
                filter.setAgeMin(null);
                filter.setAgeMax(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 3: // hide inactive
                filter.setHideInActUser(false);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 4:
                // Location is switched back to the current location instead of being nulled, and
                // getFilterTagsList shows this chip only while isCurrentLoc is false, so the chip
                // disappears.
                filter.setCurrentLoc(true);
                filter.setCurrLoc("Current Location");
                PreferenceKeeper.saveFilter(filter);
                break;
            case 5: // winked
                filter.setWink(false);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 6: // favourites
                filter.setFav(false);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 7: // hot
                filter.setHot(false);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 8: // up for
                // Metadata criteria are nulled on the FilterMetaData taken from the filter, and
                // the whole filter is then saved.
                filterMetaData.setUpFor(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 9: // role
                filterMetaData.setRole(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 10: // orientation
                filterMetaData.setOrientation(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 11: // persona
                filterMetaData.setPersona(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 12: // body type
                filterMetaData.setBodyType(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 13: // body hair
                filterMetaData.setBodyHair(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 14: // temperament
                filterMetaData.setTemperament(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 15: // cut
                filterMetaData.setCut(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 16: // size
                filterMetaData.setSize(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 17:
                filterMetaData.setEthnicity(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 18:
                filterMetaData.setHivStatus(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 19:
                filterMetaData.setOutTo(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 20:
                filterMetaData.setHeight(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 21:
                filterMetaData.setSmoke(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 22:
                filterMetaData.setDrink(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 23:
                filterMetaData.setHairColor(null);
                PreferenceKeeper.saveFilter(filter);
                break;
            case 24:
                filterMetaData.setEyeColor(null);
                PreferenceKeeper.saveFilter(filter);
                break;
        }

    }

    /**
     * Greedy line wrapping: each chip goes into a wrapper, and its width is added to a running
     * total for the current row. When the total reaches maxWidth, the row is committed and the
     * chip starts a new row. Example: with maxWidth 1060 and chips 400, 400 and 300 wide, the
     * totals are 400, 800 and then 1100, so the third chip opens a second row.
     */
    private void populateTags(LinearLayout container, View[] buttons,
                              Context context) {
        // With no chips, the host activity's manageFilterOption(false) is called, and the cast
        // throws unless the activity is an AvidFragmentBaseActivity. Layout still continues, and
        // one empty row is added.
        if (buttons.length == 0) {
            ((AvidFragmentBaseActivity) activity).manageFilterOption(false);
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        container.removeAllViews();
        // Usable row width in pixels: the full display width less 20.
        int maxWidth = display.getWidth() - 20;
        int widthSoFar = 0;
        LinearLayout newLL = new LinearLayout(context);
        newLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        newLL.setGravity(Gravity.LEFT);
        newLL.setOrientation(LinearLayout.HORIZONTAL);
        for (View button : buttons) {
            LinearLayout tempLL = new LinearLayout(context);
            tempLL.setOrientation(LinearLayout.HORIZONTAL);
            tempLL.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            tempLL.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // A measure spec of 0 is UNSPECIFIED, so the chip reports its natural content width.
            button.measure(0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    button.getMeasuredWidth(),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            tempLL.addView(button, params);
            tempLL.measure(0, 0);
            widthSoFar += button.getMeasuredWidth();
            // The check runs after the width is added, so the chip that crosses the limit moves to
            // the next row. If the very first chip is wider than maxWidth, an empty row is
            // committed before it.
            if (widthSoFar >= maxWidth) {
                container.addView(newLL);
                newLL = new LinearLayout(context);
                newLL.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                newLL.setOrientation(LinearLayout.HORIZONTAL);
                newLL.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams tempLLParams = new LinearLayout.LayoutParams(
                        tempLL.getMeasuredWidth(), tempLL.getMeasuredHeight());
                newLL.addView(tempLL, tempLLParams);
                // The new row's total starts with the chip that overflowed.
                widthSoFar = tempLL.getMeasuredWidth();
            } else {
                newLL.addView(tempLL);
            }
        }
        // The last row is never committed inside the loop, so it is added here.
        container.addView(newLL);
    }

    /**
     * The order of these checks sets the left-to-right order of the chips. Each id passed to
     * addInList must match its reset case in manageFilter.
     */
    private List<FilterTag> getFilterTagsList() {
        Filter filter = PreferenceKeeper.getFilter();
        List<FilterTag> filterTags = new ArrayList<FilterTag>();
        // A null or empty user name gives no chip.
        if (filter.getUserName() != null && !filter.getUserName().equals("")) {
            addInList(filterTags, activity.getString(
                    R.string.filter_tag_key_name, "Name: ")
                    + filter.getUserName() + " ", 1);
        }
        if (filter.getAgeMax() != null && filter.getAgeMin() != null) {
            // The age chip is skipped when the range is exactly 17 to 100. A range of 18 to 100
            // does show, with the text ending in 18-100.
            if (filter.getAgeMin() != 17 || filter.getAgeMax() != 100) {
                addInList(filterTags, activity.getString(
                        R.string.filter_tag_key_name, "Age: ")
                        + filter.getAgeMin() + "-" + filter.getAgeMax(), 2);
            }
        }

        if (filter.isHideInActUser()) {
            addInList(filterTags, "Hide Inactive Users", 3);
        }

        // This chip appears only when a location other than the current one is set, and its text
        // is that stored location string.
        if (!filter.isCurrentLoc()) {
            addInList(filterTags, filter.getCurrLoc(), 4);
        }

        if (filter.isWink()) {
            addInList(filterTags, "Winked", 5);
        }

        if (filter.isFav()) {
            addInList(filterTags, "Favorite", 6);
        }

        if (filter.isHot()) {
            addInList(filterTags, "Hot", 7);
        }

        // metadata tags
        FilterMetaData filterMetaData = filter.getMetaData();

        // Metadata chips show a fixed label, not the selected values.
        if (filterMetaData.getUpFor() != null) {
            addInList(filterTags, "Up for...", 8);
        }

        if (filterMetaData.getRole() != null) {
            addInList(filterTags, "Role", 9);
        }

        if (filterMetaData.getOrientation() != null) {
            addInList(filterTags, "Orientation", 10);
        }

        if (filterMetaData.getPersona() != null) {
            addInList(filterTags, "Persona", 11);
        }

        if (filterMetaData.getBodyType() != null) {
            addInList(filterTags, "Body Type", 12);
        }
        if (filterMetaData.getBodyHair() != null) {
            addInList(filterTags, "Body Hair", 13);
        }

        if (filterMetaData.getTemperament() != null) {
            addInList(filterTags, "Temperament", 14);
        }

        if (filterMetaData.getCut() != null) {
            addInList(filterTags, "Cut", 15);
        }
        if (filterMetaData.getSize() != null) {
            addInList(filterTags, "Size", 16);
        }

        if (filterMetaData.getEthnicity() != null) {
            addInList(filterTags, "Ethnicity", 17);
        }

        if (filterMetaData.getHivStatus() != null) {
            addInList(filterTags, "HIV Status", 18);
        }

        if (filterMetaData.getOutTo() != null) {
            addInList(filterTags, "Out To", 19);
        }

        if (filterMetaData.getHeight() != null) {
            addInList(filterTags, "Height", 20);
        }

        if (filterMetaData.getSmoke() != null) {
            addInList(filterTags, "Smoke", 21);
        }

        if (filterMetaData.getDrink() != null) {
            addInList(filterTags, "Drink", 22);
        }

        if (filterMetaData.getHairColor() != null) {
            addInList(filterTags, "Hair Color", 23);
        }

        if (filterMetaData.getEyeColor() != null) {
            addInList(filterTags, "Eye Color", 24);
        }

        return filterTags;
    }

    /**
     * Joins the values with commas, for example ["a","b"] gives "a,b", and an empty list gives "".
     * A comma is added only once the result is non-empty, so ["","b"] gives "b".
     */
    private String getStringValueFromList(ArrayList<String> values) {
        String value = "";
        for (String listValue : values) {
            if (!value.equalsIgnoreCase("")) {
                value = value + ",";
            }
            value = value + listValue;
        }
        return value;
    }

    /**
     * Wraps the text and id in a new FilterTag and appends it.
     */
    private void addInList(List<FilterTag> filterTags, String text, int tagId) {
        FilterTag filterTag = new FilterTag();
        filterTag.setTag(text);
        filterTag.settId(tagId);
        filterTags.add(filterTag);
    }

}
