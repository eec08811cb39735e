// Stand-in for the error reporting service's client library (Rollbar). See README "Stand-ins".
package com.rollbar.notifier;

public interface PermissionResponseHandler {
	void onGranted();

	void onDenied();
}
