/* Stand-in for the video SDK's download statuses, which no registry serves. */
package com.gensee.download;

public enum VodDownLoadStatus
{
	BEGIN(1), START(2), WAIT(3), STOP(4), FINISH(5), FAILED(6), DENY(7);

	private final int status;

	VodDownLoadStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
