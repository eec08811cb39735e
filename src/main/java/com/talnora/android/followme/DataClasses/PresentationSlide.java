/*
 * Row type tied to its presentation through presentationId.
 */
package com.talnora.android.followme.DataClasses;

public class PresentationSlide {
	public String serverId;
	public String presentationId;
	public String image;
}
