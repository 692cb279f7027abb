/*
 * Holds the display name of an entity field; only code in this package, such as Entity, can create
 * one.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * A field of an API entity with the name shown to users.
 */
public class Field {

	private final String displayValue;

	Field(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
