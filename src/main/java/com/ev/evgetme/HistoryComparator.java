/*
 * Orders stored records by their first byte, read as a signed value; a record whose first byte
 * can't be read counts as equal to any other.
 */
package com.ev.evgetme;

import javax.microedition.rms.RecordComparator;

public final class HistoryComparator implements RecordComparator
{
	public HistoryComparator()
	{
	}

	public final int compare(byte first[], byte second[])
	{
		try
		{
			if(first[0] == second[0]) return EQUIVALENT;
			if(first[0] < second[0]) return PRECEDES;
			return FOLLOWS;
		}
		catch(Exception exception)
		{
			return EQUIVALENT;
		}
	}
}
