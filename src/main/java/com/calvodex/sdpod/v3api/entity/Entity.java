/*
 * Loads entities.json from the classpath once, on the first lookup, into a static JSONObject that
 * maps each entity name to an object of field names. Each Entity wraps one inner object and makes
 * Field instances on demand.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * An API entity and its fields, read from the resource entities.json.
 */
public class Entity {

	private static JSONObject entities = null;

	private final JSONObject fields;

	private Entity(JSONObject fields) {
		this.fields = fields;
	}

	/**
	 * Null when no entity has that name.
	 */
	public static synchronized Entity getByName(String name) {
		// Synchronizing on the class makes concurrent first calls load the file once. A failed
		// load leaves the map null, so the next call tries again.
		if (entities == null) {
			try (InputStream stream = Entity.class.getResourceAsStream("/entities.json")) {
				entities = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("entities.json cannot be read", e);
			}
		}
		JSONObject fields = entities.optJSONObject(name);
		return fields == null ? null : new Entity(fields);
	}

	/**
	 * Null when the entity has no field of that name.
	 */
	public Field getFieldByName(String name) {
		// A JSON null value gives a Field with a null display value, while a number comes back as
		// its text.
		return fields.has(name) ? new Field(fields.optString(name, null)) : null;
	}
}
