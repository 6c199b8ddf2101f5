package com.meltano.sysmgrcore.exception;

public class ManagerException extends Exception {

	public ManagerException(String message) {
		super(message);
	}
}
