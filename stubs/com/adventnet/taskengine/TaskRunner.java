// Stand-in for the outside task scheduler: runs one task instance once, as the scheduler would.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class TaskRunner {

	/**
	 * TaskRunner &lt;task class&gt; &lt;instance id&gt;
	 */
	public static void main(String[] args) throws Exception {
		Row input = new Row("Task_Input");
		input.set("INSTANCE_ID", Long.valueOf(args[1]));
		DataObject taskInputDO = new DataObject();
		taskInputDO.addRow(input);
		Task task = (Task) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		task.executeTask(new TaskContext(taskInputDO));
	}
}
