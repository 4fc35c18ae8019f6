/*
 * Runs a small HTTP server inside this activity and turns query-style requests into Firebase Cloud
 * Messaging pushes, text SMS and SQLite records. A "cmd=sms" request publishes a topic push and
 * can also send an SMS to numbers starting with "010". A "cmd=getinfo" request looks up a device
 * row in the "info" table, and a "cmd=info" request inserts or updates one. onCreate copies the
 * bundled database from assets, applies tolerant schema migrations and reads the port and push URL
 * through Function.config_read. It then starts RequestListenerThread, which gives each accepted
 * connection to a WorkerThread whose HttpService routes every URI to HttpFileHandler. Pushes go
 * from pushNotification to sentNotification, which gets an OAuth token off the main thread and
 * queues a Volley POST on it. The screen lists "mot" log rows between two chosen dates, and
 * LogCounter is static state bumped by request threads and reset by the delete menu.
 */
package kr.solnelio.sms_fcm_Server;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPServer extends Activity {
	

	static Context context;
	/**
	 * Public table of status texts, looked up by position.
	 */
	public static String[] err_desc =  {"오류없음.","**모터센서 오류**","**수위센서 오류**","**모터 오류**","SMS 4","SMS 5","SMS 6","**응급**","**온도센서1 오류**","**온도센서2 오류**","**냉동온도상승**","**냉동온도하강**","**정전되없습니다**","제상시작","제상끝","1번릴레On","1번릴레Off","전원ON","통신리셋","정기알림","사용료미지불"
		,"**냉장온도상승**","**냉장온도하강**","23","주입중","문열림","**주입완료**","**온도상승**","**온도하강**","**작업주의 알림**","**작업중단 알림**","**온도1상승**","**온도1하강**","**온도2상승**","**온도2하강**"};
	/**
	 * java.io.File collapses the doubled separators, so initialize resolves this to the app's
	 * private data folder plus "databases".
	 */
	public static final String ROOT_DIR = "//data//data//kr.solnelio.sms_fcm_Server//";
	public static final String ROOT_DIR2 ="//data//kr.solnelio.sms_fcm_Server//";
	private int item1 ;
	
	/**
	 * Folder name that onCreate creates under external storage.
	 */
	public static final String SM_Path = "FCMServer";
	private static final String AUTH_KEY =  "key=YOUR_FCM_SERVER_KEY";
	public static TextView log;
	public static ConnectivityManager manager1;
	public static ScrollView scroll;
	/**
	 * Number of HTTP requests handled since start or since the last delete. Request threads
	 * increment it while holding the lock on HTTPServer.class, and the UI thread resets it to 0.
	 */
	public static long LogCounter=0;
	/**
	 * Cleared on every onResume.
	 */
	public static boolean is_FCM_Receive=false;
		
	
	private NotificationManager mNM;

	/**
	 * Created while the activity is constructed on the main thread, so every post from the server
	 * threads runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Default only; onCreate replaces it with config key 120, or with 8800 when that key is empty.
	 */
	private int PORT = 8900;
	private String Local="";
	public static TextView  textViewLog;
	
	/**
	 * 1 while the first date-picker frame is shown; ymd_active2 tracks the second frame the same
	 * way.
	 */
	int ymd_active=0;
	int ymd_active2=0;
	
	FrameLayout frame11;
	FrameLayout frame112;
	Button closeday_btn,closeday_btn2;
	Function function;
	/**
	 * Filled asynchronously from FirebaseMessaging.getToken, and only when that task succeeds.
	 */
	public static String  phone_token = "" ;
	DatePicker dpicker;
	DatePicker dpicker2;
	ListView list;
	EditText tEng2,tEng22;
	CheckBox checkBox1;
	Button srch_btn;
	TextView textViewCount,textViewCount2;
    EditText search_str;
	CustomListAdapter adapter;
	/**
	 * Flips on every onPrepareOptionsMenu call.
	 */
	boolean myItemShouldBeEnabled=false ;
	/**
	 * Holds either the instance-ID token or, on failure, the exception message; pushNotification's
	 * default case uses it as the target token.
	 */
	private String token;
	private boolean isSMS =true;
	/**
	 * Mirrors checkBox1; while true, every cmd=sms request is also written to the mot table.
	 */
	private boolean Log_Save=false;
	/**
	 * A fixed id, so each notify replaces the same status-bar entry instead of adding one.
	 */
	private int NOTIFICATION_ID=4711;
	private Notification notification;
    private TextView textTitle;
	/**
	 * First visible list position and its pixel offset, saved on each item click.
	 */
	int index=0; //itemindex
	int top=0;
	public static final int SENT = 0;
	public static final int DELIVERED = 1;
	/**
	 * Parallel lists in which index i of each list describes list row i. dic_list clears and
	 * refills them together, and the adapter reads them by the same position, so they must keep
	 * equal lengths.
	 */
	ArrayList<String>  Name1 = new ArrayList<String>();
	ArrayList<String>  DanIm   = new ArrayList<String>();
	ArrayList<String>  ADDR   = new ArrayList<String>();
	ArrayList<String>  MOBILE   = new ArrayList<String>();
	ArrayList<String>  WDAY   = new ArrayList<String>();
	ArrayList<String>  Key_RowID   = new ArrayList<String>();
	ArrayList<String>  Dday   = new ArrayList<String>();
	ArrayList<String>  SMStag   = new ArrayList<String>();
	ArrayList<Integer> imageId2 = new ArrayList<Integer>();
	String key_rowid="";
	String phone_number;
	String _ID="";
	public static String topicUser ="f-b6e62d404969";
	

	public static boolean image_load=false;
	public static int finish2=0;
	public static String LastBackDate="";
	/**
	 * Used by openOrCreateDatabase and also as the asset name that initialize copies.
	 */
	public static  String DATABASE_NAME="motion.sqlite";
	/**
	 * Default FCM v1 send endpoint; onCreate replaces it when config key 121 is non-empty.
	 */
	String NOTIFICATION_URL = "https://fcm.googleapis.com/v1/projects/YOUR_PROJECT_ID/messages:send";
	/**
	 * OAuth scope requested for the service-account credentials in getAccessToken.
	 */
	String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
	String[] SCOPES = { MESSAGING_SCOPE };
	/**
	 * Created lazily on the main thread at the first send, then reused.
	 */
	private RequestQueue requestQueue;
	private void showNotification(String url) {
		updateNotifiction(url);
	}
	/**
	 * The first successful call creates a Notification with msg as ticker text and the current
	 * time. Later calls re-post that stored object unchanged under NOTIFICATION_ID. Any exception,
	 * including mNM still being null, is swallowed.
	 */
	public void updateNotifiction(String msg) {
		try{
			Intent intent = new Intent(this, HTTPServer.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			if (notification == null) {
				notification = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
				mNM.notify(NOTIFICATION_ID, notification);
			} else {
				mNM.notify(NOTIFICATION_ID, notification);
			}
		}catch(Exception e){}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Inflates the menu that holds the refresh, FCM test and delete items handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (myItemShouldBeEnabled) {
			myItemShouldBeEnabled = false;
		} else {
			myItemShouldBeEnabled = true;
		}
		return true;
	}
	/**
	 * Fetches this device's own FCM token and sends it the fixed test message built by
	 * prepNotification.
	 */
	private void  getTokenForNotification(){
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> prepNotification(s));

	}
	/**
	 * Builds the v1 shape {"message":{"token":…,"data":{title,body,temp}}} and sends it only when
	 * a token arrived.
	 */
	private void prepNotification(String token) {
		JSONObject send = new JSONObject();
		JSONObject sendData = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("title", "알림");
			data.put("body", "알림 내용");
			data.put("temp", "10");
			sendData.put("token", token);
			sendData.put("data", data);
			send.put("message", sendData);
			if (token != null) sentNotification(send);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads the list, FCM sends a test push to this device, and Delete asks for
		// confirmation before clearing the log.
		item1 = item.getItemId();
              try {
				  if (item1 == R.id.itemRefresh) {
					  dic_list("");
				  } else if (item1 == R.id.itemFCM) {
					  getTokenForNotification();
				  } else if (item1 == R.id.itemDelete) {

					  AlertDialog.Builder ab = new AlertDialog.Builder(this);
					  ab.setMessage("문자 목록을 삭제할까요?");
					  ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  SimpleDateFormat currentDateTimeString1 = new SimpleDateFormat("yyyy-MM-dd");
							  String currentDateTimeString = currentDateTimeString1.format(new Date());
							  SQLiteDatabase db1 = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
							  // Removes every mot row, then runs VACUUM so the database file
							  // shrinks. The counter and the list are reset after that.
							  db1.execSQL("delete from mot");
							  db1.execSQL("vacuum");
							  db1.close();
							  Log.i("fcm2", "delete from mot");
							  LogCounter = 0;
							  textViewCount2.setText(LogCounter + " cnt");
							  dic_list("");
						  }
					  });
					  ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  Toast.makeText(getApplicationContext(), "취소", Toast.LENGTH_SHORT).show();
						  }
					  });
					  ab.show();
				  }
			  } catch (Exception e) {}

		return super.onOptionsItemSelected(item);
	}

	@Override
	synchronized public void onResume () {
		super.onResume();
		Log.i("fcm2","onResume");
		if(is_FCM_Receive){
			is_FCM_Receive=false;
		}

	}
	
	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(android.R.style.Theme_Holo_Light);
		setContentView(R.layout.main);
		// Permissions are requested only when SEND_SMS is missing. The request is asynchronous, so
		// the rest of onCreate runs before the user answers.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			String[] permission = new String[] {Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS,Manifest.permission.READ_EXTERNAL_STORAGE};
			ActivityCompat.requestPermissions(this, permission, 0);
		}
		Log.w("fcm","Log_Save:"+Log_Save);
		
		try{
			// Creates the FCMServer folder on external storage; any failure is ignored.
			String ROOT_DIR1 = Environment.getExternalStorageDirectory().toString();
				File directory = new File(ROOT_DIR1+"/"+SM_Path);
				directory.mkdir();
		}catch(Exception e){}
		context = getApplicationContext();
		// Must run before any openOrCreateDatabase call. Opening first would create a non-empty
		// database file, and initialize would then skip copying the bundled one.
		HTTPServer.initialize(this); // DB 생성
		function = new Function(this);
		SQLiteDatabase  DB = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
		// Each migration step has its own try, so a "table exists" or "duplicate column" error
		// skips only that step. This lets onCreate run the whole list on every launch.
		try{ DB.execSQL("CREATE TABLE info ( _id INTEGER,local TEXT, user_id TEXT, client_id TEXT, DevEUI TEXT, xx DOUBLE DEFAULT 0, yy DOUBLE DEFAULT 0,phone_number  VACHAR)");}catch(Exception e){}
		try{ DB.execSQL("alter table info add sk_ymd TEXT");}catch(Exception e){}
		try{ DB.execSQL("update info  set  sk_ymd='' Where  sk_ymd is null ");}catch(Exception e){}
		try{ DB.execSQL("alter table info add client_ymd TEXT");}catch(Exception e){}
		try{ DB.execSQL("update info  set  client_ymd='' Where  client_ymd is null ");}catch(Exception e){}
		
		try{ DB.execSQL("alter table info add phone_number2 TEXT");}catch(Exception e){}
		try{ DB.execSQL("update info  set  phone_number2='' Where  phone_number2 is null ");}catch(Exception e){}
		
		try{ DB.execSQL("alter table info add amount integer");}catch(Exception e){}
		try{ DB.execSQL("update info  set  amount=1000 Where  amount is null ");}catch(Exception e){}
		try{ DB.execSQL("alter table info add user_id TEXT");}catch(Exception e){}
		// Backfills user_id from client_id for rows that predate the column.
		try{ DB.execSQL("update info  set user_id =client_id Where user_id is null");}catch(Exception e){}
		try{ DB.execSQL("alter table info add _id integer");}catch(Exception e){}

		// These four statements share one try. Once add_ymd exists the first one throws, so the
		// update_ymd steps run only on the launch that adds add_ymd.
		try{ DB.execSQL("alter table info add add_ymd VARCHAR");
        DB.execSQL("update info  set add_ymd ='' Where add_ymd is null");
		DB.execSQL("alter table info add update_ymd VARCHAR");
             DB.execSQL("update info  set update_ymd ='' Where update_ymd is null");}catch(Exception e){}

		// Adds the local and DevEUI columns that dic_list reads and Insert_Log writes.
		try{ DB.execSQL("alter table mot add local VARCHAR");}catch(Exception e){}
		try{ DB.execSQL("alter table mot add DevEUI VARCHAR");}catch(Exception e){}
		DB.close();

		try{
			// A non-numeric port throws here, and the outer catch then skips every view lookup in
			// the rest of this block, leaving PORT at its default.
			String[] port = function.config_read(120);
			if(port[0].equals(""))port[0]="8800";

			PORT = Integer.valueOf(port[0]);
			String[] url = function.config_read(121);
			if(!url[0].equals(""))NOTIFICATION_URL = url[0];
			
			log = findViewById(R.id.log);
			scroll = findViewById(R.id.scroll);
			checkBox1=findViewById(R.id.checkBox1);
			
			textViewLog=findViewById(R.id.textViewLog);
			ipAddress 	= getIP();
			scroll.fullScroll(ScrollView.FOCUS_DOWN);
			String Url  ="http://"+ipAddress+":"+PORT+"/";
		    try{
				mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        showNotification(Url);
			}catch(Exception e){e.printStackTrace();Log.i("fcm",e.toString());}
			textTitle=findViewById(R.id.textTitle);
			textTitle.setText(Url);

			Date  d1 = new Date();
			
			tEng2= findViewById(R.id.editTexteng2);
			tEng22= findViewById(R.id.editTexteng22);
			textViewCount= findViewById(R.id.textViewCount);
			textViewCount2= findViewById(R.id.textViewCount2);
			// Both date fields start at today's date in yyyy-MM-dd, so the first listing shows
			// only today's rows.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String currentDateTimeString = dateFormat.format(d1);
			tEng2.setText(currentDateTimeString);
			tEng22.setText(currentDateTimeString);
			frame11=findViewById(R.id.frame11);
			closeday_btn=findViewById(R.id.closeday_btn);
			frame112=findViewById(R.id.frame112);
			closeday_btn2=findViewById(R.id.closeday_btn2);
			

			dpicker=findViewById(R.id.widget31);
			dpicker2=findViewById(R.id.widget312);
			search_str=findViewById(R.id.search_text);
			
			setTitle("FCM/SMS (Ver 3.0)");
			
		}catch(Exception e){}
		function.Update_Table();
		// Logs any extras the activity was launched with, for example when it is opened from a
		// push.
		Notification_POPUP();
		// On failure, token receives the exception message rather than a token.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					token =task.getException().getMessage();
					Log.w("fcm","2:"+task.getException());
				}else
				{   token = task.getResult().getToken();
					Log.i("fcm","3:"+token);
				}
			}
		});
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				phone_token =task.getResult();
			}
		});
		try {
			// The constructor binds the ServerSocket immediately, so a port already in use throws
			// IOException here and the error is shown in a dialog. docroot is only stored by
			// HttpFileHandler.
			Thread fst = new HTTPServer.RequestListenerThread(PORT, "/sdcard/test/");
			// Non-daemon, so the accept loop is not dropped as a daemon when other threads end.
			fst.setDaemon(false);
			fst.start();
		} catch (IOException e) {
			Log.i("sql", e.toString());
			e.printStackTrace();
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(e.toString());
			ab.show();
		}

		// list must be found before dic_list runs, because dic_list sets the adapter on it.
		list = findViewById(R.id.fragment_list);
		dic_list("");
		adapter.notifyDataSetChanged();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saves the scroll position: the first visible index and the top offset of the
				// first child.
				index =  list.getFirstVisiblePosition(); //itemindex
				View v = list.getChildAt(0);
				top = (v == null) ? 0 : v.getTop();

				String tel = Name1.get(position);
				String ad = Key_RowID.get(position);
			}

		});
		
		tEng2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
			// Expects the field to hold yyyy-MM-dd, as set by onCreate or by the picker. The month
			// is reduced by 1 because DatePicker months count from 0.
			String SingDate = tEng2.getText().toString();
			String SingDate1[] = SingDate.split("-");
			int y=Integer.parseInt(SingDate1[0]);
			int m=Integer.parseInt(SingDate1[1])-1; //-1
			int d=Integer.parseInt(SingDate1[2]);
			
			// Resets the picker to the field's date and writes every later change back to the
			// field.
			dpicker.init(y,m, d,new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth){
					int  iMon = monthOfYear+1;
					String sMon = "";
					String sDay = "";
					// Zero-pads to two digits, so month index 2 becomes iMon 3 and then "03",
					// while day 12 stays "12".
					if( iMon <= 9 ) sMon = "0" + Integer.toString(iMon);
					else sMon = Integer.toString(iMon);
					if( dayOfMonth <= 9 ) sDay = "0" + Integer.toString(dayOfMonth);
					else sDay = Integer.toString(dayOfMonth);
					tEng2.setText(year + "-" + sMon + "-" + sDay);
				}
			});
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tEng2.getWindowToken(), 0);
			
				// Tapping the same field again hides both frames; the first tap opens this frame
				// and always hides the other one.
				if(ymd_active==1){
					frame11.setVisibility(View.INVISIBLE);
					ymd_active=0;
					frame112.setVisibility(View.INVISIBLE);
					ymd_active2=0;
				}else{
					ymd_active = 1;
					frame11.setVisibility(view.VISIBLE);
					frame112.setVisibility(View.INVISIBLE);
					ymd_active2=0;
				}
			}

		});
		tEng22.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				String SingDate = tEng22.getText().toString();
				String SingDate1[] = SingDate.split("-");
				int y=Integer.parseInt(SingDate1[0]);
				int m=Integer.parseInt(SingDate1[1])-1; //-1
				int d=Integer.parseInt(SingDate1[2]);
				
				dpicker2.init(y,m, d,new DatePicker.OnDateChangedListener() {
					
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						int  iMon = monthOfYear+1;
						String sMon = "";
						String sDay = "";
						if( iMon <= 9 )
							sMon = "0" + Integer.toString(iMon);
						else
							sMon = Integer.toString(iMon);


						if( dayOfMonth <= 9 )
							sDay = "0" + Integer.toString(dayOfMonth);
						else
							sDay = Integer.toString(dayOfMonth);
						tEng22.setText(year + "-" + sMon + "-" + sDay);
						
					}
				});
				
				
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tEng22.getWindowToken(), 0);

				
					// Mirror of the first field's toggle: opening the second frame closes the
					// first.
					if(ymd_active2==1){
						frame11.setVisibility(View.INVISIBLE);
						ymd_active=0;
						frame112.setVisibility(View.INVISIBLE);
						ymd_active2=0;
					}else{
						ymd_active2 = 1;
						frame112.setVisibility(view.VISIBLE);
						ymd_active = 0;
						frame11.setVisibility(View.INVISIBLE);
					}

			}

		});
		checkBox1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The checkbox state decides whether incoming SMS requests are logged.
				if(checkBox1.isChecked())Log_Save =true;
				else Log_Save=false;
				Log.w("fcm","Log_Save:"+Log_Save);
			}

		});
		
		// Each close button hides both picker frames and clears both flags.
		closeday_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				frame11.setVisibility(View.INVISIBLE);
				ymd_active = 0;
				frame112.setVisibility(View.INVISIBLE);
				ymd_active2 = 0;
			}});
		closeday_btn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				frame11.setVisibility(View.INVISIBLE);
				ymd_active = 0;
				frame112.setVisibility(View.INVISIBLE);
				ymd_active2 = 0;
			}});
		
		
		srch_btn=findViewById(R.id.search_button);
		srch_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				// Re-queries with the current dates and then hides both pickers and the keyboard.
				dic_list("");
				frame11.setVisibility(View.INVISIBLE);
				ymd_active=0;
				frame112.setVisibility(View.INVISIBLE);
				ymd_active2=0;
				keyoff();
			}});
		
	
		
	}
	
	
	/**
	 * Hides the soft keyboard for the search field.
	 */
	private void keyoff(){
		EditText edit = findViewById(R.id.search_text);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	
	/**
	 * Rebuilds the list from scratch. It clears the parallel lists, selects mot rows whose ymd
	 * text lies between the two date fields inclusive, counts every mot row, and then installs a
	 * new adapter.
	 */
	private void dic_list(String v){
		Name1.clear();
		DanIm.clear();
		ADDR.clear();
		MOBILE.clear();
		WDAY.clear();
		Key_RowID.clear();
		Dday.clear();
		imageId2.clear();
		SMStag.clear();


		RadioGroup rgroup =findViewById(R.id.radioORD);
		int id_choice=  rgroup.getCheckedRadioButtonId();
		RadioButton radioServers=findViewById(id_choice);
		String choice=radioServers.getText().toString();
		// "일자순" gives ascending ymd. Any other label first gets the eng2/inout order, which the
		// next two checks override for "일자역순" and "사용자순".
		String ord;
		if(choice.compareTo("일자순")==0)   ord="ymd ,rowid desc ";
		else ord="eng2 desc,inout,_id desc";
		if(choice.compareTo("일자역순")==0)   ord="ymd desc,rowid desc";
		if(choice.compareTo("사용자순")==0)   ord="userid,ymd desc";
		String selYear=tEng2.getText().toString();
		String selYear2=tEng22.getText().toString();
		SQLiteDatabase DB = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
		Cursor c;


		// ymd is compared as text, which matches date order because yyyy-MM-dd sorts lexically. If
		// the ORDER BY names a column mot lacks, rawQuery throws, the catch swallows it and the
		// list stays empty.
		String sql="select  _id,[userid],ymd,tel,message,hhmmss,local,DevEUI  from mot  Where ymd>='"+selYear +"'" +" And ymd<='"+selYear2+"'";
		sql=sql+" Order by "+ord;
		String dayString="";
		int dayInt=0;
		Date d = new Date();
		SimpleDateFormat dayTime = new SimpleDateFormat("dd");
		dayString = dayTime.format(d);
		d = new Date();
		SimpleDateFormat monthTime = new SimpleDateFormat("yyyy-MM");
		String monthString = monthTime.format(d); //현재날짜
		dayInt = Integer.valueOf(dayString);
		int TodayCount=0;
		try{
		c=DB.rawQuery(sql, null);
		while(c.moveToNext()){
			// Counts rows in the selected date range, which is today only when both fields hold
			// today.
			TodayCount+=1;
			
			imageId2.add(R.drawable.icon_message);
			// Cursor columns are 0 _id, 1 userid, 2 ymd, 3 tel, 4 message, 5 hhmmss, 6 local and 7
			// DevEUI, and DevEUI becomes the row name.
			Name1.add(c.getString(7)); //DevEUI
			MOBILE.add(c.getString(3)); //tel
			DanIm.add(c.getString(4)); //Msg
			WDAY.add(c.getString(2)); //ymd
			ADDR.add(c.getString(1)); //Userid
			Key_RowID.add(c.getString(0)); //id
			// The time is wrapped in brackets, so "093015" is shown as "[093015]".
			Dday.add("["+c.getString(5)+"]");
		}
		c.close();

		}catch(Exception e){}
		int cnt2=0;
try{
		// Counts all rows regardless of date. A fresh cursor sits at position -1, and isLast() is
		// true there only for an empty result, so this guard reads "has at least one row".
		c=DB.rawQuery("select count(*) as nn from mot  ",null);
			if(c.isLast()==false){
			c.moveToNext();
			cnt2 =c.getInt(0);
			}
			c.close();
		}catch(Exception e){}
		DB.close();
		textViewCount.setText("Total Counts:"+cnt2+" Today Counts:"+TodayCount);
		    // A fresh adapter is built for every reload, so row views always match the refilled
		    // lists.
		    adapter = new CustomListAdapter(this,Name1 ,DanIm ,ADDR,MOBILE,Key_RowID,imageId2);
		    list.setAdapter(adapter);
	}
	/**
	 * ArrayAdapter over the parallel lists. The lists passed in are read through the fields, while
	 * WDAY and Dday are read from the enclosing activity.
	 */
	public class  CustomListAdapter extends ArrayAdapter<String> {
		private final Activity context;

		private final ArrayList<String>  Name1;
		private final ArrayList<String>  DanIm;
		private final ArrayList<String>  ADDR;
		private final ArrayList<String>  MOBILE;
		private final ArrayList<String>  Key_RowID;
		private final ArrayList<Integer> imageId;
		int m_position=0;
		public CustomListAdapter(Activity context
                ,ArrayList<String>  Name1
                ,ArrayList<String>  DanIm
                ,ArrayList<String>  ADDR
				,ArrayList<String>  MOBILE
	            ,ArrayList<String>  Key_RowID
                ,ArrayList<Integer> imageId) {
			// Passing Name1 makes the base adapter's count equal Name1.size(), so every other list
			// needs at least that many entries.
			super(context, R.layout.adapter_list_view_home,Name1);
			this.imageId=imageId;
			this.context=context;
			this.Name1=Name1;
			this.DanIm=DanIm;
			this.ADDR=ADDR;
			this.MOBILE=MOBILE;
			this.Key_RowID=Key_RowID;
		}
		@Override
		public View getView(int position,View view,ViewGroup parent) {
			LayoutInflater inflater=context.getLayoutInflater();
			View rowView=inflater.inflate(R.layout.adapter_list_view_home, null,true);
			m_position=position;
			final CustomListAdapter.ViewHolder holder = new CustomListAdapter.ViewHolder();
			
			holder.textIrum = rowView.findViewById(R.id.textIrum);
			holder.textADDR = rowView.findViewById(R.id.textADDR);
			holder.textDam = rowView.findViewById(R.id.textDam);
			holder.imageView = rowView.findViewById(R.id.imageView1);
			holder.textMOBILE = rowView.findViewById(R.id.textMOBILE);
			holder.textWDAY = rowView.findViewById(R.id.textWDAY);
			holder.textDday = rowView.findViewById(R.id.textDday);
			holder.textIrum.setText(Name1.get(position));
			holder.textDam.setText(DanIm.get(position));
			holder.textADDR.setText(ADDR.get(position));
			holder.textMOBILE.setText(MOBILE.get(position));
			holder.textWDAY.setText(WDAY.get(position)); 
			holder.textDday.setText(Dday.get(position));
			holder.imageView.setImageResource(imageId.get(position));
			holder.position=position;
			

			// Stores the row's key and phone number in the activity fields key_rowid and
			// phone_number.
			Button mButton=rowView.findViewById(R.id.buttonSMS);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int pos=holder.position;
					key_rowid= Key_RowID.get(pos);
					phone_number = MOBILE.get(pos);
				}
			});
			mButton=rowView.findViewById(R.id.buttonEDIT);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int pos=holder.position;

				}
			});

			return rowView;
		}

		class ViewHolder {
			int  position;
			TextView textIrum,textADDR,textDam,textMOBILE,textWDAY,textDday;
			ImageView imageView;
		}

		@Override
		public Filter getFilter(){
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
	}
	/**
	 * Accepts TCP connections on the configured port and hands each one to its own WorkerThread.
	 */
	class RequestListenerThread extends Thread {
		private final HttpParams params;
		private final HttpService httpService;
		private final ServerSocket serversocket;


		public RequestListenerThread(int port, final String docroot) throws IOException {
			this.serversocket = new ServerSocket(port);

			this.params = new BasicHttpParams();
			// Sets a 5-second read timeout per socket, an 8 KB buffer, no stale-connection check
			// and TCP_NODELAY. ORIGIN_SERVER is the value ResponseServer writes into the Server
			// header.
			this.params
					.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
			
		
			// These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
			// Connection headers to every response.
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseConnControl());
			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			// The "*" pattern routes every request URI to the single HttpFileHandler.
			registry.register("*", new HttpFileHandler(docroot));
			this.httpService = new HttpService(httpproc,new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
			this.httpService.setHandlerResolver(registry);
		}
		public void run() {
			HTTPServer.this.handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			// Ends on interruption or on any IOException from accept or bind. After that, no new
			// connections are accepted while the process lives.
			while (!Thread.interrupted()) {
				try {
					Socket socket = this.serversocket.accept();
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection(); 
					final String ss=socket.getInetAddress().toString();
					conn.bind(socket, this.params);
					HTTPServer.this.handler.post(new Runnable() {
						@Override
						public void run() {
				
						}
					});
					try {
						Thread t = new WorkerThread(this.httpService, conn);
						// Daemon workers do not keep the process alive on their own.
						t.setDaemon(true);
						t.start();
					} catch (Exception e) {
					}
				} catch (InterruptedIOException ex) {
					break;
				} catch (IOException e) {
					System.err.println("@@I/O error initialising connection thread: "+ e.getMessage());
					break;
				}
			}
		}
	}


	/*******************************************
	 * Web Server : 수신 (서버 Thread - 큐 Receive)
	 ********************************************/
	class WorkerThread extends Thread {
		/**
		 * Serves successive requests on one connection until it closes.
		 * DefaultConnectionReuseStrategy allows keep-alive, and the 5-second SO_TIMEOUT ends idle
		 * connections through an IOException.
		 */
		private final HttpService httpservice;
		private final HttpServerConnection conn;
		public WorkerThread(final HttpService httpservice,
                             final HttpServerConnection conn) {
			super();
			this.httpservice = httpservice;
			this.conn = conn;
		}
		public void run() {
			HTTPServer.this.handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			// A single context is shared by all requests on this connection.
			final HttpContext context = new BasicHttpContext(null);
			try {
				while (!Thread.interrupted() && this.conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
				}
			} catch (IOException ex) {
			} catch (HttpException ex) {
			} finally {
				try {
					// Always shuts the connection down, whether the loop ended normally or by an
					// exception.
					this.conn.shutdown();
				} catch (IOException ignore) {
				}
			}
		}
	}
	public class HttpFileHandler implements HttpRequestHandler {
		private final String docRoot;
		public HttpFileHandler(final String docRoot) {
			super();
			this.docRoot = docRoot;
		}

		public void handle(final HttpRequest request,final HttpResponse response, final HttpContext context) throws HttpException, IOException {
			// Only GET, HEAD and POST are accepted; any other method makes HttpService answer with
			// "not implemented".
			final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
				throw new MethodNotSupportedException(method	+ " method not supported");
			}
			
			String htm="";
			try {
				// Decodes the URI and strips "/?", so "/?cmd=sms&mobile=…" becomes
				// "cmd=sms&mobile=…". Decoding happens before the split on "&", so an encoded %26
				// inside a value also acts as a separator, and "+" becomes a space.
				final String target = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8").replace("/?", "");
				final long count;
				// The incremented value is captured inside the lock, so each request shows its own
				// number even when several threads run at once.
				synchronized (HTTPServer.class) { count = ++LogCounter; }
				HTTPServer.this.handler.post(new Runnable() {
					@Override
					public void run() {
						HTTPServer.textViewLog.setText(target);
						textViewCount2.setText(count + " Cnt");
					}
				});
				// ymd1 and time1 come from the same Date, so the day and a time such as "093015"
				// always match.
				SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date sDate = new Date();
				final String ymd1 = curDateFormat.format(sDate);
				curDateFormat = new SimpleDateFormat("HHmmss");
				final String time1 = curDateFormat.format(sDate);
				// "/", "/favicon.ico" 및 빈 요청에는 응답 본문을 만들지 않는다
				if (target.equals("/")) {

				}else if (target.equals("/favicon.ico")){
					htm = "favicon.ico";
				}else if (target.equals("")) {
					htm = "";
				}   else {
					Log.e("htm", "target:" + target);
					// Padding with seven " &" fields guarantees that target1[1] through target1[7]
					// exist, and missing parameters read as " ". Fields are positional, so
					// "cmd=sms&pass=&mobile=…" puts mobile at index 2 and sms at index 3.
					String target1[] = (target +"& & & & & & & ").split("&");
					if (target1[0].indexOf("cmd=sms") >= 0) {
						try {
							final String MobileNumber = target1[2].replace("mobile=", "");

							String t_SMS = target1[3].replace("sms=", "");

							String t_user = target1[4].replace("user=", "");
							String Key_Data = target1[5].replace("data=", "");
							String type0123 = target1[6].replace("type=", "");
							String img_file = target1[7].replace("img=", "");
							Log.i("htm", "type0123:" + type0123);
							// When type is absent it defaults to "1", and single underscores are
							// doubled so "_" works as the "__" separator. For example, user
							// "k_abc_NONE_Loc" becomes "k__abc__NONE__Loc" and then
							// "k_abc__NONE__Loc", which keeps the "k_" prefix intact.
							if(type0123.equals("") || type0123.equals(" ")){
								type0123="1";
								t_SMS=t_SMS.replace("_","__");
								t_user=t_user.replace("_","__");
								t_user=t_user.replace("k__","k_");
								Log.i("htm", "SMS_Message_1:" + t_SMS);
								Log.i("htm", "user1:" + t_user);
							}
							// The trailing "__ __" ensures temps[1] exists. "Hi__There" gives
							// title "Hi" and message "There", while plain "Hi" gives message " ".
							String[] temps=(t_SMS+"__ __").split("__");
							String SMS_Title=temps[0];
							String MSG_SMS=temps[1];
							// "k_abc__NONE__Loc" gives user "k_abc", local "local:NONE" and userid
							// "Loc".
							temps=(t_user+"__ __ __").split("__");
							String user = temps[0];
							String local = "local:" + temps[1];
							String userid = temps[2];

							if (Log_Save){
								// Because of Insert_Log's parameter order, userid is stored in
								// mot.userid and user is stored in mot.DevEUI, which the list
								// shows as the row name.
								Insert_Log(getBaseContext(), ymd1, time1, MobileNumber, MSG_SMS, userid, user, local);
							}
							// "[]" is removed only after logging, so the stored log keeps it.
							MSG_SMS = MSG_SMS.replace("[]", "");
							// user is passed as the FCM topic. The push starts on its own thread,
							// so this reply does not wait for delivery.
							FCM_SMS_SEND(MobileNumber, SMS_Title, MSG_SMS, user, Key_Data, type0123,img_file);
							// If anything above throws, htm stays empty and an empty page is still
							// returned.
							htm = ymd1 + " " + time1 + " 전송을 완료 했습니다.";
						} catch (Exception e) {
						}
					} else if (target1[0].indexOf("cmd=getinfo") >= 0) {
						// A found device is answered as
						// "<R>local<f>client_id<f>phone_number_phone_number2<f>user_id<f><R>".
						try {
							htm = "<R>";
							String userid = sqlText(target1[1].replace("userid=", ""));
							String DevEUI = sqlText(target1[2].replace("DevEUI=", ""));
							SQLiteDatabase DB = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
							Cursor c;
							boolean isNull=true;
							c =  DB.rawQuery("select local,client_id, phone_number,user_id,phone_number2  from info where DevEUI='"+ DevEUI +"'", null);
							if(c.isLast()==false){
								c.moveToNext();
								try{
									htm = htm + c.getString(0) +  "<f>";
									htm = htm + c.getString(1) +  "<f>";
									htm = htm + c.getString(2) +  "_"+ c.getString(4) +"<f>";
									htm = htm + c.getString(3) +  "<f>";
									htm = htm + "<R>";
									isNull=false; 
								}catch (Exception e){};
							}
							c.close();

							// For an unknown device, rows with an empty-ish DevEUI, DevEUI '1234'
							// or local '0005' are deleted first. The reply then begins with the
							// count query text and carries the next number for that user, so 2
							// existing rows give "0003".
							if(isNull){
								try {
									// DevEUI<=' ' matches empty values and any value sorting at or
									// below a space.
									DB.execSQL("delete from info Where DevEUI<=' '  or DevEUI='1234' Or local='0005'");

									String temp="select count(user_id) as nn  from info where user_id='"+ userid +"'";
									c =  DB.rawQuery(temp, null);
									int num=0;
									if(c.isLast()==false){
										c.moveToNext();
										num=c.getInt(0);
									}
										num=num+1;
										htm = temp + "<R>";
										htm = htm + " <f>";
										htm = htm + numFormat(num) +  "<f>";
										htm = htm + " <f>";
										htm = htm + " <f>";
										htm = htm + "<R>";
								}catch (Exception e){htm = htm + e.toString() +  "<f>";}
							}
							DB.close();
						} catch (Exception e) {
						}

					} else if (target1[0].indexOf("cmd=info") >= 0) {
						Log.w("fcm", "@@@@@@@@@1~~ target:" + target);
						try {
							htm = "";
							String local =sqlText(target1[1].replace("local=", ""));
							String DevEUI = sqlText(target1[2].replace("DevEUI=", ""));
							String phone_number = sqlText(target1[3].replace("phone_number=", ""));
							String userid = sqlText(target1[4].replace("userid=", ""));
							String clientid = sqlText(target1[5].replace("clientid=", ""));
							
							// The appended "_" and the limit -1 keep empty pieces, so temp0[1]
							// always exists. "A_B" gives ["A","B",""], and "A" gives ["A",""].
							phone_number=phone_number+"_";
							String[] temp0=phone_number.split("_", -1);

					  		SQLiteDatabase DB = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
							Cursor c;
							boolean add_update=true;
							// Same empty-cursor guard as above: add_update turns false only when a
							// row with this DevEUI exists.
							c =  DB.rawQuery("select DevEUI  from info where DevEUI='"+ DevEUI +"'", null);
							if(c.isLast()==false){
								c.moveToNext();
								try{DevEUI =sqlText(c.getString(0));
									add_update=false;
								}catch (Exception e){add_update=true;};
							}
							c.close();
							String dayTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
							String temp="";
							if(add_update==true) {
								// A new row gets _id 0, sk_ymd, add_ymd and update_ymd set to
								// today, and an empty client_ymd.
								temp ="insert into info(_id,local,DevEUI,user_id,client_id,sk_ymd,client_ymd,phone_number,add_ymd,update_ymd,phone_number2 ) VALUES(0,'" ;
								temp=temp+ local +"','";
								temp=temp+ DevEUI +"','";
								temp=temp+ userid +"','";
								temp=temp+ clientid +"','";
								temp=temp+ dayTime +"','";
								temp=temp+ ""+"','";
								temp=temp+ temp0[0]+"','";
								temp=temp+ dayTime +"','";
								temp=temp+ dayTime +"','";
								temp=temp+ temp0[1]+"'";
								temp=temp+ ")";
							
								
							}else{
								// An update leaves add_ymd and sk_ymd as they were and moves
								// update_ymd to today.
								temp="update info set  local='"+local+"'";
								temp=temp+ ",DevEUI='" +DevEUI+"'";
								temp=temp+ ",client_id='" +clientid+"'";
								temp=temp+ ",user_id='" +userid+"'";
								temp=temp+ ",phone_number='" +temp0[0]+"'";
								temp=temp+ ",phone_number2='"+temp0[1]+"'";
								temp=temp+ ",update_ymd='" +dayTime+"'";
								temp=temp+ " where DevEUI='"+ DevEUI +"'";
								
							}
							
							
							Log.i("fcm", "#41 temp" + temp);
							try {
								DB.execSQL(temp);
								// The reply is "OK<f>" followed by the executed statement; on
								// failure it is the error text followed by the statement.
								htm = "OK" + "<f>" +temp;
							} catch (Exception e) {
								htm = htm + e.toString() + "<f>"+temp;
							}
							
							DB.close();
						} catch (Exception e) {
							Log.i("fcm", "#41 " + e.toString());
						}
					} else {
						// Any other command receives a usage line showing the expected parameter
						// order.
						htm="전송방법 : http://sms-gateway.example:8800/?cmd=sms&pass=&mobile=01000000000&sms=안녕하세요__감사합니다&user=k_sampleuser__NONE__Location";
					}

					// The producer runs later, when HttpService writes the response after handle
					// returns, so the page text is captured as a final local.
					final String page = htm;
					final EntityTemplate body = new EntityTemplate(new ContentProducer() {
						public void writeTo(final OutputStream outstream) throws IOException {
							OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
							try {
								writer.write("<html>");
								writer.write("<head>");
								writer.write("<meta http-equiv=Content-Type content=text/html; charset=utf-8>");
								writer.write("<link rel='shortcut icon' type='image/x-icon' href='http://icon-server.example/img/NewIcon.ico' />");
								writer.write("<title>SMS Server Ver 2.0</title>");
								writer.write("</head>");
								writer.write("<body>");
								writer.write(page);
								writer.write("</h1></body></html>\r");
								writer.flush();
							} catch (Exception e) {
							}
						}
					});
					body.setContentType("text/html; charset=UTF-8");
					// Only this branch sets an entity, so requests for "/", "/favicon.ico" or an
					// empty target, and any exception before this point, get a response without a
					// body.
					response.setEntity(body);
				}
			} catch (Exception e) {
				Log.i("fcm", "#41 " + e.toString());
			}
			HTTPServer.this.handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
	/**
	 * Returns at once when both subject and text are empty; otherwise the push is always started
	 * first. An SMS follows only when neither part is the literal "data", the number starts with
	 * "010" and the type is "1".
	 */
	public void FCM_SMS_SEND(String phone_Number, String subject, String textMessage,   String Topic, String data, String type0123, String img_file) {  
		if (subject.equals("") && textMessage.equals("")) return;
		try{  
			Log.i("fcm","send");
            Publish_FCM("topic", subject, textMessage, Topic, data,type0123,img_file);
			if(!subject.equals("data") && !textMessage.equals("data") ) {
				// A number shorter than three characters throws here, and the outer catch ends the
				// call silently after the push has already started.
				Log.e("aaa","te:"+phone_Number.substring(0, 3));
				if(phone_Number.substring(0, 3).equals("010") && type0123.equals("1")){
					// The SMS body is the fixed first line, then the subject, the message and the
					// topic on separate lines.
					String text="[Web발신]\n"+subject+"\n "+textMessage +"\n"+Topic;
					if (!phone_Number.equals("")) {
						if (text == null || text.equals("")) {
							Toast.makeText(getBaseContext(),
									"Please enter message", Toast.LENGTH_SHORT).show();
						} else {
							try{ 
								// Single-part messages carry these sent and delivered intents.
								// Multipart messages are sent without them.
								Intent SentIntent = new Intent("in.wptrafficanalyzer.activity.status.sent");
								SentIntent.putExtra("number", phone_Number);
								SentIntent.putExtra("status", SENT);
								Intent DeliveredIntent = new Intent("in.wptrafficanalyzer.activity.status.delivered");
								DeliveredIntent.putExtra("number", phone_Number);
								DeliveredIntent.putExtra("status", DELIVERED);
								PendingIntent sentPI = PendingIntent.getActivity(getBaseContext(), 0, SentIntent,
										PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
								PendingIntent deliveredPI = PendingIntent.getActivity(getBaseContext(), 0,
										DeliveredIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
								SmsManager smsManager = SmsManager.getDefault();
								// divideMessage splits the text into parts that fit one SMS each;
								// more than one part needs the multipart call.
								ArrayList<String> divideMsg = smsManager.divideMessage(text);
								if(divideMsg.size() > 1 ) {
									smsManager.sendMultipartTextMessage(phone_Number, null, divideMsg, null, null);
								}else smsManager.sendTextMessage(phone_Number, null, text, sentPI, deliveredPI); 
								Log.i("aaa", "%%"+phone_Number+"/"+text);
							}catch(Exception e){Log.i("aaa", "#8 " + e.toString());};
						}
					}else{
						Toast.makeText(getBaseContext(),
								"Please enter a valid telephone number",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}catch(Exception e){}
	}
	/**
	 * Flattens newlines so each stored message stays on one line, escapes every value with sqlText
	 * and stores _id as 1. It returns local plus ";  ;" whether or not the insert succeeded.
	 */
	public static String Insert_Log(Context context ,String YMD,String HMS1,String MOBILE,String MSG,String USER,String DevEUI ,String local) {
		try{
			SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
			MSG  =MSG.replace("\n", " ");
			USER=USER.replace("\n", " ");
			local=local.replace("\n", " ");
			String temp="INSERT INTO mot(_id,userid,ymd,hhmmss,tel,message,local,DevEUI) VALUES (1,'"+sqlText(USER)+"','";
			temp=temp+sqlText(YMD) + "','";
			temp=temp+sqlText(HMS1) + "','";
			temp=temp+sqlText(MOBILE) + "','";
			temp=temp+sqlText(MSG) + "','";
			temp=temp+sqlText(local) + "','";
			temp=temp+sqlText(DevEUI) + "'";
			temp=temp+")";
			Log.w("fcm",temp);
			db.execSQL(temp);
			db.close();

		}catch(Exception e){Log.e("sql",e.toString());}
		return  local+";  ;";
	}

	// SQL 문자열 리터럴에 넣기 위해 작은따옴표를 이스케이프한다
	private static String sqlText(String value) {
		// Null passes through unchanged, and concatenating it into SQL then gives the text null.
		// "O'Neil" becomes "O''Neil".
		return value == null ? null : value.replace("'", "''");
	}

	
    /**
     * Pads to at least four digits: 7 gives "0007", while 12345 stays "12345".
     */
    public  String numFormat(int Number) {
    	String sNumber = "";
    	try{
    		DecimalFormat DF = new DecimalFormat("0000");
	    	sNumber=DF.format(Number);
    		
    	}catch(Exception e){
    		
    	}
        return sNumber;
    }
    /**
     * File.length() is 0 for a missing file too, so the bundled asset is copied both on first run
     * and over an empty file. It returns 1 after a copy and 0 otherwise.
     */
    public static int initialize(Context ctx) { //DB생성
		File dir = new File(ROOT_DIR+"databases");
		dir.mkdirs();
		File file = new File(ROOT_DIR+"databases/"+DATABASE_NAME);
		if (file.length() <= 0) {
			AssetManager assetManager = ctx.getResources().getAssets();
			try {
				InputStream is = assetManager.open(DATABASE_NAME,AssetManager.ACCESS_BUFFER);
				long size = is.available();
				byte[] buffer 	= new byte[(int)size];
				is.read(buffer);
				is.close();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.close();
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("aaa", e.toString());
				return 0;
			}
		}
		return 0;
	}
    private String ipAddress;

    /**
     * Returns the first non-loopback address whose text is under 18 characters. Every IPv4 address
     * passes, and longer IPv6 text is skipped. It returns null when nothing matches or enumeration
     * fails.
     */
    private String getIP() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ss=inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress() && ss.length()<18) return ss;
				}
			}
		} catch (SocketException ex) {
			String ip = ex.getMessage();
		}
		return null;
	}
	
	/**
	 * Reads two hex digits at a time as one char code, so "4142" gives "AB". A trailing odd digit
	 * is ignored, and any non-hex pair makes the result "0".
	 */
	public static String convertHexToString(String hex){
		StringBuilder sb = new StringBuilder();
		//49204c6f7665204a617661 split into two characters 49, 20, 4c...
		try{
			for( int i=0; i<hex.length()-1; i+=2 ){

				//grab the hex in pairs
				String output = hex.substring(i, (i + 2));
				//convert hex to decimal
				int decimal = Integer.parseInt(output, 16);
				//convert the decimal to character
				sb.append((char)decimal);
			}

			return sb.toString();
		}catch(Exception e){return "0";}
	}
	
	/**
	 * Writes each char code in hex with no zero padding. A char below 0x10, such as a newline,
	 * yields one digit, so the output splits evenly into pairs for convertHexToString only when
	 * every char lies between 0x10 and 0xFF.
	 */
	public static String convertStringToHex(String str){
	 	 
	  	try{
      	char[] chars = str.toCharArray();
      
	  	StringBuffer hex = new StringBuffer();
	  	for(int i = 0; i < chars.length; i++){
	   	  hex.append(Integer.toHexString(chars[i]));
	  	}
      
	  		return hex.toString();
	  	}catch(Exception e){return "0";}
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish2++;
			if (finish2 == 1) Toast.makeText(this, "3회 클릭시 종료됩니다.", Toast.LENGTH_SHORT).show();
			if (finish2 >= 3) {
				finish();
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the app icon as a PNG in external cache and starts an ACTION_SEND intent carrying it
	 * with an address and a fixed body.
	 */
	private void SMS_SEND2(String phone_Number, String message) {
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			File file = new File(getExternalCacheDir().toString(), "ic_launcher.PNG");
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra("address", phone_Number);
			intent.putExtra("sms_body", "some text");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType("image/png");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/*******************************************
	 * 푸쉬메세지 수신 내용 로그
	 ********************************************/
    private void Notification_POPUP(){
		Log.i("fcm2","20:Notification_POPUP");
		Bundle bundle = getIntent().getExtras();
	        if(bundle != null){
				Log.i("fcm2","21:Notification_POPUP");
				Log.i("fcm","~~getIntent().getExtras()");
	            String ss="";
	            String img="";
	            for(String key:bundle.keySet()){
	                Object value = bundle.get(key);
					ss=ss+key+": " + value + "\n\n";
	                if(key.equals("img")) img=value.toString();
	               }
	              Log.i("fcm","1:"+ss);
	              if(!img.equals("")){
	              }
	          }
	}
	/**
	 * Adds the "/topics/" prefix to the given name before subscribing.
	 */
	public void subscribe(String topic){
		FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
	}
	public void unsubscribe(String topic){
		FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + topic);
	}
	/*******************************************
	 * 푸쉬 비동기화 처리 하여 보낸다
	 ********************************************/
	private void Publish_FCM(final String type, final String  title, final String message,final String Topic,final String data,final String type0123, final String img_file){
		new Thread(new Runnable() {
			public void run() {
				pushNotification(type, title, message,Topic,data, type0123,img_file);
			}
		}).start();
	}

	/**
	 * The executor fetches the access token off the main thread, because the credential refresh
	 * does network I/O, and the Volley request is then queued on the main looper. shutdown lets
	 * the single queued task finish before the thread ends. A null token means nothing is sent.
	 */
	private void sentNotification(JSONObject data) {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executorService.execute(() -> {
			String token = null;
			String title = null;
			String body = null;
			String temp = null;
			String access_token = null;
			try {
				JSONObject messageObj = data.getJSONObject("message");
				token = messageObj.optString("token");

				JSONObject dataObj = messageObj.getJSONObject("data");
				title = dataObj.optString("title");
				body = dataObj.optString("body");
				temp = dataObj.optString("temp");

				System.out.println("Token: " + token);
				System.out.println("Title: " + title);
				System.out.println("Body: " + body);
				System.out.println("Temp: " + temp);
				access_token = getAccessToken();

			} catch (JSONException e) {
				e.printStackTrace();
				// If the message JSON cannot be read, the device token, or null, is used as the
				// bearer value instead.
				access_token = token;

			}

			final String finalAccessToken = access_token;
			handler.post(() -> {
				if (finalAccessToken != null) {
					JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, NOTIFICATION_URL, data,
							response -> {
								System.out.println("Notification sent successfully!");
							},
							Throwable::printStackTrace) {
						@Override
						public Map<String, String> getHeaders() {
							Map<String, String> headers = new HashMap<>();
							headers.put("Authorization","Bearer "+finalAccessToken);
							headers.put("Content-Type", "application/json");
							return headers;
						}

						@Override
						public String getBodyContentType() {
							return "application/json";
						}
					};
					// The queue is only touched from main-looper posts, so this lazy creation
					// needs no lock.
					if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
					requestQueue.add(request);
				} else {
					System.out.println("Token is null, cannot send notification.");
				}
			});
		});
		executorService.shutdown();
	}

	/**
	 * Loads the service-account JSON from raw resources, scopes it to messaging and refreshes it
	 * with a blocking network call. Any failure shows a toast and returns null.
	 */
	private String getAccessToken() {
			InputStream stream = null;
			try {
				stream = getResources().openRawResource(R.raw.service_account);
				GoogleCredentials googleCredentials = GoogleCredentials.fromStream(stream).createScoped(Arrays.asList(SCOPES));
				googleCredentials.refresh();
				Log.i("TAGggg", "getAccessToken: credentials refreshed");
				return googleCredentials.getAccessToken().getTokenValue();
			} catch (IOException e) {
				Log.e("TAGggg", "Failed to get access token: I/O Error", e);
				showToast("Failed to get access token due to I/O error.");
				return null;
			} catch (Exception e) {
				Log.e("TAGggg", "Failed to get access token: Unknown error", e);
				showToast("Failed to get access token due to an unknown error.");
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						Log.e("TAGggg", "Failed to close InputStream", e);
					}
				}
			}

		}


	private void showToast(String message) {
		// runOnUiThread makes this callable from the executor thread.
		runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
	}

	/*****************************************************
	 * 푸쉬 메세지 JSON 구성 (전송하지 않음)
	 *****************************************************/
	private void pushNotification_work(final String targetType, final String Title, String message,final String topic,
								  String data,  String type0123, String img_file) {
		JSONObject json = new JSONObject();
		JSONObject dataJSON = new JSONObject();
		JSONObject android = new JSONObject();
		JSONObject webpush = new JSONObject();
		JSONObject json1 = new JSONObject();
		Date d = new Date();
		SimpleDateFormat dayTime = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat dayTime1 = new SimpleDateFormat("yyyy-MM-dd");
		final String timeString = dayTime.format(d);
		String yms=   dayTime1.format(d);
		Log.i("fcm","~~~pushNotification:"+targetType+" type0123="+type0123);
		try {
			if (type0123.equals("3")) {
				json1.put("title", Title + " [" + timeString + "]" );
				json1.put("body", message);
				json1.put("sound", "default");
				json1.put("badge", "1");
				json1.put("click_action", "OPEN_ACTIVITY");
				json1.put("icon", "ic_notification");
			}
			json1.put("priority", "high");
			json1.put("sound", "default");
			json1.put("f_title", Title);
			json1.put("f_body", message);
			json1.put("picture", "http://upload-server.example:8400/uploads/" + img_file);
			json1.put("t_data", data);
			json1.put("type", type0123);
			json1.put("date", yms);
			json1.put("time", timeString);
			json1.put("img", img_file);
			json1.put("deviceid", topic);
			switch (targetType) {
					
					case "tokens":
						JSONArray regId = new JSONArray();
						regId.put("YOUR_FCM_SERVER_KEY");
						regId.put("YOUR_DEVICE_TOKEN_1");
						json.put("registration_ids", regId);
						regId.put("YOUR_DEVICE_TOKEN_2");
						json.put("registration_ids", regId);
						break;
					
					case "topic":
						// Unlike pushNotification, this variant puts the topic target inside the
						// data object as "to".
						json1.put("to", "/topics/" + topic);
						Log.e("fcm", "~~~Topic:" + topic);
						break;
					case "condition":
						json1.put("condition", "'sport' in topics || 'news' in topics");
						break;
					default:
						json.put("token", token);
						break;
				}

				json.put("priority", "high");
				json.put("data", json1);

				android.put("priority", "high");
				json.put("android", android);

				JSONObject Urgency = new JSONObject();
				Urgency.put("Urgency", "high");
				webpush.put("headers", Urgency);
				json.put("webpush", webpush);
		} catch (Exception e) {
			Log.e("fcm", "err:"+e.toString());
			e.printStackTrace();
		}


	}
	/**
	 * Builds an FCM v1 message and sends it wrapped as {"message":…}. Type "3" adds visible
	 * notification blocks; other types send data only. FCM_SMS_SEND always passes "topic" as the
	 * target type.
	 */
	private void pushNotification(final String targetType, final String Title, String message,final String topic,
							  String data,  String type0123, String img_file) {
		JSONObject json = new JSONObject();
		JSONObject android = new JSONObject();
		JSONObject notificationJSON = new JSONObject();
		JSONObject dataJSON = new JSONObject();
		JSONObject androidNotification = new JSONObject();
		JSONObject webpush = new JSONObject();
		Date d = new Date();
		SimpleDateFormat dayTime = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat dayTime1 = new SimpleDateFormat("yyyy-MM-dd");
		final String timeString = dayTime.format(d);
		String yms=   dayTime1.format(d);
		Log.i("fcm","~~~pushNotification:"+targetType+" type0123="+type0123);
		try {
			if (type0123.equals("3")) {
				// The title gets the send time appended, so "Alarm" becomes "Alarm [09:30:15]".
				notificationJSON.put("title", Title + " [" + timeString + "]" );
				notificationJSON.put("body", message);
				androidNotification.put("sound", "default");
				androidNotification.put("click_action", "OPEN_ACTIVITY");
				androidNotification.put("icon", "ic_notification");
			}

			// Every data value is a string, which matches what the v1 API accepts in the data map.
			dataJSON.put("priority", "high");
			dataJSON.put("sound", "default");
			dataJSON.put("f_title", Title);
			dataJSON.put("f_body", message);
			dataJSON.put("picture", "http://upload-server.example:8400/uploads/" + img_file);
			dataJSON.put("t_data", data);
			dataJSON.put("deviceid", topic);
			dataJSON.put("type", type0123);
			dataJSON.put("date", yms);
			dataJSON.put("time", timeString);
			dataJSON.put("img", img_file);

			switch (targetType) {
				case "tokens":
					JSONArray regId = new JSONArray();
					regId.put("YOUR_FCM_SERVER_KEY");
					regId.put("YOUR_DEVICE_TOKEN_1");
					json.put("registration_ids", regId);
					regId.put("YOUR_DEVICE_TOKEN_2");
					json.put("registration_ids", regId);
					break;

				case "topic":
					json.put("topic", topic);
					Log.e("fcm", "~~~Topic:" + topic);
					break;
				case "condition":
					json.put("condition", "'sport' in topics || 'news' in topics");
					break;
				// Targets the activity's token field, which may still be null before the
				// instance-ID callback runs.
				default:
					json.put("token", token);
					break;
			}

			
			if(type0123.equals("3")) json.put("notification", notificationJSON);
			json.put("data", dataJSON);

			android.put("priority", "high");
			if(type0123.equals("3")) android.put("notification", androidNotification);
			json.put("android", android);

			JSONObject Urgency = new JSONObject();
			Urgency.put("Urgency", "high");
			webpush.put("headers", Urgency);
			json.put("webpush", webpush);
			sentNotification(new JSONObject().put("message", json));
		} catch (Exception e) {
			Log.e("fcm", "err:" + e.toString());
			e.printStackTrace();
		}



	}
	private String convertStreamToString(java.io.InputStream is){ 
        // The "\A" delimiter makes the whole stream a single token. An empty stream gives "", and
        // every comma is followed by a newline.
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next().replace(",", ",\n") : "";
	} 



}
