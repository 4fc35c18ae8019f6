/*
 * Reads numbered settings from config.txt in the external-storage folder HTTPServer.SM_Path, and
 * creates the mot log table in the app's private database HTTPServer.DATABASE_NAME when it is
 * missing; only the table step uses the Context held from construction.
 */
package kr.solnelio.sms_fcm_Server;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Function {

	Context context;

	public Function(Context context) {
		this.context = context;
	}

	/*******************************************
	 * 설정 읽기 : FCMServer/config.txt 의 "번호=값" 줄, 값은 쉼표로 나눈다
	 ********************************************/
	public String[] config_read(int number) {
		File file = new File(Environment.getExternalStorageDirectory() + "/" + HTTPServer.SM_Path, "config.txt");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				// The first matching line wins, and eq > 0 skips lines that have no key; only the
				// value is trimmed, so '120 = 8080, x' gives {"8080", " x"}.
				if (eq > 0 && line.substring(0, eq).trim().equals(String.valueOf(number))) {
					return line.substring(eq + 1).trim().split(",");
				}
			}
		} catch (Exception e) {
			Log.i("fcm", "config_read " + number + ": " + e);
		}
		// A missing file, a read error and an absent key all end here with {""}.
		return new String[] {""};
	}

	/*******************************************
	 * 로그 테이블(mot)이 없으면 만든다
	 ********************************************/
	public void Update_Table() {
		SQLiteDatabase DB = context.openOrCreateDatabase(HTTPServer.DATABASE_NAME, Context.MODE_PRIVATE, null);
		DB.execSQL("CREATE TABLE IF NOT EXISTS mot (_id INTEGER, userid TEXT, ymd TEXT, hhmmss TEXT, tel TEXT, message TEXT, local VARCHAR, DevEUI VARCHAR)");
		DB.close();
	}
}
