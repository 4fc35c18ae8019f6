package kr.solnelio.sms_fcm_Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void startMakesTablesShowsAddressAndServesItsPort() throws Exception {
		SQLiteDatabase db = app.openOrCreateDatabase(HTTPServer.DATABASE_NAME, 0, null);
		try (Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in ('info','mot')", null)) {
			assertEquals(2, c.getCount());
		}
		String title = ((TextView) app.findViewById(R.id.textTitle)).getText().toString();
		assertTrue(title, title.matches("http://.+:" + port + "/"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(4711);
		assertEquals(title, notification.tickerText.toString());
		assertTrue(request("cmd", "getinfo", "userid", "u1", "DevEUI", "X1").contains("<R>"));
	}
}
