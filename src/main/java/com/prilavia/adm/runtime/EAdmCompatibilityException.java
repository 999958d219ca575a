package com.prilavia.adm.runtime;

/**
 * Thrown when a class was generated with an ADM compatibility level that the runtime can't run.
 */
public class EAdmCompatibilityException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EAdmCompatibilityException(String message) {
		super(message);
	}
}
