/*
 * Stores a point as a type string plus a coordinates array, with longitude in slot 0 and latitude
 * in slot 1. getLng and getLat return null while the array is absent. setLng and setLat create a
 * two-slot array on first use, so either half can be set alone.
 */
package com.garlador.aviddev.api.output;

public class Pos {

	private String type;
	private Double coordinates[];
	
	
	public Pos(){}
	
	public Pos(Double lng, Double lat){
		this.coordinates = new Double[]{lng, lat};
	}
	
	/**
	 * Primitive overload; the autoboxed values land in the same slots as the Double constructor.
	 */
	public Pos(double longitude, double latitude) {
		coordinates = new Double[2];
		this.coordinates[0] = longitude;
		this.coordinates[1] = latitude;
	}
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Double[] getCoordinates() {
		return coordinates;
	}
	
	
	public Double getLng(){
		return coordinates == null?null: coordinates[0];
	}
	
	public Double getLat(){
		return coordinates == null?null:coordinates[1];
	}
	
	public void setLat(Double lat){
		if(coordinates == null)
			coordinates = new Double[2];
		coordinates[1] =lat;
	}
	
	public void setLng(Double lng){
		if(coordinates == null)
			coordinates = new Double[2];
		coordinates[0] = lng;
	}
	
	
	/**
	 * The array is stored as given; getLat and setLat index slot 1, so they need at least two
	 * elements.
	 */
	public void setCoordinates(Double[] coordinates) {
		this.coordinates = coordinates;
	}

}
