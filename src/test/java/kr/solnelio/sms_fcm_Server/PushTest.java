/*
 * Checks pushes against Start.fcm, the local FCM server whose messages list keeps every message it
 * accepted; receivedWith picks the messages whose top-level field equals a value. That server is
 * static and outlives a single test, so each test tells its own messages apart by topic or token.
 */
package kr.solnelio.sms_fcm_Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	static List<JSONObject> receivedWith(String field, String value) {
		return Start.fcm.messages.stream().filter(m -> value.equals(m.optString(field))).collect(Collectors.toList());
	}

	@Test
	public void smsPushesToTheUsersTopic() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The text splits at '__' into title and body, and the user's first part becomes the
		// topic; type 3 is expected to add a notification with the default sound, while type 1
		// carries data only.
		sms("01012345678", "T__M", "PUSH1__L__u1", "1");
		sms("01012345678", "T3__M3", "PUSH3__L__u1", "3");
		idleUntil(() -> receivedWith("topic", "PUSH1").size() == 1 && receivedWith("topic", "PUSH3").size() == 1);
		JSONObject plain = receivedWith("topic", "PUSH1").get(0);
		JSONObject data = plain.getJSONObject("data");
		assertEquals("T|M|d|PUSH1|1", String.join("|", data.getString("f_title"), data.getString("f_body"),
				data.getString("t_data"), data.getString("deviceid"), data.getString("type")));
		assertFalse(plain.has("notification"));

		JSONObject withNotification = receivedWith("topic", "PUSH3").get(0);
		assertTrue(withNotification.getJSONObject("notification").getString("title").startsWith("T3 ["));
		assertEquals("M3", withNotification.getJSONObject("notification").getString("body"));
		assertEquals("default", withNotification.getJSONObject("android").getJSONObject("notification").getString("sound"));
		assertEquals(1, receivedWith("topic", "PUSH1").size());
		// 'pool-' is the default name of executor threads, so every pool thread the pushes started
		// must have ended.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-") && !before.contains(t)));
	}

	@Test
	public void menuFcmPushesToThisInstallsToken() throws Exception {
		// The install token arrives asynchronously from the FirebaseInstanceId class, so the test
		// waits for it before using the menu.
		idleUntil(() -> !HTTPServer.phone_token.isEmpty());
		shadowOf(app).clickMenuItem(R.id.itemFCM);
		idleUntil(() -> receivedWith("token", HTTPServer.phone_token).size() == 1);
		assertEquals("알림", receivedWith("token", HTTPServer.phone_token).get(0).getJSONObject("data").getString("title"));
	}

	@Test
	public void unreachableTokenEndpointShowsTheFailureAndKeepsRunning() throws Exception {
		// With no server on FCM_PORT the token POST cannot connect; because fcm is now null, the
		// next launch creates a fresh server.
		Start.fcm.stop();
		Start.fcm = null;
		shadowOf(app).clickMenuItem(R.id.itemFCM);
		idleUntil(() -> "Failed to get access token due to I/O error.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isFinishing());
		assertTrue(request("cmd", "help").contains("전송방법"));
	}
}
