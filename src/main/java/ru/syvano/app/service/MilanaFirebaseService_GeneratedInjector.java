/*
 * Declares the method a Dagger component implements to inject a MilanaFirebaseService's fields.
 */
package ru.syvano.app.service;

public interface MilanaFirebaseService_GeneratedInjector {
  void injectMilanaFirebaseService(MilanaFirebaseService milanaFirebaseService);
}
