package kr.solnelio.sms_fcm_Server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.FcmStandIn;

/**
 * The host's part, as the phone does it: puts config.txt from the project root into the app's FCMServer folder,
 * starts the FCM stand-in (stubs/fcm) on its port, takes HTTPServer through its start under Robolectric and keeps
 * the main looper turning, so that requests, posts and replies run, until the app finishes or the process is
 * stopped. Not part of the test run; start it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final int FCM_PORT = 8801;
	static FcmStandIn fcm;

	static ActivityController<HTTPServer> launch(String config, Intent intent) throws Exception {
		// It is made once and reused by every later launch in the JVM; PushTest sets it to null
		// after stopping it to force a new one.
		if (fcm == null) fcm = new FcmStandIn(FCM_PORT, new File("src/main/res/raw/service_account.json"));
		File dir = new File(Environment.getExternalStorageDirectory(), HTTPServer.SM_Path);
		dir.mkdirs();
		// config.txt is overwritten on every launch, so each test starts from the text it passes.
		Files.writeString(new File(dir, "config.txt").toPath(), config);
		// setup takes the activity through create, start and resume before returning the
		// controller.
		return Robolectric.buildActivity(HTTPServer.class, intent).setup();
	}

	/** The project root's config.txt, or nothing. */
	static String config() throws Exception {
		File config = new File("config.txt");
		return config.exists() ? Files.readString(config.toPath()) : "";
	}

	@Test
	public void run() throws Exception {
		HTTPServer app = launch(config(), null).get();
		while (!app.isFinishing()) {
			Thread.sleep(20);
			// idleFor also advances the looper clock, so delayed posts run; the sleep leaves time
			// to the socket threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
