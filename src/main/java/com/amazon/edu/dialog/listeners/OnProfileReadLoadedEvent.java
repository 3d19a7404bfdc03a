/*
 * Carries no data; only the type of the event says anything.
 */
package com.amazon.edu.dialog.listeners;

public class OnProfileReadLoadedEvent {
}
