// Stand-in for the Wear preview library's NotificationManagerCompat, which is served nowhere:
// hands on to support-v4's NotificationManagerCompat.
package android.preview.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationManagerCompat {
	private final android.support.v4.app.NotificationManagerCompat mManager;

	private NotificationManagerCompat(Context context) {
		mManager = android.support.v4.app.NotificationManagerCompat.from(context);
	}

	public static NotificationManagerCompat from(Context context) {
		return new NotificationManagerCompat(context);
	}

	public void notify(int id, Notification notification) {
		mManager.notify(id, notification);
	}
}
