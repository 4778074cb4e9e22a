/*
 * Declares the method a Dagger component implements to inject a CallActionReceiver's fields.
 */
package ru.syvano.app.service;

public interface CallActionReceiver_GeneratedInjector {
  void injectCallActionReceiver(CallActionReceiver callActionReceiver);
}
