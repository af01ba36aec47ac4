/*
 * Runs the main screen and the TCP link to the device. The screen has a two-page ViewPager, four
 * mode buttons and a connect button. Connect runs connect() on a worker thread, which checks
 * Wi-Fi, pings, opens the socket and exchanges a first request and reply. ProgressDialogDisplay
 * then reads a data block into Rxbuffer and hands it to CheckKey, which either asks for a
 * six-digit key or reports the device connected. Every command overwrites bytes 2 to 5 of the
 * shared ChatFragment.SendData array and then calls IMService.addPacket. The static state,
 * SendEnable, socket and stream fields are shared across threads, and a one-second timer watches
 * Wi-Fi and starts the reconnect after a recall.
 */
package com.tormevex.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.service.IMService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements View.OnLongClickListener{

	private TextView mTabChatTv;//首页
	private TextView mTabFriendTv;//设置
	private ImageView mTabLineIv;//首页划线
	private ViewPager mPageVp;
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private FragmentAdapter mFragmentAdapter;

	private FriendFragment mFriendFg;
	private ChatFragment mChatFg;

	private ProgressDialog mProgressDialog;
	/**
	 * Progress value shared by ProgressDialogDisplay and its worker thread; it is reset to 0 each
	 * time the dialog is shown.
	 */
	private int count;

	Button mMode1;
	Button mMode2;
	Button mMode3;
	Button mMode4;
	/**
	 * Static, unlike the other buttons.
	 */
	static Button mConnect;
	TextView home;
	TextView set;
	private int screenWidth;

	//TCP 通讯
	protected static final int READ_TIMEOUT = 60000;  
	/**
	 * Milliseconds that socket.connect waits before giving up; READ_TIMEOUT is likewise in
	 * milliseconds.
	 */
	protected static final int CONNECT_TIMEOUT = 10000;  
	protected static final String ip = System.getProperty("device.ip", "192.168.1.120"); // 设备的IP，可由 -Ddevice.ip 指定
	protected static final int port = 25000; // 端口号  
	/**
	 * Static so writeBuf, which is static, can write to it; connect replaces it with a new Socket
	 * on every attempt.
	 */
	protected static Socket socket = null; 
	static DataOutputStream output;     //输出流
	static DataInputStream input;

	/**
	 * Timer ticks counted since a recall; reset to 0 on every tick where no recall is pending.
	 */
	int recallConnectCnt;
	public static byte state=1;			//1 未连接  2 已经连接 0:连接失败
	public static boolean SendEnable=true;  //是否允许发送

	/**
	 * Receive buffer reused for the reply to the first request and for the data block; CheckKey
	 * reads fixed offsets from it after ProgressDialogDisplay shifts it.
	 */
	public static byte[] Rxbuffer=new byte[1024];

	//召回后等待重新连接
	boolean recallConnect ; 

	/**
	 * A single background thread; timerTask runs on it, not on the UI thread.
	 */
	Timer timer = new Timer();
	/**
	 * Any code other than "en" selects simplified Chinese. The choice is saved under "language".
	 * When called outside onCreate (init false), the activity finishes and starts again so layouts
	 * are rebuilt in the new locale. During onCreate init is true, so no restart happens and no
	 * restart loop can start.
	 */
	public void switchLanguage(String language){  
        //设置应用语言类型  
        Resources resources = getResources();  
        Configuration config = resources.getConfiguration();  
        DisplayMetrics dm = resources.getDisplayMetrics();  
        if (language.equals("en")){  
            config.locale = Locale.ENGLISH;  
        }else{  
            config.locale = Locale.SIMPLIFIED_CHINESE;  
        }  
        resources.updateConfiguration(config, dm);  
        PreferenceUtil.commitString("language",language);
		if(!init){
			 //finish当前activity  
	        finish();  

	        Intent it = new Intent(MainActivity.this, MainActivity.class);  
	        //重新启动mainactivity  
	        startActivity(it);  
		}
    }
	
	/**
	 * True only while onCreate calls switchLanguage.
	 */
	boolean init;
	/**
	 * Runs every second off the UI thread, so UI work is sent to handler. The Wi-Fi check runs
	 * only while InitFinish is true and clears it, so message 1 is sent once per loss. After a
	 * recall the ticks are counted: ticks 1 and 2 pass, and on tick 3 (about three seconds)
	 * recallConnect is cleared and message 2 starts a reconnect.
	 */
	public TimerTask timerTask = new TimerTask()
	{
	 public void run() {
		 if (InitFinish) {
			WifiManager wm=(WifiManager)getSystemService(Context.WIFI_SERVICE);	
			int flag=wm.getWifiState();
			if(flag!=WifiManager.WIFI_STATE_ENABLED){
				state=1;
				InitFinish = false;
				Message msg=new Message();
				msg.what=1;
				handler.sendMessage(msg);
			}
		}

		if (recallConnect) {
			recallConnectCnt++;
			if (recallConnectCnt>=3) {
				recallConnect=false;
				Message msg=new Message();    
				msg.what=2;
				handler.sendMessage(msg);	
			}
		}else {
			recallConnectCnt=0;
		}
	}
	};

	private int currentIndex;
	boolean InitFinish;

	private WifiManager mWifi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init=true;

		 // 初始化配置文件类
        PreferenceUtil.init(this);  
        //语言模式 zh:中文模式  en: 英文
		switchLanguage(PreferenceUtil.getString("language", "zh"));
        // 设备类型
        FriendFragment.DeviceType = PreferenceUtil.getInt("deviceType", 0);       
		init=false;
		setContentView(R.layout.main);

		findById();
		init();
		initTabLineWidth();

		startService(new Intent(this, IMService.class));

		mMode1.setOnLongClickListener(this);
		mMode2.setOnLongClickListener(this);
		mMode3.setOnLongClickListener(this);
		mMode4.setOnLongClickListener(this);

		// First run after one second, then once a second.
		timer.schedule(timerTask, 1000, 1000);

	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so timerTask no longer posts messages once the activity is gone.
		timer.cancel();
	}

	/**
	 * Puts all four mode buttons back to the default background, so only the one highlighted next
	 * looks selected.
	 */
	void clearButtonColor(){
		mMode1.setBackgroundResource(R.drawable.bg_alibuybutton_default);
		mMode2.setBackgroundResource(R.drawable.bg_alibuybutton_default);
		mMode3.setBackgroundResource(R.drawable.bg_alibuybutton_default);
		mMode4.setBackgroundResource(R.drawable.bg_alibuybutton_default);
	}
	@Override
	public boolean onLongClick(View v) {
		final byte[] SendData=ChatFragment.SendData;
		SendData[2]=8;			
		SendData[3]=-36;
		SendData[4]=0;

		if (v.getId()==R.id.Mode1){
			SendData[5]=0;
		}
		else if (v.getId()==R.id.Mode2){
			SendData[5]=1;
		}
		else if (v.getId()==R.id.Mode3){
			SendData[5]=2;
		}
		else if (v.getId()==R.id.Mode4){
			SendData[5]=3;
		}			
		int mode=SendData[5]+1;

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setIcon(R.drawable.lc);
		builder.setTitle(getApplicationContext().getString(R.string.WenXinTiSHi));
		builder.setMessage(getApplicationContext().getString(R.string.sureTosave)+" "+mode+"?");
		builder.setPositiveButton(getApplicationContext().getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(R.drawable.lc);			
				builder.setTitle(MainActivity.this.getApplicationContext().getString(R.string.WenXinTiSHi));

				// Reads byte 5 again from the shared array when the user confirms, not the value
				// from the long press.
				byte[] SendData=ChatFragment.SendData;
				int mode=SendData[5]+1;
				builder.setMessage(MainActivity.this.getApplicationContext().getString(R.string.saveMode)+" "+mode+" "+MainActivity.this.getApplicationContext().getString(R.string.success));
				builder.setPositiveButton(getApplicationContext().getString(R.string.sure), null);			

				builder.show();
				// Sends twice for the same slot, with byte 3 rewritten between the two addPacket
				// calls; the pressed button is then chosen from the 1-based mode.
				IMService.addPacket((byte)0);
				clearButtonColor();

				SendData[3]=-23;
				IMService.addPacket((byte)0);
				if(mode==1){
					mMode1.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);
				}
				else if(mode==2){
					mMode2.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);
				}
				else if(mode==3){
					mMode3.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);
				}
				else if(mode==4){
					mMode4.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);
				}
			}
		});
		builder.setNegativeButton(getApplicationContext().getString(R.string.cancel), null);
		builder.show();

		return true;
	}

	/**
	 * Binds the views and attaches one click listener to all of them, which acts on the view id.
	 * The tabs switch pages. The mode buttons send a recall for slots 0 to 3; byte 3 differs from
	 * the save header. Connect toggles between connecting and disconnecting.
	 */
	private void findById() {

		mTabChatTv = (TextView) findViewById(R.id.id_home);
		mTabFriendTv = (TextView) findViewById(R.id.id_set);
		mTabLineIv = (ImageView) findViewById(R.id.id_tab_line_iv);
		mPageVp = (ViewPager) findViewById(R.id.id_page_vp);
		mMode1 = (Button)findViewById(R.id.Mode1);
		mMode2 = (Button)findViewById(R.id.Mode2);
		mMode3 = (Button)findViewById(R.id.Mode3);
		mMode4 = (Button)findViewById(R.id.Mode4);
		mConnect= (Button)findViewById(R.id.Connect);
		home=(TextView)this.findViewById(R.id.id_home);
		set=(TextView)this.findViewById(R.id.id_set);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(R.drawable.lc);			
				builder.setTitle(MainActivity.this.getApplicationContext().getString(R.string.WenXinTiSHi));
				builder.setPositiveButton(getApplicationContext().getString(R.string.sure), null);

				byte[] SendData=ChatFragment.SendData;
				SendData[2]=8;			
				SendData[3]=-35;
				SendData[4]=0;

				String recall=MainActivity.this.getApplicationContext().getString(R.string.recall);
				String success=MainActivity.this.getApplicationContext().getString(R.string.success);
				if (v.getId()==R.id.id_home) {
					mPageVp.setCurrentItem(0);
				}
				else if (v.getId()==R.id.id_set) {
					mPageVp.setCurrentItem(1);
				}
				else if (v.getId()==R.id.Mode1){
					SendData[5]=0;
					builder.setMessage(recall+" 1 "+success);
					clearButtonColor();
					v.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);   
					IMService.addPacket((byte)0);
					builder.show();
					// Starts the timerTask countdown that reconnects about three seconds after the
					// recall.
					recallConnect=true;
				}
				else if (v.getId()==R.id.Mode2){
					SendData[5]=1;
					builder.setMessage(recall+" 2 "+success);
					clearButtonColor();
					v.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);   
					IMService.addPacket((byte)0);
					builder.show();
					recallConnect=true;
				}
				else if (v.getId()==R.id.Mode3){
					SendData[5]=2;
					builder.setMessage(recall+" 3 "+success);
					clearButtonColor();
					v.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);   
					IMService.addPacket((byte)0);
					builder.show();
					recallConnect=true;
				}
				else if (v.getId()==R.id.Mode4){
					SendData[5]=3;
					builder.setMessage(recall+" 4 "+success);
					clearButtonColor();
					v.setBackgroundResource(R.drawable.bg_alibuybutton_pressed);   
					IMService.addPacket((byte)0);
					builder.show();
					recallConnect=true;
				}
				else if (v.getId()==R.id.Connect){						
					// Only state 1 starts a connection; state 0 (last attempt failed) and state 2
					// both take the disconnect branch.
					if (state==1) {
						// 联网在后台线程进行，结果回到主线程显示；连接中按钮不可再按
						v.setEnabled(false);
						new Thread() {
							public void run() {
								connect();
								// The result is posted to the main thread because dialogs and
								// backgrounds must change there. Only the two failure states give
								// a message here; success continues through the progress dialog
								// that connect posts.
								handler.post(new Runnable() {
									public void run() {
										v.setEnabled(true);
										if(state==1) {
											InitFinish = false;
											builder.setMessage(getApplicationContext().getString(R.string.LianJiShiBai1));
											v.setBackgroundResource(R.drawable.wifi_off);
											builder.show();
										}else if (state==0) {
											InitFinish = false;
											builder.setMessage(getApplicationContext().getString(R.string.LianJiShiBai2));
											v.setBackgroundResource(R.drawable.wifi_off);
											builder.show();
										}
									}
								});
							}
						}.start();
					}else{
						builder.setMessage(getApplicationContext().getString(R.string.TuoJiChengGong));
						v.setBackgroundResource(R.drawable.wifi_off);
						InitFinish = false;
						// Disconnect writes its own bytes 2 to 5 into the shared array, queues
						// them and sets state 1 so the next press connects again.
						byte[] packet=ChatFragment.SendData;
						packet[2]=2;			
						packet[3]=-52;
						packet[4]=-35;
						packet[5]=-18;
						IMService.addPacket((byte)0);
						state=1;
						builder.show();
					}
				}
			}
		};
		mMode1.setOnClickListener(clickListener);
		mMode2.setOnClickListener(clickListener);
		mMode3.setOnClickListener(clickListener);
		mMode4.setOnClickListener(clickListener);
		mConnect.setOnClickListener(clickListener);
		home.setOnClickListener(clickListener);
		set.setOnClickListener(clickListener);
	}
	/**
	 * ChatFragment is page 0 and FriendFragment is page 1, matching the home and set tabs in
	 * findById.
	 */
	private void init() {
		mFriendFg = new FriendFragment();
		mChatFg = new ChatFragment();

		mFragmentList.add(mChatFg);
		mFragmentList.add(mFriendFg);

		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				mFragmentList);
		mPageVp.setAdapter(mFragmentAdapter);
		mPageVp.setCurrentItem(0);
		mPageVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int scrollState) {
			}
			//利用position 和 offset 来计算偏移量 

			@Override
			public void onPageScrolled(int position, float offset,
					int offsetPixels) {
				// The indicator's left margin follows the swipe at half the screen per page. With
				// screenWidth 1080, currentIndex 0, position 0 and offset 0.5, the margin is
				// 0.5*540 + 0 = 270. Swiping back from page 1 with position 0 and offset 0.25
				// gives -(0.75)*540 + 540 = 135.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				if (currentIndex == 0 && position == 0) {// 0->1
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));

				} else if (currentIndex == 1 && position == 0) {// 0->1
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));

				} else if (currentIndex == 1 && position == 1) {// 1->2
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));

				} else if (currentIndex == 2 && position == 1) {// 1->2
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));

				}
				mTabLineIv.setLayoutParams(lp);
			}

			@Override
			public void onPageSelected(int position) {
				resetTextView();
				// currentIndex changes only when a page is selected, so during a swipe the
				// formulas use the page the swipe started from.
				currentIndex = position;
			}
		});
	}
	/**
	 * Two tabs, so the indicator is half the screen wide; screenWidth is kept for the margin
	 * formulas in onPageScrolled.
	 */
	private void initTabLineWidth() {
		DisplayMetrics dpMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
		.getMetrics(dpMetrics);
		screenWidth = dpMetrics.widthPixels;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
				.getLayoutParams();
		lp.width = screenWidth / 2;
		mTabLineIv.setLayoutParams(lp);
	}
	private void resetTextView() {
	}

	/**
	 * Returns false only when the socket or stream cannot be used. An exception while writing sets
	 * state to 1 and the method still returns true, so callers see that failure only through
	 * state.
	 */
	public static boolean writeBuf(byte[] buff) throws IOException {  
		boolean result = true;  
		//socket不为空且已连接
		if (socket!=null&&socket.isConnected() && (output!=null) && !socket.isOutputShutdown()) 
		{  
			try {  
				output.write(buff);  
				output.flush();  
			} catch (Exception e) 
			{  
				state=1;
			}  
		} 
		else {  
			result = false;  
		}  
		return result;  
	} 

	/**
	 * 连接服务器  
	 */
	public void connect() {
		// Blocks on the network, so both callers run it on a worker thread. If Wi-Fi is off or one
		// ping fails, state is set to 1 and it returns. Otherwise it connects, sends the first
		// request and reads the reply. Any exception is swallowed and state keeps its last value;
		// a connect timeout started from the button leaves 1, which shows the first failure
		// message.
		try {  
			WifiManager wm=(WifiManager)getSystemService(Context.WIFI_SERVICE);	
			int flag=wm.getWifiState();
			if(flag!=WifiManager.WIFI_STATE_ENABLED){
				state=1;
				return;
			}
			SocketAddress sa = new InetSocketAddress(ip, port);  
			socket = new Socket();  
			Process p = java.lang.Runtime.getRuntime().exec(
					"ping -c 1 " + ip);
			// waitFor blocks until the ping process exits; an exit status of 0 lets the connection
			// go on.
			int status = p.waitFor();

			if(status!=0){
				state=1;
				return;
			}
			// Each read blocks at most READ_TIMEOUT before throwing, and the catch below swallows
			// that exception.
			socket.setSoTimeout(READ_TIMEOUT); 
			socket.setTcpNoDelay(true);// 不使用延时发送，立刻发送数据

			socket.connect(sa, CONNECT_TIMEOUT); // 设置连接超时以及连接
			output = new DataOutputStream(socket.getOutputStream()); //获得输出流
			input = new DataInputStream(socket.getInputStream());			 
			if(socket.isConnected()){  					
				// State becomes 2 before the reply is checked and drops to 0 if bytes 2 and 3 of
				// the reply do not hold the expected pair.
				state=2;				
				byte[] packet=ChatFragment.SendData;
				packet[2]=6;			
				packet[3]=-69;
				packet[4]=0;
				packet[5]=0;
				writeBuf(packet);
				input.read(Rxbuffer, 0, Rxbuffer.length);  
				if(Rxbuffer[2] == (byte) 0xCC &Rxbuffer[3] == (byte) 0xDD ){						 
				}else{
					state = 0;	//获取设备信息失败								
					return;
				}								 
				// Only byte 2 is rewritten, so the second request reuses bytes 3 to 5 of the
				// first.
				packet[2]=5;			
				packet[3]=-69;
				writeBuf(packet);
				handler.post(new Runnable() {
					public void run() { ProgressDialogDisplay(); }
				});
			} 			
		} catch (Exception e) {
		}
	}
	/**
	 * 加载进度条
	 */
	public void ProgressDialogDisplay(){
		// Shows a 0 to 100 bar over a fixed time: 101 steps of 100 ms (about 10 s) when DeviceType
		// is 0, otherwise 30 ms (about 3 s). If state is still 2 afterwards, the worker thread
		// reads the data block, turns off sending and posts CheckKey to the main thread. Any
		// exception only closes the dialog.
		mProgressDialog =new ProgressDialog(this);
		mProgressDialog.setIcon(R.drawable.lc);
		mProgressDialog.setTitle(getApplicationContext().getString(R.string.WenXinTiSHi));
		mProgressDialog.setMessage(getApplicationContext().getString(R.string.zhengzaishangchuan));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);  
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.show();
		count = 0;
		final Thread mThread = new Thread(){
			public void run(){
				try
				{
					while(count<=100){    
						mProgressDialog.setProgress(count++);  
						if(FriendFragment.DeviceType==0)
							sleep(100);
						else
							sleep(30);
					}
					mProgressDialog.cancel();
					if(state==2){
						input.read(Rxbuffer, 0, Rxbuffer.length);
						// Shifts the buffer left by 8 so CheckKey's offsets count from byte 8 of
						// the block: Rxbuffer[0] gets the old Rxbuffer[8]. The loop stops at index
						// 1015, so the last 8 bytes keep their old values.
						for(int i =0;i<Rxbuffer.length-8;i++){
							Rxbuffer[i]=Rxbuffer[i+8];
						} 
						SendEnable=false;
						// 在主线程装载，进度条的回调在 SendEnable 恢复之前执行
						handler.post(new Runnable() {
							public void run() { CheckKey(); }
						});
					}
				}
				catch(Exception e)
				{
					mProgressDialog.cancel();
				}
			}  
		};
		mThread.start();
	}


	/**
	 * Copy of the lock flag read by CheckKey; 1 means a key must be entered. AdminKey holds the
	 * six digits built from the data block.
	 */
	int AdminLock=1;
	String AdminKey;
	/**
	 * Runs on the main thread. Message 1 reports Wi-Fi lost, 2 reconnects after a recall, 3
	 * reports success and 4 asks for the key. Each message builds a fresh dialog.
	 */
	private Handler handler = new Handler(){    
		@Override    
		public void handleMessage(Message msg) {    
			super.handleMessage(msg);  
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(R.drawable.lc);			
			builder.setTitle(MainActivity.this.getApplicationContext().getString(R.string.WenXinTiSHi));
			builder.setPositiveButton(getApplicationContext().getString(R.string.sure), null);
			switch(msg.what){    
			case 1:    //WIFI断开，显示断开连接
				mConnect.setBackgroundResource(R.drawable.wifi_off);
				builder.setMessage(getApplicationContext().getString(R.string.wifiDuanKailianjie));
				state=1;
				InitFinish=false;
				builder.show();
				break;
			case 2:	   //召回后重新连接
				// connect blocks on the network, so it gets its own thread; its outcome here shows
				// only through state.
				new Thread() {
					public void run() { connect(); }
				}.start();
				break;
			case 3:		//连接成功
				mConnect.setBackgroundResource(R.drawable.wifi_on);
				builder.setMessage(getApplicationContext().getString(R.string.Lianjichenggong));
				state=2;
				InitFinish=true;
				builder.show();
				break;
			case 4:    //请输入密码
				final EditText editText=new EditText(MainActivity.this);
				// Numeric password field limited to six characters, the length of AdminKey.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
				builder.setView(editText);
				builder.setTitle(getApplicationContext().getString(R.string.inputKey));
				builder.setPositiveButton(getApplicationContext().getString(R.string.sure), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A match sends message 3, loads both fragments' control data and turns
						// sending back on. A mismatch shows a toast, asks again with message 4 and
						// sets state to 1; cancelling also sets state to 1.
						if(AdminKey.equals(editText.getText()+"")){
							Message msg = new Message(); 
							msg.what =3;
							handler.sendMessage(msg);
							FriendFragment.InitControlData();									
							ChatFragment.InitControlData(); 				
							SendEnable=true;
						}else {
							Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.keyWrong), Toast.LENGTH_SHORT).show();
							Message msg = new Message(); 
							msg.what =4;
							handler.sendMessage(msg);	
							state = 1;
						}
					}
				});
				builder.setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						state = 1;
					}
				});
				builder.show();
				break;		        
			default:    
				break;    
			}    
		}    
	};  
	//管理员机制
	void CheckKey(){
		// Checks whether the device needs a key, using an offset chosen by DeviceType; any type
		// not listed keeps offset 0. Byte Offset+5 is the lock flag. Bytes +2 to +4 hold the key
		// digits, low nibble first, so a byte 0x21 gives "12". Masking after the shift drops sign
		// bits: the byte 0x98 (-104) >> 4 is -7, and -7 & 0x0f is 9.
		int Offset=0;
		if (FriendFragment.DeviceType==0) {
			Offset=572;
		}else {
			if(FriendFragment.DeviceType==1)
				Offset=712;
			else if(FriendFragment.DeviceType==2)
				Offset=682;
			else if(FriendFragment.DeviceType==3)
				Offset=708;
		}			 		 

		AdminLock=Rxbuffer[Offset+5];
		if(AdminLock==1){
			// 每个字节的低4位和高4位各为一位密码数字
			int e=Rxbuffer[Offset+2]&0x0f;
			int f=(Rxbuffer[Offset+2]>>4)&0x0f;
			int g=Rxbuffer[Offset+3]&0x0f;
			int h=(Rxbuffer[Offset+3]>>4)&0x0f;
			int j=Rxbuffer[Offset+4]&0x0f;
			int k=(Rxbuffer[Offset+4]>>4)&0x0f;
			AdminKey=Integer.toString(e)+Integer.toString(f)+Integer.toString(g)+Integer.toString(h)+Integer.toString(j)+Integer.toString(k);

			Message msg = new Message(); 
			msg.what =4;
			handler.sendMessage(msg);
		}
		else
		{
			// No key needed: controls are loaded and sending is turned on at once, before message
			// 3 updates the connect button.
			FriendFragment.InitControlData(); 				
			ChatFragment.InitControlData(); 
			SendEnable=true;
			Message msg = new Message(); 
			msg.what =3;
			handler.sendMessage(msg);	
		}
	}
	/**
	 * Returns the versionName from the package info, or null if the lookup throws.
	 */
	public String getAppInfo() {
		try {
			return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return null;
	}
}
