package com.solvito.tiku.info;

import java.io.Serializable;

/** A mock exam of a subject. */
public class MoKaoInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Start, in epoch seconds. */
	public long BeginDate;
}
