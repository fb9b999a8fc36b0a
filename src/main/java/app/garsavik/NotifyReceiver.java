/*
 * Every alarm broadcast it receives goes straight to NotifyAlarms.evaluate with the context; the
 * intent itself is never read.
 */
package app.garsavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The clock. Every alarm re-runs the same routine over the notification plan.
 */
public final class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotifyAlarms.evaluate(context);
    }
}
