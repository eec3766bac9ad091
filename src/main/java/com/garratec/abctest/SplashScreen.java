/*
 * Shows the splash layout and launches MainActivity from a worker thread. A second thread then
 * spins until GlobalApp.launched turns true and posts message 1 to handler, which finishes the
 * splash on the thread that created the handler.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public class SplashScreen extends Activity {
	// Splash screen timer
		protected boolean _active = true;
		protected int _splashTime = 5000;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.splash_screen);
			
			Thread splashThread = new Thread() {
				@Override
				public void run() {
					startActivity(new Intent(SplashScreen.this, MainActivity.class));
					// wait until the main activity reports it has launched, then close the splash
					new Thread(){
						@SuppressWarnings("null")
						@Override
						public void run() {
							// Polls the shared flag without sleeping, keeping a core busy until
							// the flag is set elsewhere.
							while(GlobalApp.launched==false){
								int i=0;
								i=i+1;
								i--;
							}
							Message message = handler.obtainMessage(1);
							handler.sendMessage(message);
							super.run();
						}						
					}.start();
					super.run();
				}
				
			};		
			splashThread.start();
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_active = false;
			}
			return super.onTouchEvent(event);
		}
		
	/**
	 * Created during activity construction, so it is bound to the main looper and finish() runs on
	 * the UI thread.
	 */
	Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					finish();
				}
				super.handleMessage(msg);
			}
		};
	
}
