/*
 * Stand-in for the workflow engine behind com.meltano.spi (a host program this project does not have):
 * the calls the project makes of it.
 */
package com.meltano.spi.api;

import com.meltano.spi.bean.StartWorkflowReturnBean;

import java.util.Map;

import org.dom4j.Document;

public interface WorkflowManager {

	/** starts an instance of the process and leaves its first activity open */
	StartWorkflowReturnBean startWorkflowNotCompleteFirstActWrapper(String processName);

	/** an extended attribute of the activity, e.g. "InvokeClassPath" */
	String getActivityExtentValue(String actInsId, String name);

	/** completes the open activity actInsId of instance procId */
	void callbackComplete(String procId, String actInsId, Document document);

	void callbackComplete(String procId, String actInsId, Document document, Map data);
}
