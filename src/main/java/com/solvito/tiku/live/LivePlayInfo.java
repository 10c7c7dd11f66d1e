/*
 * Serializable live lesson that exposes only its short slogan.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/** A live lesson. */
public class LivePlayInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String shortSlogan;

	public String getShortSlogan()
	{
		return shortSlogan;
	}
}
