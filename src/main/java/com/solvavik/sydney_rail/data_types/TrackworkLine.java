/*
 * A serializable group of a line name with a mutable list of its trackwork details; the
 * constructor always starts that list empty, so callers add details straight to the public field.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of the trackwork page, named by its line, with the trackwork planned on it.
 */
public class TrackworkLine implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String line;
	public List<TrackworkDetail> details;
	
	public TrackworkLine(String line)
	{
		this.line = line;
		this.details = new ArrayList<TrackworkDetail>();
	}
}
