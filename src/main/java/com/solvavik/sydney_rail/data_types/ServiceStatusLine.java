/*
 * A serializable pair of public, mutable strings naming a line and its status; the constructor
 * only stores both, so either may be null.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.Serializable;

/**
 * One line of the service status page: the line's name and its status.
 */
public class ServiceStatusLine implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String line;
	public String status;
	
	public ServiceStatusLine(String line, String status)
	{
		this.line = line;
		this.status = status;
	}
}
