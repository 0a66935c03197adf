/*
 * Binds a name and a list of event types to a function. EventManager calls isRelevantEvent first
 * and runs the function only on a match, because eventFunction itself does no check.
 */
package net.pelvevik.android.core.events;

import java.util.List;

final
public class EventTask {
  private final String name;
  private final List<EventType> eventTypes;
  private final EventFunction function;

  public EventTask(String name, List<EventType> eventTypes, EventFunction function) {
    this.name = name;
    this.eventTypes = eventTypes;
    this.function = function;
  }

  public void eventFunction(EventType event) {
    function.run(event);
  }

  public boolean isRelevantEvent(EventType event) {
    // Matching uses List.contains, so it relies on the event's equals and scans the list linearly.
    return eventTypes.contains(event);
  }

  public String getName() {
    return name;
  }

  // Decodes an obfuscated string: characters are XOR-ed from the end, alternating between two keys.
  public static String decode(Object encoded) {
    // Works in pairs from the end. For length 3, index 2 takes the first key, index 1 the second,
    // then index 0 the first, and the loop breaks. For length 2, index 0 takes the second key and
    // the index drops to -1. A non-String argument throws ClassCastException.
    String source = (String) encoded;
    int length = source.length();
    char[] chars = new char[length];
    int index = length - 1;
    while (index >= 0) {
      char current = source.charAt(index);
      int next = index - 1;
      chars[index] = (char) (current ^ 0xf);
      if (next < 0) {
        break;
      }
      index = next - 1;
      chars[next] = (char) (source.charAt(next) ^ 6);
    }
    return new String(chars);
  }
}
