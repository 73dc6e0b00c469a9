/*
 * Plain holder for a named place with an address, coordinates and a radius. Coordinates and radius
 * are boxed types, so each may be null, and toString then prints the word "null" for them.
 */
package com.dg.soda.entity.task;

public class SodaPlace {
	private String name;
	private String address;
	private Double lat;
	private Double lng;
	private Integer radius;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	@Override
	public String toString() {
		return String.format("name:%s, address:%s, lat:%s, lng:%s, radius:%s", name, address, lat, lng, radius);
	}
}
