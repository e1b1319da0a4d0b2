package com.ev.evgetme;

import javax.microedition.rms.RecordComparator;

/**
 * Orders records by their first byte only, compared as signed.
 */
public final class HistoryFilter implements RecordComparator
{
	public HistoryFilter()
	{
	}

	public final int compare(byte abyte0[], byte abyte1[])
	{
		try
		{
			if(abyte0[0] == abyte1[0]) return 0;
			if(abyte0[0] < abyte1[0]) return -1;
			return 1;
		}
		catch(Exception exception)
		{
			// An empty record makes indexing throw, so it compares as equal.
			return 0;
		}
	}
}
