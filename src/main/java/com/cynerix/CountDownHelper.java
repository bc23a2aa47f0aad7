/*
 * Adapts an Android CountDownTimer so that a single TimeoutListener callback fires when the
 * countdown ends. The intermediate ticks do nothing.
 */
package com.cynerix;

import android.os.CountDownTimer;

public final class CountDownHelper extends CountDownTimer {
    TimeoutListener listener;

    public CountDownHelper(TimeoutListener listener, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    public final void onTick(long millisUntilFinished) {

    }

    public final void onFinish() {
        listener.onTimeout();
    }

    public  interface TimeoutListener {
        void onTimeout();
    }
}
