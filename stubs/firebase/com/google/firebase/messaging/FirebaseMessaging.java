/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (FCM's servers can't be reached from this
 * build): getToken() completes at once with a token minted once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public Task<String> getToken() {
    return Tasks.forResult(token);
  }
}
