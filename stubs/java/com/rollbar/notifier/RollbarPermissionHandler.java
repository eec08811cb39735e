// Stand-in for the error reporting service's client library (Rollbar): the served library has no
// permission handler. This one asks the app before anything is reported. See README "Stand-ins".
package com.rollbar.notifier;

public interface RollbarPermissionHandler {
	boolean canReport();

	void requestPermission(PermissionResponseHandler handler);
}
