/*
 * Shows short toasts on the main looper, reusing one shared Toast so that each new message
 * replaces the text of the previous one instead of queuing another. Null or empty messages are
 * only logged.
 */
package com.cynerix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ErrorReporter {
	
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	static Toast sharedToast = null;
	
	static Object toastLock = new Object();
	
	public static void showToast(final Context context, final String message) {
		if (message != null && !message.equals("")) {
			
			final int duration = Toast.LENGTH_SHORT;
			
			handler.post(new Runnable() {

				@Override
				public final void run() {		
					synchronized (toastLock) {
						if(sharedToast != null){
							sharedToast.setText(message);
							sharedToast.setDuration(duration);
						} else {
							// The first call creates the toast with its caller's context, and
							// later calls keep reusing that instance.
							sharedToast = Toast.makeText(context, message, duration);
						}
						
						sharedToast.show();
					}
				}
			});
			
		} else {
			BleLog.log("ToastUtil", "[ToastUtil] response message is null.");
		}
	}
	
}
