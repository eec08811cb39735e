/*
 * Mutable holder for the name, email and phone handed to ContactAbstractor; email and phone may
 * stay null and are then left out.
 */
package com.talnora.android.followme;

/**
 * A contact to save on the device (ContactAbstractor).
 */
public class ContactInfo {

	private String displayName;
	private String emailAddress;
	private String phoneNumber;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
