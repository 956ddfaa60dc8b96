/*
 * Holds one row of the activity table as public fields and makes it Java-serializable. The
 * settings JSON cannot be serialized directly, so custom writeObject and readObject methods write
 * it after the default fields as its JSON text and rebuild it when reading.
 */
package com.ixnerel.wear.database.models;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB interface for the activity table
 */
public class Activity implements Serializable{
	public long id;
	public String type;
	public String image;
	public String description, instruction;
	public String color;
	/**
	 * JSONObject is not serializable, so writeObject and readObject carry it as its JSON text.
	 */
	public transient JSONObject settings;
	
	public boolean deleted;
	public long external_id=0;
	public long person_id=0;
	public boolean sync;
	public int points=0;
	
	/**
	 * Only the listed fields are set; settings stays null, the flags stay false and the counters
	 * stay zero.
	 */
	public Activity(long id,String type,String image,String color,String description)
	{
		this.id=id;
		this.type=type;
		this.image=image;
		this.description=description;
		this.color=color;

	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// A null settings value is written as a null string, which readObject turns back into
		// null.
		out.writeObject(settings != null ? settings.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The string must be read right after the default fields because writeObject wrote it in
		// that position.
		String json = (String) in.readObject();
		try {
			settings = json != null ? new JSONObject(json) : null;
		} catch (JSONException e) {
			// Malformed JSON text makes deserialization fail, instead of leaving settings silently
			// null.
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
