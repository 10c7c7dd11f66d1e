package com.solvito.tiku.info;

/**
 * A study alarm. Equal by time and isAlarm, not by state, so a lookup key finds the alarm
 * whatever it rings with.
 */
public class TimerAlarm
{
	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	/** true rings, false vibrates. */
	public boolean state;

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TimerAlarm))
		{
			return false;
		}
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && Seconds == other.Seconds && isAlarm == other.isAlarm;
	}

	@Override
	public int hashCode()
	{
		return ((Hour * 60 + Minute) * 60 + Seconds) * 2 + (isAlarm ? 1 : 0);
	}
}
