/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a started service whose intent's
 * string extras arrive as one data push in onMessageReceived; onNewToken is the subclass's hook.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle extras = intent != null ? intent.getExtras() : null;
    if (extras != null) {
      Map<String, String> data = new HashMap<>();
      for (String key : extras.keySet()) {
        String value = extras.getString(key);
        if (value != null) data.put(key, value);
      }
      onMessageReceived(new RemoteMessage(data));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
