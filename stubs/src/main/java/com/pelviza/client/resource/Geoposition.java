// Stand-in for the maker's web-service client library: a device's location, GeoJSON-like.
package com.pelviza.client.resource;

/**
 * JSON {@code {"type":"Point","coordinates":[longitude,latitude]}}.
 */
public class Geoposition {

	private String type;
	private double[] coordinates;

	private Geoposition() {
	}

	/**
	 * @param latitudeLongitude "latitude,longitude" in degrees, for example "40.5,-3.25"
	 */
	public Geoposition(String latitudeLongitude) {
		String[] parts = latitudeLongitude.split(",");
		type = "Point";
		coordinates = new double[] {Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())};
	}

	/**
	 * "latitude,longitude", as given to the constructor.
	 */
	@Override
	public String toString() {
		return coordinates[1] + "," + coordinates[0];
	}
}
