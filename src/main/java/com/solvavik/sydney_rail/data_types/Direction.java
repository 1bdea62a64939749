/*
 * Carries no fields, so serializing one records only its class and the fixed version number.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.Serializable;

/**
 * A direction of travel on a line; Line keeps a list of them.
 */
public class Direction implements Serializable
{
	private static final long serialVersionUID = 1L;
}
