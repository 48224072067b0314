// Stand-in for Play services' GCM listener service (GcmListenerService), the base class of the app's push
// listener. The push host starts the listener that the app declares for com.google.android.c2dm.intent.RECEIVE
// with the message's data as the intent's extras (the sender in "from"); as the real one, this hands them to
// onMessageReceived on a worker thread and then stops the service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        new Thread(() -> {
            onMessageReceived(from, data);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
