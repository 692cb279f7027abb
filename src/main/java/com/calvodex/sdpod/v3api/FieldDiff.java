/*
 * Carries one changed field: its name and its value before and after. Nothing checks the values,
 * so either may be null. They are kept as the references given.
 */
package com.calvodex.sdpod.v3api;

/**
 * A field whose value changed, with the value before and after.
 */
public class FieldDiff {

	private final String field;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String field, Object oldValue, Object newValue) {
		this.field = field;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getField() {
		return field;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
