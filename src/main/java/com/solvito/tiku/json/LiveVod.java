package com.solvito.tiku.json;

/** A downloaded recording as the app's database keeps it. */
public class LiveVod
{
	public String status = "";
	public String localPath = "";
}
