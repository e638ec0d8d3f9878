/*
 * Holds an activity and a lock flag; the constructor reads the requested orientation and discards
 * it.
 */
package app.ui2;

import android.app.Activity;

@Deprecated
public final class OrientationLock {
	public boolean locked;
	public Activity activity;
	
	public OrientationLock(Activity activity) {
		this.activity = activity;
		activity.getRequestedOrientation();
	}
}
