// Stand-in for HMS Push Kit's HmsMessageService, which no registry reached here serves. HMS starts
// the app's subclass and calls it with a new push token or a received message; this plain Service
// has the members the app overrides and does nothing itself.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
