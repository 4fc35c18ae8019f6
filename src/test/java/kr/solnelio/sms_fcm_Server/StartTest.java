package kr.solnelio.sms_fcm_Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void startMakesTablesShowsAddressAndServesItsPort() throws Exception {
		// The order by fixes the result as info;mot, whatever order the tables were made in.
		assertEquals("info;mot;", rows("select name from sqlite_master where name in ('info','mot') order by name"));
		String title = text(R.id.textTitle);
		assertTrue(title, title.matches("http://.+:" + port + "/"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(4711);
		assertEquals(title, notification.tickerText.toString());
		assertTrue(request("cmd", "getinfo", "userid", "u1", "DevEUI", "X1").contains("<R>"));
	}
}
