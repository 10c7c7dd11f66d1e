/* Stand-in for the video SDK's download entry, which no registry serves: one recording in the list. */
package com.gensee.download;

public class VodDownLoadEntity
{
	final String downLoadId;
	volatile int nStatus;
	volatile int nPercent;
	volatile long nLength;

	VodDownLoadEntity(String downLoadId)
	{
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId()
	{
		return downLoadId;
	}

	/** With no server to describe the recording, its subject is its id. */
	public String getVodSubject()
	{
		return downLoadId;
	}

	public String getNickName()
	{
		return downLoadId;
	}

	public int getnStatus()
	{
		return nStatus;
	}

	public int getnPercent()
	{
		return nPercent;
	}

	public long getnLength()
	{
		return nLength;
	}
}
