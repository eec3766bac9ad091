/*
 * A help screen, forced to landscape, with a close button and entries that open Feedback or Updata
 * only when GlobalApp.NetState is true, showing a no-network message otherwise. It loads four help
 * images from resources through GlobalApp.ReadBitmapById. When online, a background thread
 * downloads one image over HTTP and hands it to handler_imgLogon, which sets it on imageView_logon
 * on the main thread. The class also has a static bitmap scaling helper and three methods that
 * play raw 16-bit PCM audio through AudioTrack, either in streaming or static mode.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.abctest.WebService.WSHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Helper extends Activity {
    /**
     * Assigned in onCreate before the download thread starts, so handler_imgLogon always finds it
     * set when a message arrives.
     */
    ImageView imageView_logon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helper);
		// Landscape is requested only when the current orientation is portrait; otherwise the
		// request is skipped.
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) { 
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
		Button button = (Button) this.findViewById(R.id.title_close_btn);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalApp.playsoundeffect("didi");
				Helper.this.finish();
			}
		});
		TextView  title_text=(TextView)this.findViewById(R.id.title_text);
		title_text.setText(getString(R.string.useHelp));
		
		TextView textView_feedback = (TextView)this.findViewById(R.id.help_feedback);
		textView_feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GlobalApp.playsoundeffect("didi");
				// Offline, no activity starts and only the noneNetwork message is shown.
				if (GlobalApp.NetState) {
					Intent intent = new Intent(Helper.this, Feedback.class);
					Helper.this.startActivity(intent);
				} else {
					GlobalApp.makeshow(Helper.this, getString(R.string.noneNetwork));
				}
			}
		});
		TextView download_link = (TextView) this.findViewById(R.id.download_link);
		download_link.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalApp.playsoundeffect("didi");
				if (GlobalApp.NetState) {
					Intent intent_updata = new Intent(Helper.this, Updata.class);
					Helper.this.startActivity(intent_updata);
				} else {
					GlobalApp.makeshow(Helper.this, getString(R.string.noneNetwork));
				}
			}
		});
		// This second feedback entry behaves exactly like help_feedback above.
		TextView textView_feedback2 = (TextView)this.findViewById(R.id.help_feedback2);
		textView_feedback2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GlobalApp.playsoundeffect("didi");
				if (GlobalApp.NetState) {
					Intent intent = new Intent(Helper.this, Feedback.class);
					Helper.this.startActivity(intent);
				} else {
					GlobalApp.makeshow(Helper.this, getString(R.string.noneNetwork));
				}
			}
		});
		imageView_logon = (ImageView) this.findViewById(R.id.logon);
		ImageView imageView_main = (ImageView) this.findViewById(R.id.main_help);
		imageView_main.setImageBitmap(ReadBitmapById(this, R.drawable.main_help));
		ImageView imageView = (ImageView) this.findViewById(R.id.help_ETalk);
		imageView.setImageBitmap(ReadBitmapById(this, R.drawable.e_talk));
		ImageView imageView2 = (ImageView) this.findViewById(R.id.help_popgame);
		imageView2.setImageBitmap(ReadBitmapById(this, R.drawable.pop_game));
		ImageView imageView3 = (ImageView) this.findViewById(R.id.changebook);
		imageView3.setImageBitmap(ReadBitmapById(this, R.drawable.changebook));
		// The download runs on its own thread because network I/O is not allowed on the main
		// thread, and its result goes through the handler because views may only be changed on
		// that thread.
		if (GlobalApp.NetState) {
			new Thread() {
				public void run() {
					Bitmap bitmap_download = WSHelper.getHttpBitmap("http://203.0.113.10/WebService/bookIcon/Download_mcode.png");
					// If the download yields null, no message is sent and the logo view keeps
					// whatever the layout gave it.
					if (bitmap_download != null) {
						// obtainMessage(1, bitmap) sets what to 1, the only value handleMessage
						// acts on.
						Message message = Helper.this.handler_imgLogon.obtainMessage(1,bitmap_download);
						message.obj = bitmap_download;
						Helper.this.handler_imgLogon.sendMessage(message);
					}
				}
			}.start();
		}
		GlobalApp.playsoundeffect("dialogopen");
	}
	/**
	 * Delegates straight to GlobalApp.ReadBitmapById with the same arguments.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		return GlobalApp.ReadBitmapById(context, resId);
	}

	/**
	 * Created during field initialisation on the thread building the activity, the main thread, so
	 * handleMessage runs there and may touch imageView_logon; messages with any other what value
	 * are ignored.
	 */
	private Handler handler_imgLogon = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bitmap bitmap = (Bitmap) msg.obj;
				imageView_logon.setImageBitmap(bitmap);
			}
		}
	};
	@Override
	protected void onStart() {
		// The sound is started before super.onStart runs.
		GlobalApp.playsoundeffect("uiopen");
		super.onStart();
	}
	/**
	 * Both axes use the width ratio, so the aspect ratio is kept and screenHeight does not change
	 * the result. For example, 400x300 with screenWidth 800 gives a factor of 2.0 and an 800x600
	 * result.
	 */
	public static Bitmap getBitmap(Bitmap bitmap,int screenWidth,int screenHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Log.e("jj","图片宽度"+w+",screenWidth="+screenWidth);
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) screenWidth / w);
        float scaleHeight = ((float) screenHeight / h);
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return newbmp;
	}
	/**
	 * Plays 16-bit mono PCM at 8000 Hz in stream mode, writing at most one minimum-buffer-sized
	 * chunk per call, and blocks the caller until every byte is written, then stops and releases
	 * the track.
	 */
	private void audioplay(byte[] audioData) {
		// 音频采样频率
		int sampleRateInHz = 8000;
		// 音频通道配置,单声道
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		// 音频量化位数,音频数据格式：位数PCM16Bit合适大多数的设备 PCM8Bit PCM16Bit PCM兼容性最好
		int channelQuantize = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,channelQuantize);
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRateInHz, channelConfig, channelQuantize,bufferSizeInBytes, AudioTrack.MODE_STREAM);
		// 开始播放音频
		audioTrack.play();
		int offset = 0;
		int len_everytime = bufferSizeInBytes;
		boolean phoneCall = true;
		while (phoneCall) {
			// 每次播放数据的大小
			audioTrack.write(audioData, offset, Math.min(len_everytime, audioData.length - offset));
			offset = offset + len_everytime;
			if(offset >= audioData.length){
				phoneCall = false;
			}
		}
		// 播放结束
		audioTrack.stop();
		audioTrack.release();
	}
	/**
	 * Streams a raw 22050 Hz stereo 16-bit PCM file to an AudioTrack chunk by chunk; a missing
	 * file returns at once without creating a track.
	 */
	public void recordPlayfile_stream(File dataFile) {
		if (!dataFile.exists()) {
			return;
		}
		InputStream mInput = null;
		try {
			mInput = new FileInputStream(dataFile);
		} catch (FileNotFoundException e) {
			Log.e("AR", "input stream failed");
			e.printStackTrace();
		}
		BufferedInputStream bufInput = new BufferedInputStream(mInput);
		int sampleFreq = 22050; // 语音编码设置的 Sample rate,
		int chn = AudioFormat.CHANNEL_OUT_STEREO; // channel
		int bit = AudioFormat.ENCODING_PCM_16BIT; // bit rate

		// get the min buffer size
		int minBufferSize = AudioTrack.getMinBufferSize(sampleFreq, chn, bit);
		AudioTrack aTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleFreq, chn, bit, minBufferSize,AudioTrack.MODE_STREAM);

		// start
		aTrack.play();
		int readBytesStatus = 0;
		// Sized to the track's minimum buffer, so each read hands the track at most one buffer's
		// worth.
		byte[] readByteBuffer = new byte[minBufferSize];
		boolean isRecordPlaying = true;
		while (isRecordPlaying) {
			try {
				readBytesStatus = bufInput.read(readByteBuffer, 0,minBufferSize);
				System.out.println("result:" + readBytesStatus);
			} catch (IOException e) {
				e.printStackTrace();
				// A read error is treated as end of data, so the loop ends and the track is still
				// stopped and released.
				readBytesStatus = -1;
			}
			// -1 marks the end of the file
			if (readBytesStatus != -1) {
				// write data to audio track
				aTrack.write(readByteBuffer, 0, readBytesStatus);
			}
			else {
				isRecordPlaying = false;
			}
		}
		try {
			bufInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		aTrack.stop();
		aTrack.release();
	}

	/**
	 * Loads the file into memory and plays it in static mode, where the whole block must be
	 * written before play is called, hence write comes first.
	 */
	public void recordPlayfile_static(File dataFile) {
		AudioTrack mAudioTrack = null;
		byte[] mData = null;

		int mLen = 0; // read bytes length

		InputStream mInput = null;

		try {
			mInput = new FileInputStream(dataFile);
		} catch (FileNotFoundException e) {
			Log.e("AR", "input stream failed");
			e.printStackTrace();
		}

		try {
			BufferedInputStream bufInput = new BufferedInputStream(mInput);
			mData = new byte[1024 * 1024]; // binary data
			// One read call fills at most 1 MiB, so only the leading bytes up to that size are
			// played.
			mLen = bufInput.read(mData);
			bufInput.close();
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT, mLen * 9,AudioTrack.MODE_STATIC);
		} catch (Exception ex) {
		}

		// play the sound
		if (mAudioTrack != null) {
			mAudioTrack.write(mData, 0, mLen);
			mAudioTrack.play();
		}
	}
}
