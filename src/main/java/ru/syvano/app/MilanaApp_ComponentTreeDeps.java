/*
 * Empty final class that declares no fields, methods or constructor.
 */
package ru.syvano.app;

public final class MilanaApp_ComponentTreeDeps {
}
