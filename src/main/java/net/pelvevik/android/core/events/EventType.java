/*
 * Event kinds; the workers fire POLL after saving fetched data.
 */
package net.pelvevik.android.core.events;

public enum EventType {
  POLL
}
