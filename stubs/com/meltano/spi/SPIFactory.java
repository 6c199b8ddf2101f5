/*
 * Stand-in for the workflow engine behind com.meltano.spi (a host program this project does not have).
 */
package com.meltano.spi;

import com.meltano.spi.api.WorkflowManager;
import com.meltano.spi.impl.TableWorkflowManager;

public class SPIFactory {
	private static WorkflowManager instance;

	public static synchronized WorkflowManager getWorkflowManagerInstance() {
		if (instance == null) {
			instance = new TableWorkflowManager();
		}
		return instance;
	}
}
