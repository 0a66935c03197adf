/*
 * Keeps named event tasks in a concurrent map. On each triggered event it runs, synchronously on
 * the caller's thread, every registered task whose event list contains that event.
 */
package net.pelvevik.android.core.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final
public class EventManager {
  private final Map<String, EventTask> tasks = new ConcurrentHashMap<>();

  public EventManager() {}

  public void eventTrigger(EventType event) {
    // Iteration over a ConcurrentHashMap is weakly consistent, so tasks added or removed while
    // this loop runs may or may not be visited, and the order is unspecified.
    for(EventTask task: tasks.values()) {
      if(task.isRelevantEvent(event)) {
        task.eventFunction(event);
      }
    }
  }

  public void addTask(EventTask task) {
    // Tasks are keyed by name, so adding a task whose name is already present replaces the earlier
    // one; a null name makes ConcurrentHashMap throw NullPointerException.
    tasks.put(task.getName(), task);
  }

  public void removeAllTasks() {
    tasks.clear();
  }
}
