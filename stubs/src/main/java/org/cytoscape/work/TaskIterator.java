// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/** The tasks of one command, handed out in the order given. */
public final class TaskIterator {
  private final List<Task> tasks;
  private int next;

  public TaskIterator(Task... tasks) {
    this.tasks = new ArrayList<>(Arrays.asList(tasks));
  }

  public boolean hasNext() {
    return next < tasks.size();
  }

  public Task next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return tasks.get(next++);
  }
}
