/*
 * Turns eight seek bars into control frames: each progress change writes a two-byte code and a
 * two-byte value into the shared SendData buffer, then calls IMService.addPacket. onCreateView
 * binds the bars. They are static, so InitControlData can load them from MainActivity.Rxbuffer,
 * which works only after a view has been created. Plus and minus buttons go through myHandler,
 * which moves the matching bar by one, so taps reach the same listener as drags. Delay and repeat
 * changes also start a background thread that later posts a second frame back to myHandler.
 */
package com.tormevex.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormevex.service.IMService;

public class ChatFragment extends Fragment {
	/**
	 * Id of the last plus or minus button clicked. myHandler reads it when the message is handled,
	 * not when it was sent, so messages still queued all act on the latest click.
	 */
	int id;
	/**
	 * Static so that the static InitControlData can reach the bars. They stay null until
	 * onCreateView runs, and each new view replaces the previous ones.
	 */
	static SeekBar mMusicBar;
	static SeekBar mMicBar;
	static SeekBar mEffBar;
	static SeekBar mDelayBar;
	static SeekBar mRepeatBar;
	static SeekBar mEchoVolumBar;
	static SeekBar mRevBar;
	static SeekBar mRevVolumBar;
	
	TextView mMusicText;
	TextView mMicText;
	TextView mEffText;
	TextView mDelayText;
	TextView mRepeatText;
	TextView mEchoVolumText;
	TextView mRevText;
	TextView mRevVolumText;
	
    /**
     * Eight-byte frame shared by every change. Bytes 0, 1, 6 and 7 are never written here. Bytes 2
     * and 3 take the bar's code, and bytes 4 and 5 take its value, high byte first.
     */
    public static byte[] SendData ={(byte)0xfc, (byte)0xfd, 0x08, (byte)0xd3, 0x00,0x00,(byte)0xfe,(byte)0xff};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		
		View chatView = inflater.inflate(R.layout.activity_tab_chat, container,
				false);
		
		mMusicBar = (SeekBar) chatView.findViewById(R.id.MusicBar);
		mMicBar = (SeekBar) chatView.findViewById(R.id.MicBar);
		mEffBar = (SeekBar) chatView.findViewById(R.id.EffBar);
		mDelayBar =(SeekBar) chatView.findViewById(R.id.DelayBar);
		mRepeatBar = (SeekBar) chatView.findViewById(R.id.RepeatBar);
		mEchoVolumBar = (SeekBar) chatView.findViewById(R.id.EchoVolumBar);
		mRevBar         = (SeekBar) chatView.findViewById(R.id.RevBar);
		mRevVolumBar = (SeekBar) chatView.findViewById(R.id.RevVolumBar);
		
		mMusicBar.setOnSeekBarChangeListener(seekbarListener);
		mMicBar.setOnSeekBarChangeListener(seekbarListener);
		mEffBar.setOnSeekBarChangeListener(seekbarListener);
		mDelayBar.setOnSeekBarChangeListener(seekbarListener);
		mRepeatBar.setOnSeekBarChangeListener(seekbarListener);
		mEchoVolumBar.setOnSeekBarChangeListener(seekbarListener);
		mRevBar.setOnSeekBarChangeListener(seekbarListener);
		mRevVolumBar.setOnSeekBarChangeListener(seekbarListener);


		mMusicText = (TextView) chatView.findViewById(R.id.MusicText);
		mMicText = (TextView) chatView.findViewById(R.id.MicText);
		mEffText = (TextView) chatView.findViewById(R.id.EffText);
		mDelayText  = (TextView) chatView.findViewById(R.id.DelayText);
		mRepeatText   = (TextView) chatView.findViewById(R.id.RepeatText);
		mEchoVolumText   = (TextView) chatView.findViewById(R.id.EchoVolumText);
		mRevText    = (TextView) chatView.findViewById(R.id.RevText);
		mRevVolumText    = (TextView) chatView.findViewById(R.id.RevVolumText);

		return chatView;
	}
	
	
    /**
     * Picks offsets by FriendFragment.DeviceType. Type 0 uses fixed indices. Types 1 to 3 read
     * music, mic and effect at OtherOffset plus 7 to 9 and use a second set of fixed indices for
     * the other bars. A negative type changes nothing. Each setProgress that moves a bar fires
     * seekbarListener, so loading values also sends frames.
     */
    public static void InitControlData()
    {
        int progress;
        if(FriendFragment.DeviceType == 0)
        {
          progress = MainActivity.Rxbuffer[579];
          mMusicBar.setProgress(progress);
          progress = MainActivity.Rxbuffer[580];
          mMicBar.setProgress(progress);
          progress = MainActivity.Rxbuffer[581];
          mEffBar.setProgress(progress);
        
          // Delay is two bytes, low byte first, and only the low byte is masked. With 0x2c at 116
          // and 0x01 at 117 the result is 0x012c, which is 300.
          progress = (MainActivity.Rxbuffer[116]&0xff) | (MainActivity.Rxbuffer[117]<<8);
          mDelayBar.setProgress(progress);
          progress = MainActivity.Rxbuffer[120];
          mRepeatBar.setProgress(progress);
          progress = MainActivity.Rxbuffer[98];
          mEchoVolumBar.setProgress(progress);
          progress = MainActivity.Rxbuffer[151];
          mRevBar.setProgress(progress);
          progress = MainActivity.Rxbuffer[144];
          mRevVolumBar.setProgress(progress);
        }
        else if(FriendFragment.DeviceType > 0)
        {
        	// Type 1 and any type above 3 keep 0x02c8. Type 2 reads music at 0x02aa + 7, index
        	// 689.
        	int OtherOffset = 0x02c8;
        	if(FriendFragment.DeviceType == 1 )
        		OtherOffset = 0x02c8;
        	else if(FriendFragment.DeviceType == 2 )
        		OtherOffset = 0x02aa;
        	else if(FriendFragment.DeviceType == 3 )
        		OtherOffset = 0x02C4; 
        	
            progress = MainActivity.Rxbuffer[OtherOffset + 7];
            mMusicBar.setProgress(progress);
            progress = MainActivity.Rxbuffer[OtherOffset + 8];
            mMicBar.setProgress(progress);
            progress = MainActivity.Rxbuffer[OtherOffset + 9];
            mEffBar.setProgress(progress);
           
            progress = (MainActivity.Rxbuffer[208]&0xff) | (MainActivity.Rxbuffer[209]<<8);
            mDelayBar.setProgress(progress);
            progress = MainActivity.Rxbuffer[204];
            mRepeatBar.setProgress(progress);
            progress = MainActivity.Rxbuffer[199];
            mEchoVolumBar.setProgress(progress);
            progress = MainActivity.Rxbuffer[246];
            mRevBar.setProgress(progress);
            progress = MainActivity.Rxbuffer[239];
            mRevVolumBar.setProgress(progress);
        }
    }

	/**
	 * Shared by the delay and repeat threads and reset by each change that starts one, so the
	 * thread waits about 200 ms (two 100 ms sleeps) before its second packet.
	 */
	int count = 0;
	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar == mMusicBar) {
				// Music, mic and effect are capped at the position of the matching FriendFragment
				// bar. With a cap of 20, moving to 25 sets the bar to 20. That re-enters this
				// listener, which sends a frame for 20 before the outer call sends its own frame
				// for 20. At exactly the cap the bar does not move, so there is no re-entry.
				if( progress >= FriendFragment.mMusicBar.getProgress() )
				{
		        	progress = FriendFragment.mMusicBar.getProgress();
		        	mMusicBar.setProgress(progress);
		        }
				mMusicText.setText("" + progress);
				SendData[2] = 0x08;
				SendData[3] = (byte)0xd3;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;	        
			} else if (seekBar == mMicBar) {
				if( progress >= FriendFragment.mMicBar.getProgress() )
				{
		        	progress = FriendFragment.mMicBar.getProgress();
		        	mMicBar.setProgress(progress);
		        }
				mMicText.setText("" + progress);
				SendData[2] = 0x08;
				SendData[3] = (byte)0xd4;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;
			} else if (seekBar == mEffBar) {
				if( progress >= FriendFragment.mEffBar.getProgress() )
				{
		        	progress = FriendFragment.mEffBar.getProgress();
		        	mEffBar.setProgress(progress);
		        }
				mEffText.setText("" + progress);
				SendData[2] = 0x08;
				SendData[3] = (byte)0xd5;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;		
			} else if (seekBar == mDelayBar)
			{
				mDelayText.setText("" + progress );
				SendData[2] = 0x07;
				SendData[3] = (byte)0xb3;
				// High byte first, then low byte, so 300 gives 0x01 and then 0x2c.
				SendData[4] = (byte)(progress>>8);
		        SendData[5] = (byte)progress;	
		        // A second packet follows from a background thread, which hands it to the main thread
		        // as 07 b4, so it never writes SendData while a bar's frame is being built. Bytes 4
		        // and 5 keep whatever SendData holds at that moment.
		        count = 0;
		        new Thread() {   
		            public void run() {   
		                try {
		                	// count is shared by every thread started here, so when changes come
		                	// close together, one thread's increments and another change's reset
		                	// shift how long each thread waits.
		                	while (count <= 1) {
		    					count++;
		    					Thread.sleep(100);
		    				}
		                	myHandler.post(new Runnable() {
		                		public void run() {
		                			SendData[2] = 0x07;
		                			SendData[3] = (byte)0xb4;
		                			IMService.addPacket((byte) 0);
		                		}
		                	});
		                } catch (Exception e) {   
		                	  
		                }   
		            };   
		        }.start();
				
			} else if ( seekBar == mRepeatBar )
			{
				// The label shows a percentage, while the frame carries the raw position.
				mRepeatText.setText( progress + "%" );
				SendData[2] = 0x07;
				SendData[3] = (byte)0xb1;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;
                // The repeat bar calls addPacket here and again at the end of the method, so each
                // change makes two immediate calls before the delayed 07 b2 frame.
                IMService.addPacket((byte) progress);
                count = 0;
	            new Thread() {   
		            public void run() {   
		                try {
		                	while (count <= 1) {
		    					count++;
		    					Thread.sleep(100);
		    				}
		                	// Posting to myHandler moves the SendData write and the addPacket call
		                	// onto the handler's thread, as in the delay branch.
		                	myHandler.post(new Runnable() {
		                		public void run() {
		                			SendData[2] = 0x07;
		                			SendData[3] = (byte)0xb2;
		                			IMService.addPacket((byte)0);
		                		}
		                	});
		                } catch (Exception e) {   
		                	  
		                }   
		            };   
		        }.start(); 
			}
			else if ( seekBar == mEchoVolumBar )
			{
				mEchoVolumText.setText(""  + progress );
				SendData[2] = 0x07;
				SendData[3] = (byte)0xad;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;		
			} else if (seekBar == mRevBar)
			{
				// The label scales the position by 62.5 as a double, so 4 shows "250.0". The frame
				// still carries 4.
				mRevText.setText( "" + progress*62.5 );
				SendData[2] = 0x07;
				SendData[3] = (byte)0xbe;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;
			} else if ( seekBar == mRevVolumBar) 
			{
				mRevVolumText.setText("" + progress );
				SendData[2] = 0x07;
				SendData[3] = (byte)0xb7;
				SendData[4] = 0;
		        SendData[5] = (byte)progress;
			}
			// Every bar reaches this call. The cast keeps only the low eight bits, so a delay of
			// 300 passes 44.
			IMService.addPacket((byte)progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	/**
	 * Finds the buttons through the activity, because by this point the fragment's view is in its
	 * hierarchy. All sixteen buttons share one listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Button mMusicAdd = (Button) getActivity().findViewById(R.id.MusicAdd);
		Button mMusicSub = (Button) getActivity().findViewById(R.id.MusicSub);
		Button mMicAdd = (Button) getActivity().findViewById(R.id.MicAdd);
		Button mMicSub = (Button) getActivity().findViewById(R.id.MicSub);
		Button mEffAdd = (Button) getActivity().findViewById(R.id.EffAdd);
		Button mEffSub = (Button) getActivity().findViewById(R.id.EffSub);
		
		Button mDelayAdd = (Button) getActivity().findViewById(R.id.DelayAdd);
		Button mDelaySub = (Button) getActivity().findViewById(R.id.DelaySub);
		Button mRepeatAdd = (Button) getActivity().findViewById(R.id.RepeatAdd);
		Button mRepeatSub = (Button) getActivity().findViewById(R.id.RepeatSub);
		Button mEchoVolumAdd = (Button) getActivity().findViewById(R.id.EchoVolumAdd);
		Button mEchoVolumSub = (Button) getActivity().findViewById(R.id.EchoVolumSub);
		Button mRevAdd = (Button) getActivity().findViewById(R.id.RevAdd);
		Button mRevSub = (Button) getActivity().findViewById(R.id.RevSub);
		Button mRevVolumAdd = (Button) getActivity().findViewById(R.id.RevVolumAdd);
		Button mRevVolumSub = (Button) getActivity().findViewById(R.id.RevVolumSub);

		// Only records the id and queues message 1 for a plus button or 2 for a minus button. The
		// bar moves later, when myHandler runs.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				id = v.getId();
				if (id == R.id.MusicAdd || id == R.id.MicAdd
						|| id == R.id.EffAdd || id == R.id.DelayAdd 
						|| id == R.id.RepeatAdd || id == R.id.EchoVolumAdd
						|| id == R.id.RevAdd || id == R.id.RevVolumAdd )
					myHandler.sendEmptyMessage(1);
				else if (id == R.id.MusicSub || id == R.id.MicSub
						|| id == R.id.EffSub || id == R.id.DelaySub 
						|| id == R.id.RepeatSub || id == R.id.EchoVolumSub
						|| id == R.id.RevSub || id == R.id.RevVolumSub )
					myHandler.sendEmptyMessage(2);
			}

		};

		mMusicAdd.setOnClickListener(clickListener);
		mMusicSub.setOnClickListener(clickListener);
		mMicAdd.setOnClickListener(clickListener);
		mMicSub.setOnClickListener(clickListener);
		mEffAdd.setOnClickListener(clickListener);
		mEffSub.setOnClickListener(clickListener);
		mDelayAdd.setOnClickListener(clickListener);
		mDelaySub.setOnClickListener(clickListener);
		mRepeatAdd.setOnClickListener(clickListener);
		mRepeatSub.setOnClickListener(clickListener);
		mEchoVolumAdd.setOnClickListener(clickListener);
		mEchoVolumSub.setOnClickListener(clickListener);
		mRevAdd.setOnClickListener(clickListener);
		mRevSub.setOnClickListener(clickListener);
		mRevVolumAdd.setOnClickListener(clickListener);
		mRevVolumSub.setOnClickListener(clickListener);
	}

	/**
	 * Created along with the fragment, so button messages and Runnables posted from the delay and
	 * repeat threads run on that fragment's thread.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// ProgressBar clamps setProgress to 0..max, so a step past either end leaves the
				// bar still and sends nothing. A step that moves the bar fires seekbarListener, so
				// it gets the same caps and frames as a drag.
				if (id == R.id.MusicAdd)
					mMusicBar.setProgress(mMusicBar.getProgress() + 1);
				else if (id == R.id.MicAdd)
					mMicBar.setProgress(mMicBar.getProgress() + 1);
				else if (id == R.id.EffAdd)
					mEffBar.setProgress(mEffBar.getProgress() + 1);
				else if (id == R.id.DelayAdd)
					mDelayBar.setProgress(mDelayBar.getProgress() + 1);
				else if (id == R.id.RepeatAdd)
					mRepeatBar.setProgress(mRepeatBar.getProgress() + 1);
				else if (id == R.id.EchoVolumAdd)
					mEchoVolumBar.setProgress(mEchoVolumBar.getProgress() + 1);
				else if (id == R.id.RevAdd)
					mRevBar.setProgress(mRevBar.getProgress() + 1);
				else if (id == R.id.RevVolumAdd)
					mRevVolumBar.setProgress(mRevVolumBar.getProgress() + 1);
				break;
			case 2:
				if (id == R.id.MusicSub)
					mMusicBar.setProgress(mMusicBar.getProgress() - 1);
				else if (id == R.id.MicSub)
					mMicBar.setProgress(mMicBar.getProgress() - 1);
				else if (id == R.id.EffSub)
					mEffBar.setProgress(mEffBar.getProgress() - 1);
				else if (id == R.id.DelaySub)
					mDelayBar.setProgress(mDelayBar.getProgress() - 1);
				else if (id == R.id.RepeatSub)
					mRepeatBar.setProgress(mRepeatBar.getProgress() - 1);
				else if (id == R.id.EchoVolumSub)
					mEchoVolumBar.setProgress(mEchoVolumBar.getProgress() - 1);
				else if (id == R.id.RevSub)
					mRevBar.setProgress(mRevBar.getProgress() - 1);
				else if (id == R.id.RevVolumSub)
					mRevVolumBar.setProgress(mRevVolumBar.getProgress() - 1);
				break;
			}
		}
	};
}
