package com.garlador.aviddev.model.bo;

import java.util.ArrayList;

/**
 * This class represents a tag.
 * 
 */
public class FilterTag {

	/**
	 * The tag text. Equality ignores case.
	 */
	protected String tag;

	protected int isUsrTg;

	protected int tId = 0;

	public int gettId() {
		return tId;
	}

	public void settId(int tId) {
		this.tId = tId;
	}

	/**
	 * Defines the string for Chat tag.
	 */
	public String getTag() {
		return tag;
	}

    /**
     * Returns the full tag unchanged.
     */
    public String getTruncatedTag() {
        return tag;
    }

	/**
	 * Sets the string for Chat tag.
	 * 
	 * @param tag
	 *            the string for tag.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Called to prepare List of master tags.
	 * 
	 * @return tagsList the List of master tag names.
	 */
	public static ArrayList<FilterTag> prepareTagsList(ArrayList<String> tagsStringlist) {
		FilterTag tag;

		ArrayList<FilterTag> allTagsList = new ArrayList<FilterTag>();

		for (String tag_name : tagsStringlist) {
			tag = new FilterTag();
			tag.settId(0);
			tag.setTag(tag_name);
			allTagsList.add(tag);

		}
		return allTagsList;
	}

	/**
	 * Two tags are equal when their text matches ignoring case. A null argument is never equal.
	 */
	@Override
	public boolean equals(Object tag) {
		boolean flag = false;
		if (tag != null) {
			FilterTag receivedtag = (FilterTag) tag;
			flag = receivedtag.getTag().equalsIgnoreCase(this.tag);
		}
		return flag;
	}

	/**
	 * A constant hash keeps hashing consistent with case-insensitive equals, since "Abc" and "abc"
	 * must hash alike. Every tag lands in the same bucket.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	public int getIsUsrTg() {
		return isUsrTg;
	}

	public void setIsUsrTg(int isUsrTg) {
		this.isUsrTg = isUsrTg;
	}

}
