/*
 * Loads a native library and shows a crash notice from Java: it registers a native handler, and
 * onNativeCrashed shows a toast and prints a stack trace on a worker thread.
 */
package com.ixvivio.smartcontroller.utils;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.ixvivio.smartcontroller.MyApplication;

public class NativeCacheHandler {
	static {
		// Runs when the class loads, so the library is present before any native method below is
		// called.
		System.loadLibrary("nativecrashhandler");
	}

	public void registerNativeCacheHandler(){
		nativeRegisterHandler();
	}

	public void onNativeCrashed(){
		final Throwable tw = new RuntimeException("crashed here (native trace should follow after the Java trace)");

		Thread thread = new Thread() {
			@Override
			public void run() {
				// A Toast needs a Looper on the thread that shows it, so this worker prepares one
				// and then loops.
				Looper.prepare();
				Toast.makeText(MyApplication.getContext(), "Sorry, App Crashed", Toast.LENGTH_LONG).show();
				tw.printStackTrace();
				Looper.loop();
			}
		};

		try {
			thread.start();
			// Blocks the calling thread for 3000 ms so the toast can appear before this method
			// returns.
			SystemClock.sleep(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public void makeError(){
		nativeMakeError();
	}

	private native boolean nativeMakeError();
	private native void nativeRegisterHandler();
}
