/*
 * Stand-in for the workflow engine behind com.meltano.spi (a host program this project does not have).
 * What startWorkflowNotCompleteFirstActWrapper gives back: the new instance's ids.
 */
package com.meltano.spi.bean;

public class StartWorkflowReturnBean {
	private final String businessId;
	private final String procInsId;
	private final String actInsId;

	public StartWorkflowReturnBean(String businessId, String procInsId, String actInsId) {
		this.businessId = businessId;
		this.procInsId = procInsId;
		this.actInsId = actInsId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getProcInsId() {
		return procInsId;
	}

	public String getActInsId() {
		return actInsId;
	}
}
