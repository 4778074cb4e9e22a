/*
 * Declares the method a Dagger component implements to inject a ConnectionService's fields.
 */
package ru.syvano.app.service;

public interface ConnectionService_GeneratedInjector {
  void injectConnectionService(ConnectionService connectionService);
}
