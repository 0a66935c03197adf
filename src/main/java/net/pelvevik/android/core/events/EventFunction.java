/*
 * Callback that receives the event type it was triggered for.
 */
package net.pelvevik.android.core.events;

public interface EventFunction {
  void run(EventType event);
}
