/*
 * Shows and edits six audio levels of a connected device: a maximum and a standby level each for
 * music, mic and effect, each a SeekBar with a text readout. InitControlData loads the bars from
 * MainActivity.Rxbuffer. Changes made by dragging, by the plus/minus buttons or by that load all
 * pass through seekbarListener, which writes a four-byte command into ChatFragment.SendData and
 * calls IMService.addPacket. A plus/minus click records the button id and posts a message to
 * myHandler, which steps the matching bar by one. A spinner picks the device type, which selects
 * the buffer offsets and is saved as a preference.
 */
package com.tormevex.im;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.service.IMService;

import java.util.ArrayList;
import java.util.List;

public class FriendFragment extends Fragment {

	/**
	 * Static so the static InitControlData can reach them; they hold the views from the latest
	 * onCreateView and are null before it runs.
	 */
	static SeekBar mMusicBar;
	static SeekBar mMicBar;
	static SeekBar mEffBar;
	
	static SeekBar mStMusicBar;
	static SeekBar mStMicBar;
	static SeekBar mStEffBar;
	
	/**
	 * Index of the selected spinner item; InitControlData reads one set of offsets for 0 and
	 * another for any higher value.
	 */
	static int DeviceType = 0;
	
	
	TextView mMusicText;
	TextView mMicText;
	TextView mEffText;
	
	TextView mStMusicText;
	TextView mStMicText;
	TextView mStEffText;
	TextView mverNum;
	
	Spinner mySpinner;
	private ArrayAdapter<String> adapter;
	
	Button	mLanguage;
	
	
	/**
	 * Id of the last button clicked; myHandler reads it when its message arrives to choose which
	 * bar to step.
	 */
	int id;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Not attached here because the fragment manager attaches the returned view itself.
		View friendView = inflater.inflate(R.layout.activity_tab_friend,container,false);

		mMusicBar = (SeekBar)friendView.findViewById(R.id.MaxMusicBar);
		mMicBar = (SeekBar)friendView.findViewById(R.id.MaxMicBar);
		mEffBar = (SeekBar)friendView.findViewById(R.id.MaxEffBar);
		
		mStMusicBar = (SeekBar)friendView.findViewById(R.id.StMusicBar);
		mStMicBar = (SeekBar)friendView.findViewById(R.id.StMicBar);
		mStEffBar = (SeekBar)friendView.findViewById(R.id.StEffBar);
		
		
		// One shared listener serves all six bars and tells them apart by object identity.
		mMusicBar.setOnSeekBarChangeListener(seekbarListener);
		mMicBar.setOnSeekBarChangeListener(seekbarListener);
		mEffBar.setOnSeekBarChangeListener(seekbarListener);
		
		mStMusicBar.setOnSeekBarChangeListener(seekbarListener);
		mStMicBar.setOnSeekBarChangeListener(seekbarListener);
		mStEffBar.setOnSeekBarChangeListener(seekbarListener);
		
		mMusicText = (TextView)friendView.findViewById(R.id.MaxMusicText);
		mMicText = (TextView)friendView.findViewById(R.id.MaxMicText);
		mEffText = (TextView)friendView.findViewById(R.id.MaxEffText);
		mStMusicText = (TextView)friendView.findViewById(R.id.StMusicText);
		mStMicText = (TextView)friendView.findViewById(R.id.StMicText);
		mStEffText = (TextView)friendView.findViewById(R.id.StEffText);
		mverNum = (TextView)friendView.findViewById(R.id.verNum);
		return friendView;
	}

	
	// Sets the bars from the parameter block received from the device; offsets depend on the device type
	public static void InitControlData()
	{
		// Needs onCreateView to have run first. Setting a bar to a new value runs seekbarListener,
		// so loading also refills SendData and calls IMService.addPacket for each bar that
		// changes.
		int progress = 0;
		if(DeviceType == 0)
		{
			// Each index is 2 plus a parameter position; for type 0 the maximum levels are at 564
			// to 566 and the standby levels at 561 to 563.
			progress = MainActivity.Rxbuffer[2+564];
			mMusicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+565];
			mMicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+566];
			mEffBar.setProgress(progress);
			
			progress = MainActivity.Rxbuffer[2+561];
			mStMusicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+562];
			mStMicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+563];
			mStEffBar.setProgress(progress);
		}
		else if(DeviceType > 0)
		{
			// The other device types use the same layout shifted by 105: maximum levels at 669 to
			// 671, standby levels at 666 to 668.
			progress = MainActivity.Rxbuffer[2+669];
			mMusicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+670];
			mMicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+671];
			mEffBar.setProgress(progress);
			
			progress = MainActivity.Rxbuffer[2+666];
			mStMusicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+667];
			mStMicBar.setProgress(progress);
			progress = MainActivity.Rxbuffer[2+668];
			mStEffBar.setProgress(progress);
		}

	}

	
	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Buffer shared with ChatFragment; this listener writes only bytes 2 to 5 and leaves
			// the rest as they are.
			byte[] SendData = ChatFragment.SendData;
			
			if(seekBar == mMusicBar){
				mMusicText.setText("" + progress);
				// Bytes 2 to 5 hold 0x08, a per-bar code, 0x00 and the level, so the music maximum
				// at 40 gives 08 D0 00 28. The cast keeps the low eight bits, so a level above 127
				// reads as negative in Java.
				SendData[2]=0x08;
				SendData[3]=(byte) 0xd0;
				SendData[4]=0x00;
				SendData[5]=(byte)progress;
			}else if (seekBar == mMicBar) {
				mMicText.setText("" + progress);
				SendData[2]=0x08;
				SendData[3]=(byte) 0xd1;
				SendData[4]=0x00;
				SendData[5]=(byte)progress;
			}else if (seekBar == mEffBar) {
				mEffText.setText("" + progress);
				SendData[2]=0x08;
				SendData[3]=(byte) 0xd2;
				SendData[4]=0x00;
				SendData[5]=(byte)progress;
			}
			

			// Standby levels may not exceed the matching maximum level
			if(seekBar == mStMusicBar){
				// A standby level is capped at the current maximum. With the music maximum at 30,
				// dragging standby to 45 sets progress to 30, moves the bar back, shows 30 and
				// sends 30. An equal value also takes this branch and sets the same value again.
				if(progress >= mMusicBar.getProgress())
				{
					progress = mMusicBar.getProgress();
					mStMusicBar.setProgress(progress);
				}
				mStMusicText.setText("" + progress);
				SendData[2]=0x08;
				SendData[3]=(byte) 0xcd;
				SendData[4]=0x00;
				SendData[5]=(byte)progress;
			}else if (seekBar == mStMicBar) {
				if(progress >= mMicBar.getProgress())
				{
					progress = mMicBar.getProgress();
					mStMicBar.setProgress(progress);
				}
				mStMicText.setText("" + progress);	
				SendData[2]=0x08;
				SendData[3]=(byte) 0xce;
				SendData[4]=0x00;
				SendData[5]=(byte)progress;
			}else if (seekBar == mStEffBar) {
				
				if(progress >= mEffBar.getProgress())
				{
					progress = mEffBar.getProgress();
					mStEffBar.setProgress(progress);
				}
				
				mStEffText.setText("" + progress);
				SendData[2]=0x08;
				SendData[3]=(byte) 0xcf;
				SendData[4]=0x00;
				SendData[5]=(byte)progress;
				
			}
			
			// Gets the level after any capping, the same value as SendData[5]; it runs for maximum
			// and standby bars alike.
			IMService.addPacket((byte) progress);
			
		}

		// Only progress changes matter; the start and end of a touch need no action.
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	};
	
	/**
	 * Cleared before filling so that calling ListSpinner again does not duplicate the four
	 * entries.
	 */
	private List<String> list = new ArrayList<String>();	
	void ListSpinner()
	{
		list.clear();
		list.add("C6");
		list.add("C6Pro");
		list.add("C8");
		list.add("C8Pro");
		
		// Looked up through the activity, so the fragment view must already be attached; this is
		// why it runs from onActivityCreated.
		mySpinner = (Spinner)getActivity().findViewById(R.id.Spinner_device_type);

		adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, list);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mySpinner.setAdapter(adapter);

		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				// Styles the shown item as white, 20sp, centred text each time an item is
				// selected.
				TextView tv = (TextView) view;
			    tv.setTextColor(getResources().getColor(R.color.white));
			    tv.setTextSize(20.0f);
			    tv.setGravity(Gravity.CENTER_HORIZONTAL);
			    
				// The spinner position becomes the device type directly: C6 is 0, C6Pro 1, C8 2
				// and C8Pro 3. It is saved, the connect icon switches to its off image and
				// MainActivity.state is set to 1.
				DeviceType = position;
				
				PreferenceUtil.commitInt("deviceType", DeviceType);
				MainActivity.mConnect.setBackgroundResource(R.drawable.wifi_off);
				MainActivity.state = 1;
				
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});
		 // Shows the stored device type with an animated change; the selection listener may then
		 // run and save the value again.
		 mySpinner.setSelection(DeviceType,true);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// mverNum was found in onCreateView, which runs before this callback.
		mverNum.setText(((MainActivity)getActivity()).getAppInfo());
		
		ListSpinner();
		
		
		Button mMusicAdd = (Button)getActivity().findViewById(R.id.MaxMusicAdd);
		Button mMusicSub = (Button)getActivity().findViewById(R.id.MaxMusicSub);
		Button mMicAdd = (Button)getActivity().findViewById(R.id.MaxMicAdd);
		Button mMicSub = (Button)getActivity().findViewById(R.id.MaxMicSub);
		Button mEffAdd = (Button)getActivity().findViewById(R.id.MaxEffAdd);
		Button mEffSub = (Button)getActivity().findViewById(R.id.MaxEffSub);
		
		Button mStMusicAdd = (Button)getActivity().findViewById(R.id.StMusicAdd);
		Button mStMusicSub = (Button)getActivity().findViewById(R.id.StMusicSub);
		Button mStMicAdd = (Button)getActivity().findViewById(R.id.StMicAdd);
		Button mStMicSub = (Button)getActivity().findViewById(R.id.StMicSub);
		Button mStEffAdd = (Button)getActivity().findViewById(R.id.StEffAdd);
		Button mStEffSub = (Button)getActivity().findViewById(R.id.StEffSub);
		mLanguage = (Button)getActivity().findViewById(R.id.Language);
		
		
    // One listener serves all thirteen buttons, the twelve plus/minus buttons and the language
    // button.
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.Language) {
				
				MainActivity.mConnect.setBackgroundResource(R.drawable.wifi_off);
				MainActivity.state = 1;
				
				// Toggles the language using the stored value, which defaults to "zh": when it is
				// "zh" the button is relabelled and the app switches to "en", otherwise it
				// switches back to "zh".
				if(PreferenceUtil.getString("language", "zh").equals("zh"))
				{
					mLanguage.setText("English");
					((MainActivity)getActivity()).switchLanguage("en");
				}
				else
				{
					mLanguage.setText("中文");
					((MainActivity)getActivity()).switchLanguage("zh");
				}

			}

        	// Also runs for the language button, but that id matches neither group, so nothing is
        	// posted. The id goes into a field because the message carries only its kind: 1 for
        	// plus, 2 for minus.
        	id = v.getId();
        	if(id == R.id.MaxMusicAdd || id == R.id.MaxMicAdd || id == R.id.MaxEffAdd
        			|| id == R.id.StMusicAdd || id == R.id.StMicAdd || id == R.id.StEffAdd)
        	{	
        		myHandler.sendEmptyMessage(1);
        	}
        	else if(id == R.id.MaxMusicSub || id == R.id.MaxMicSub || id == R.id.MaxEffSub
        			|| id == R.id.StMusicSub || id == R.id.StMicSub || id == R.id.StEffSub)
        	{
        		myHandler.sendEmptyMessage(2);
        	}
        }
	
    };

	mMusicAdd.setOnClickListener(clickListener);
	mMusicSub.setOnClickListener(clickListener);
	mMicAdd.setOnClickListener(clickListener);
	mMicSub.setOnClickListener(clickListener);
	mEffAdd.setOnClickListener(clickListener);
	mEffSub.setOnClickListener(clickListener);
	mStMusicAdd.setOnClickListener(clickListener);
	mStMusicSub.setOnClickListener(clickListener);
	mStMicAdd.setOnClickListener(clickListener);
	mStMicSub.setOnClickListener(clickListener);
	mStEffAdd.setOnClickListener(clickListener);
	mStEffSub.setOnClickListener(clickListener);
	mLanguage.setOnClickListener(clickListener);
    
	}
	/**
	 * Bound to the thread that created the fragment. Each step uses setProgress, so SeekBar keeps
	 * the value within its range, and a real change runs seekbarListener, which sends the new
	 * level and caps the standby bars.
	 */
	Handler myHandler = new Handler(){
	public void handleMessage(android.os.Message msg) {
		
		switch (msg.what) {
		case 1:        
			// With the music maximum at 30 and id MaxMusicAdd, message 1 sets that bar to 31.
			if(id == R.id.MaxMusicAdd  )
				mMusicBar.setProgress(mMusicBar.getProgress()+1);
			else if(id == R.id.MaxMicAdd)
				mMicBar.setProgress(mMicBar.getProgress()+1);
			else if(id == R.id.MaxEffAdd )
				mEffBar.setProgress(mEffBar.getProgress()+1);
			else if(id == R.id.StMusicAdd  )
				mStMusicBar.setProgress(mStMusicBar.getProgress()+1);
			else if(id == R.id.StMicAdd)
				mStMicBar.setProgress(mStMicBar.getProgress()+1);
			else if(id == R.id.StEffAdd )
				mStEffBar.setProgress(mStEffBar.getProgress()+1);
			
			break;
		case 2:
			if(id == R.id.MaxMusicSub  )
			mMusicBar.setProgress(mMusicBar.getProgress()-1);
			else if(id == R.id.MaxMicSub)
			mMicBar.setProgress(mMicBar.getProgress()-1);
			else if(id == R.id.MaxEffSub  )
				mEffBar.setProgress(mEffBar.getProgress()-1);
			else if (id == R.id.StMusicSub) 
				mStMusicBar.setProgress(mStMusicBar.getProgress()-1);
			else if(id == R.id.StMicSub)
				mStMicBar.setProgress(mStMicBar.getProgress()-1);
			else if(id == R.id.StEffSub  )
				mStEffBar.setProgress(mStEffBar.getProgress()-1);
			
			break;
		}

	};
	};
	
/**
 * Builds and shows a dialog with a text field and two buttons; OK shows the entered text in a
 * toast and Cancel shows a short toast. It does not read the message content.
 */
private Handler handler = new Handler() {
    	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle("输入密码");
			builder.setIcon(android.R.drawable.btn_star);
			
			// Final so that the OK callback can read its text when the button is pressed.
			final EditText editText = new EditText(getActivity());
			builder.setView(editText);
			
			
			builder.setPositiveButton("确定",
            		
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getActivity(), "输入的密码是：" + editText.getText(), Toast.LENGTH_SHORT).show();
						}
			});
			
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getActivity(), "取消", Toast.LENGTH_SHORT).show();
						}
			});
			
			builder.show();
		}
    	
 };
}
