/*
 * Describes a picture by file path and description, with optional coordinates, a timestamp, a
 * loaded bitmap and a camera-origin flag. Both constructors set latitude and longitude to null,
 * and only the second sets fromCamera.
 */
package com.lorlavio.sfa.datadefs;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Photo implements Serializable {
	public Photo(String path, String description) {
		this.latitude  = null;
		this.longitude = null;
		this.path = path;
		this.description = description;
	}

	public Photo(String path, String description, boolean fromCamera) {
		this.latitude  = null;
		this.longitude = null;
		this.path = path;
		this.description = description;
		this.fromCamera = fromCamera;
	}

	public Double latitude;
	public Double longitude;
	
	public String timestamp;
	public String description;
	public int original;
	public Bitmap bitmap;
	public String path;
    public boolean fromCamera;

	
}
