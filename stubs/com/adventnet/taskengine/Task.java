// Stand-in for the outside task scheduler: a task that the scheduler runs.
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext context);

	void stopTask();
}
