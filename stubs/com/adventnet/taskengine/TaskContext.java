// Stand-in for the outside task scheduler: what the scheduler hands to a task it runs.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {

	private final DataObject taskInputDO;

	public TaskContext(DataObject taskInputDO) {
		this.taskInputDO = taskInputDO;
	}

	/**
	 * One Task_Input row with the INSTANCE_ID of the scheduled instance.
	 */
	public DataObject getTaskInputDO() {
		return taskInputDO;
	}
}
