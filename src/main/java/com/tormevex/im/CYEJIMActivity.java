/*
 * Shows music, mic and effect seek bars, each mirrored into a text label, and keeps a broadcast
 * receiver registered between onStart and onStop. A drag or a plus/minus step through onClick
 * updates the matching label. Broadcasts with the action IMService.messageTag become Handler
 * messages whose obj is the intent's "message" extra, so they are handled on the thread that built
 * the activity's handler.
 */
package com.tormevex.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormevex.service.IMService;

import java.net.SocketAddress;

public class CYEJIMActivity extends Activity {

	SocketAddress address;
	ReceiverHandler rh;
	public static final String reconnectTag = "reconnect";

	SeekBar mMusicBar;
	SeekBar mMicBar;
	SeekBar mEffBar;
	SeekBar mDelayBar;

	TextView mMusicText;
	TextView mMicText;
	TextView mEffText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mMusicBar = (SeekBar) findViewById(R.id.MusicBar);
		mMicBar = (SeekBar) findViewById(R.id.MicBar);
		mEffBar = (SeekBar) findViewById(R.id.EffBar);
		mDelayBar =(SeekBar) findViewById(R.id.DelayBar);

		mMusicText = (TextView) findViewById(R.id.MusicText);
		mMicText = (TextView) findViewById(R.id.MicText);
		mEffText = (TextView) findViewById(R.id.EffText);

		mMusicBar.setOnSeekBarChangeListener(seekbarListener);
		mMicBar.setOnSeekBarChangeListener(seekbarListener);
		mEffBar.setOnSeekBarChangeListener(seekbarListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers for IMService.messageTag broadcasts each time the activity starts. onStop
		// unregisters this receiver.
		rh = new ReceiverHandler(this);
		rh.registerAction(IMService.messageTag);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(rh);
	}

	/**
	 * Only copies the new position into the label of the bar that moved. Bars are matched by
	 * reference against the fields set in onCreate.
	 */
	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar == mMusicBar) {
				mMusicText.setText("" + progress);
			} else if (seekBar == mMicBar) {
				mMicText.setText("" + progress);
			} else if (seekBar == mEffBar) {
				mEffText.setText("" + progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	/**
	 * Built while the activity is constructed, so ReceiverHandler's messages run on that thread
	 * rather than in the receiver callback.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = msg.obj.toString();
		}
	};

	/**
	 * Inner class, so onReceive can reach the activity's handler. The stored context is used only
	 * to register this receiver.
	 */
	public class ReceiverHandler extends BroadcastReceiver {

		Context context = null;

		public ReceiverHandler(Context context) {
			this.context = context;
		}

		public void registerAction(String action) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			context.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(IMService.messageTag)) {
				String message = intent.getStringExtra("message");
				Message mess = new Message();
				mess.obj = message;
				handler.sendMessage(mess);
			}
		}
	}

	/**
	 * Plus and minus buttons move a bar by one. Minus clamps at 0 and plus at getMax(), so minus
	 * at 0 gives -1, which is clamped back to 0. The label is also set here, since a setProgress
	 * that leaves the value unchanged fires no listener.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.MusicSub) {
			int progress = mMusicBar.getProgress() - 1;
			progress = progress <= 0 ? 0 : progress;
			mMusicBar.setProgress(progress);
			mMusicText.setText("" + progress);
		} else if (v.getId() == R.id.MusicAdd) {
			int progress = mMusicBar.getProgress() + 1;
			progress = progress >= mMusicBar.getMax() ? mMusicBar.getMax()
					: progress;
			mMusicBar.setProgress(progress);
			mMusicText.setText("" + progress);
		} else if (v.getId() == R.id.MicSub) {
			int progress = mMicBar.getProgress() - 1;
			progress = progress <= 0 ? 0 : progress;
			mMicBar.setProgress(progress);
			mMicText.setText("" + progress);
		} else if (v.getId() == R.id.MicAdd) {
			int progress = mMicBar.getProgress() + 1;
			progress = progress >= mMicBar.getMax() ? mMicBar.getMax()
					: progress;
			mMicBar.setProgress(progress);
			mMicText.setText("" + progress);
		} else if (v.getId() == R.id.EffSub) {
			int progress = mEffBar.getProgress() - 1;
			progress = progress <= 0 ? 0 : progress;
			mEffBar.setProgress(progress);
			mEffText.setText("" + progress);
		} else if (v.getId() == R.id.EffAdd) {
			int progress = mEffBar.getProgress() + 1;
			progress = progress >= mEffBar.getMax() ? mEffBar.getMax()
					: progress;
			mEffBar.setProgress(progress);
			mEffText.setText("" + progress);
		}
	}

}
