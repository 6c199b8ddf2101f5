/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.meltano.sysmgrcore.exception;

public class ManagerException extends Exception {
}
