/*
 * Drives the HTTP commands. sms sends through SmsManager, whose Robolectric shadow, returned by
 * sent(), records the last message, and it writes mot rows only while checkBox1 is checked. info
 * and getinfo store and read device rows, answers to concurrent requests must not cross, and other
 * queries get the usage line.
 */
package kr.solnelio.sms_fcm_Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends AppTest {

	ShadowSmsManager sent() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void smsSendsLogsAndShowsTheRequest() throws Exception {
		// Logging starts unchecked, as the second test relies on, so one click turns it on.
		app.findViewById(R.id.checkBox1).performClick();
		String answer = sms("01012345678", "제목__내용", "NAME__LOCAL__u1", "1");
		assertTrue(answer, answer.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d{6} 전송을 완료 했습니다\\..*"));
		assertEquals("01012345678", sent().getLastSentTextMessageParams().getDestinationAddress());
		// '제목__내용' splits at '__' into title and body; the body is indented by one space and the
		// user's first part comes last.
		assertEquals("[Web발신]\n제목\n 내용\nNAME", sent().getLastSentTextMessageParams().getText());
		assertTrue(rows("select userid,tel,message,local,DevEUI from mot").endsWith("u1|01012345678|내용|local:LOCAL|NAME;"));
		idleUntil(() -> text(R.id.textViewCount2).equals(HTTPServer.LogCounter + " Cnt"));
		assertTrue(text(R.id.textViewLog).startsWith("cmd=sms&pass=&mobile=01012345678&sms=제목__내용"));
	}

	@Test
	public void smsGoesOnlyTo010WithType1AndLogsOnlyWhileChecked() throws Exception {
		// Each of these is refused: a number not starting with 010, type 2, and an empty title and
		// body; none is sent or logged.
		sms("01112345678", "T__M", "NAME__L__u1", "1");
		sms("01012345678", "T__M", "NAME__L__u1", "2");
		sms("01012345678", "__", "NAME__L__u1", "1");
		assertNull(sent().getLastSentTextMessageParams());
		assertEquals("", rows("select * from mot"));

		// An empty type is sent too, single underscores still split the text, and the name keeps
		// k_NAME whole.
		sms("01012345678", "T_M", "k_NAME_L_u1", "");
		assertEquals("[Web발신]\nT\n M\nk_NAME", sent().getLastSentTextMessageParams().getText());
		String longText = "가".repeat(80);
		// Eighty Hangul syllables overflow one SMS, so the multipart path runs, and its joined
		// parts must give back the whole text.
		sms("01012345678", "T__" + longText, "NAME__L__u1", "1");
		assertEquals("[Web발신]\nT\n " + longText + "\nNAME", String.join("", sent().getLastSentMultipartTextMessageParams().getParts()));

		CheckBox log = app.findViewById(R.id.checkBox1);
		log.performClick();
		sms("01012345678", "T__M", "NAME__L__u1", "1");
		log.performClick();
		sms("01012345678", "T__M2", "NAME__L__u1", "1");
		assertEquals("M;", rows("select message from mot"));
	}

	@Test
	public void infoAddsAndUpdatesDevicesAndGetinfoReadsThem() throws Exception {
		// The expectations show phone_number split at '_' into phone_number and phone_number2 and
		// joined back by getinfo, so 010111 alone reads as 010111_.
		String added = request("cmd", "info", "local", "0001", "DevEUI", "X1", "phone_number", "010111_010222", "userid", "u1", "clientid", "c1");
		assertTrue(added, added.contains("OK<f>insert into info"));
		assertTrue(request("cmd", "getinfo", "userid", "u1", "DevEUI", "X1").contains("<R>0001<f>c1<f>010111_010222<f>u1<f><R>"));
		// An unknown DevEUI answers with blanks and the next local, 0002 after 0001.
		assertTrue(request("cmd", "getinfo", "userid", "u1", "DevEUI", "NEW").contains("<R> <f>0002<f> <f> <f><R>"));

		String updated = request("cmd", "info", "local", "0003", "DevEUI", "X1", "phone_number", "010333", "userid", "u1", "clientid", "c2");
		assertTrue(updated, updated.contains("OK<f>update info"));
		assertEquals("0003|c2|010333|;", rows("select local,client_id,phone_number,phone_number2 from info where DevEUI='X1'"));
	}

	@Test
	public void requestsAtTheSameTimeEachGetTheirOwnAnswer() throws Exception {
		request("cmd", "info", "local", "0001", "DevEUI", "X1", "phone_number", "010111", "userid", "u1", "clientid", "c1");
		// LogCounter counts every request, so the 100 requests below must raise it by exactly 100,
		// with none lost to a race.
		long counted = HTTPServer.LogCounter;
		ExecutorService clients = Executors.newFixedThreadPool(16);
		List<Future<String>> getinfos = new ArrayList<>(), usages = new ArrayList<>();
		// Sixteen threads interleave 50 getinfo and 50 help requests, and each answer must be of
		// its own kind.
		for (int i = 0; i < 50; i++) {
			getinfos.add(clients.submit(() -> request("cmd", "getinfo", "userid", "u1", "DevEUI", "X1")));
			usages.add(clients.submit(() -> request("cmd", "help")));
		}
		for (Future<String> answer : getinfos) assertTrue(answer.get(), answer.get().contains("<body><R>0001<f>c1<f>010111_<f>u1<f><R></h1>"));
		for (Future<String> answer : usages) assertTrue(answer.get(), answer.get().contains("<body>전송방법 : http://"));
		clients.shutdown();
		assertEquals(counted + 100, HTTPServer.LogCounter);
	}

	@Test
	public void otherQueriesGetTheUsageLineAndTheRootNoBody() throws Exception {
		assertTrue(request("cmd", "help").contains("전송방법 : http://"));
		assertEquals("", get("/"));
	}
}
