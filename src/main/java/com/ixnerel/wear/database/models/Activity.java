package com.ixnerel.wear.database.models;

import java.io.Serializable;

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
	public JSONObject settings;
	
	public boolean deleted;
	public long external_id=0;
	public long person_id=0;
	public boolean sync;
	public int points=0;
	
	/**
	 * Instruction, settings and the sync fields are left unset here.
	 */
	public Activity(long id,String type,String image,String color,String description)
	{
		this.id=id;
		this.type=type;
		this.image=image;
		this.description=description;
		this.color=color;

	}
}
