/*
 * Exercises the screen. mot rows inserted through HTTPServer.Insert_Log fill the list, which is
 * filtered by a date range and ordered by the checked radio button. The date fields open one
 * picker at a time, and the picker writes the chosen date back. The delete menu asks before
 * emptying mot, back finishes only on the third press, and the extras of a launch intent are
 * logged under tag fcm.
 */
package kr.solnelio.sms_fcm_Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppTest {

	void log(String ymd, String user, String devEUI) {
		// Time and phone are fixed; the row check further down shows which view each value
		// reaches.
		HTTPServer.Insert_Log(app, ymd, "120000", "01012345678", "msg " + devEUI, user, devEUI, "local:L");
	}

	/** The DevEUI of each listed row, in order. */
	String listed() {
		ListAdapter adapter = ((ListView) app.findViewById(R.id.fragment_list)).getAdapter();
		StringBuilder out = new StringBuilder();
		// The text of each adapter item is expected to be its DevEUI.
		for (int i = 0; i < adapter.getCount(); i++) out.append(adapter.getItem(i)).append(' ');
		return out.toString().trim();
	}

	int visibility(int id) {
		return app.findViewById(id).getVisibility();
	}

	@Test
	public void listShowsTheDateRangeInTheCheckedOrder() throws Exception {
		log("2026-01-03", "b", "D1");
		log("2026-01-01", "c", "D2");
		log("2026-01-02", "a", "D3");
		log("2025-12-31", "a", "D4");
		((EditText) app.findViewById(R.id.editTexteng2)).setText("2026-01-01");
		((EditText) app.findViewById(R.id.editTexteng22)).setText("2026-01-03");
		app.findViewById(R.id.search_button).performClick();
		// D4, dated 2025-12-31, falls outside the inclusive range; the rest come by ascending
		// date: D2 (01-01), D3 (01-02), D1 (01-03).
		assertEquals("D2 D3 D1", listed());
		// Total counts all four rows, while Today counts the three rows in the searched range.
		assertEquals("Total Counts:4 Today Counts:3", text(R.id.textViewCount));
		app.findViewById(R.id.radioYmdDesc).performClick();
		shadowOf(app).clickMenuItem(R.id.itemRefresh);
		// The Refresh menu applies the descending order, which reverses the list.
		assertEquals("D1 D3 D2", listed());
		app.findViewById(R.id.radioUser).performClick();
		app.findViewById(R.id.search_button).performClick();
		// By user the order is a (D3), b (D1), c (D2); D4 also belongs to user a but is out of
		// range.
		assertEquals("D3 D1 D2", listed());

		ListView list = app.findViewById(R.id.fragment_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("D3|msg D3|a|01012345678|2026-01-02|[120000]", String.join("|",
				((TextView) row.findViewById(R.id.textIrum)).getText(), ((TextView) row.findViewById(R.id.textDam)).getText(),
				((TextView) row.findViewById(R.id.textADDR)).getText(), ((TextView) row.findViewById(R.id.textMOBILE)).getText(),
				((TextView) row.findViewById(R.id.textWDAY)).getText(), ((TextView) row.findViewById(R.id.textDday)).getText()));
		assertEquals(R.drawable.icon_message, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dateFieldsOpenTheirPickersWhichWriteTheDate() throws Exception {
		EditText from = app.findViewById(R.id.editTexteng2);
		EditText to = app.findViewById(R.id.editTexteng22);
		assertEquals(View.INVISIBLE, visibility(R.id.frame11));
		from.performClick();
		assertEquals(View.VISIBLE, visibility(R.id.frame11));
		to.performClick();
		// Each field shows its own picker frame and hides the other's, so only one picker is open
		// at a time.
		assertEquals(View.INVISIBLE, visibility(R.id.frame11));
		assertEquals(View.VISIBLE, visibility(R.id.frame112));
		((DatePicker) app.findViewById(R.id.widget312)).updateDate(2026, 0, 5);
		// DatePicker months start at 0, so (2026, 0, 5) writes 2026-01-05 and (2025, 11, 24) below
		// writes 2025-12-24.
		assertEquals("2026-01-05", to.getText().toString());
		app.findViewById(R.id.closeday_btn2).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.frame112));

		from.performClick();
		((DatePicker) app.findViewById(R.id.widget31)).updateDate(2025, 11, 24);
		assertEquals("2025-12-24", from.getText().toString());
		app.findViewById(R.id.closeday_btn).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.frame11));

		InputMethodManager imm = app.getSystemService(InputMethodManager.class);
		from.performClick();
		imm.showSoftInput(app.findViewById(R.id.search_text), 0);
		// Search must close an open picker and hide the soft keyboard that was shown for the
		// search text.
		app.findViewById(R.id.search_button).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.frame11));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void deleteAsksThenEmptiesTheLogOrKeepsIt() throws Exception {
		log("2026-01-01", "a", "D1");
		shadowOf(app).clickMenuItem(R.id.itemDelete);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("문자 목록을 삭제할까요?", shadowOf(dialog).getMessage().toString());
		// Cancel keeps the row and shows the 취소 toast; the toast is posted, so the looper is
		// turned until it appears.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> "취소".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("D1;", rows("select DevEUI from mot"));

		shadowOf(app).clickMenuItem(R.id.itemDelete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmed delete is awaited, after which both counters must read zero.
		idleUntil(() -> rows("select * from mot").isEmpty());
		assertEquals("0 cnt", text(R.id.textViewCount2));
		assertEquals("Total Counts:0 Today Counts:0", text(R.id.textViewCount));
	}

	@Test
	public void backWarnsFirstAndClosesAtTheThirdPress() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		app.dispatchKeyEvent(back);
		// The first press only shows the warning toast and the second changes nothing visible; the
		// third press finishes the activity.
		assertEquals("3회 클릭시 종료됩니다.", ShadowToast.getTextOfLatestToast());
		app.dispatchKeyEvent(back);
		assertFalse(app.isFinishing());
		app.dispatchKeyEvent(back);
		assertTrue(app.isFinishing());
	}

	@Test
	public void openedFromAPushItLogsTheExtras() throws Exception {
		// Relaunches with an extra, as a push notification opening the app would; the extra is
		// expected in the fcm log in the form 1:img: photo.png.
		launch(new Intent().putExtra("img", "photo.png"));
		assertTrue(ShadowLog.getLogsForTag("fcm").stream().anyMatch(item -> item.msg.startsWith("1:img: photo.png")));
	}
}
