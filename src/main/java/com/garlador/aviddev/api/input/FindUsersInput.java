/*
 * Carries a user search request: a bounding box given as longitude and latitude for its
 * bottom-left and upper-right corners, a Filter, and a paging window. The corners and paging are
 * final and set only by the constructor. The filter can be replaced later through setFilter.
 */
package com.garlador.aviddev.api.input;

import com.garlador.aviddev.model.bo.Filter;

public class FindUsersInput {
	
	private final Double lngBottomLeft;
	private final Double latBottomLeft;
	private final Double lngUpperRight;
	private final Double latUpperRight;
	private Filter filter;
	private final int skip;
	private final int limit;
	
	
	
	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Double getLatUpperRight() {
		return latUpperRight;
	}

	public Double getLngUpperRight() {
		return lngUpperRight;
	}

	public Double getLatBottomLeft() {
		return latBottomLeft;
	}

	public Double getLngBottomLeft() {
		return lngBottomLeft;
	}


	public FindUsersInput(Double lngBottomLeft, Double latBottomLeft,
			Double lngUpperRight, Double latUpperRight, Filter filter) {
		super();
		this.lngBottomLeft = lngBottomLeft;
		this.latBottomLeft = latBottomLeft;
		this.lngUpperRight = lngUpperRight;
		this.latUpperRight = latUpperRight;
		this.filter = filter;
		// Paging is not a constructor argument, so every instance starts at the first result and
		// asks for at most 100.
		this.skip = 0;
		this.limit = 100;
	}

}
