/*
 * Base for the Robolectric tests: before each test it launches HTTPServer through Start.launch,
 * putting 120=<free port> ahead of the project root's config.txt, and config_read takes the first
 * matching line. Its helpers send GETs to that port, read views and query the app's database, and
 * idleUntil turns the main looper so that work the server posts there runs.
 */
package kr.solnelio.sms_fcm_Server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;

/** Starts HTTPServer as Start does, with config.txt but on a port of its own, and speaks to its server. */
abstract class AppTest {
	HTTPServer app;
	int port;

	@Before
	public void startApp() throws Exception {
		// This field is static, so it is set back before every launch; a value left by an earlier
		// test would otherwise carry into this one.
		HTTPServer.finish2 = 0;
		launch(null);
	}

	void launch(Intent intent) throws Exception {
		// Port 0 makes the system pick a free port, and the probe socket is closed first so that
		// the app can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		app = Start.launch("120=" + port + "\n" + Start.config(), intent).get();
	}

	/** GETs /?k1=v1&k2=v2..., the values URL-encoded, and returns the body. */
	String request(String... keysAndValues) throws Exception {
		StringBuilder query = new StringBuilder("/?");
		// Keys go in as given and only values are encoded, so ("cmd","sms","sms","a b") gives
		// /?cmd=sms&sms=a+b; an odd count fails with ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			query.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		return get(query.toString());
	}

	String sms(String mobile, String sms, String user, String type) throws Exception {
		return request("cmd", "sms", "pass", "", "mobile", mobile, "sms", sms, "user", user, "data", "d", "type", type, "img", "");
	}

	String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// getInputStream throws for a 4xx or 5xx answer, so such an answer fails the test.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/** The rows of sql, fields joined by '|', each row ended by ';'. */
	String rows(String sql) {
		StringBuilder out = new StringBuilder();
		SQLiteDatabase db = app.openOrCreateDatabase(HTTPServer.DATABASE_NAME, Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
				out.append(';');
			}
		}
		return out.toString();
	}

	/** Turns the main looper until the condition holds, for at most 20 seconds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
