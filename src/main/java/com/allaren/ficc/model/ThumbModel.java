/*
 * Pairs an image Uri and path with its id and bucketname.
 */
package com.allaren.ficc.model;

import android.net.Uri;

public class ThumbModel {
	public Uri uri;
	public String path;
	public String id;
	public String bucketname;
}
