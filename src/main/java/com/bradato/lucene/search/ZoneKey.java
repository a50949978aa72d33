package com.bradato.lucene.search;

import com.bradato.lucene.index.ZoneContext;
import com.bradato.lucene.index.ZoneReader;

import java.util.Arrays;

/**
 * Identifies a selection of zones by their ids.
 */
public final class ZoneKey {
	
	public final int zoneIds[];

	/**
	 * Selects all zones 0 to size minus one.
	 */
	public ZoneKey(int size) {
		zoneIds = new int[size];
		for (int i = 0; i < size; i++) {
			zoneIds[i] = i;
		}
	}
	
	public ZoneKey(final int ids[], final int size) {
		// Shares the caller's array when it is full length, so the caller must not change it
		// afterwards.
		this.zoneIds = (size == ids.length) ? ids : Arrays.copyOf(ids, size);
	}
	
	public ZoneReader[] getIndexReaders(final ZoneContext zones[]) {
		final ZoneReader reader[] = new ZoneReader[zoneIds.length];
		int count = 0;
		for (int i = 0; i < zoneIds.length; i++) {
			// Zones without an index reader are skipped by overwriting the same slot; the result
			// can be shorter than zoneIds and indices no longer line up with it.
			reader[count] = zones[zoneIds[i]].getIndexReader();
			if (reader[count] != null) {
				count++;
			}
		}
		//if we did not need to eliminate any array entries, then return to the original reader
		//otherwise copy it down to the entries that actually have the field stores available
		return (reader.length == count) ? reader : Arrays.copyOf(reader, count);
	}
		
	public ZoneReader[] getRealTimeFields(final ZoneContext zones[]) {
		final ZoneReader reader[] = new ZoneReader[zoneIds.length];
		int count = 0;
		for (int i = 0; i < zoneIds.length; i++) {
			reader[count] = zones[zoneIds[i]].getRealTimeFields();
			if (reader[count]!=null) {
				count++;
			}
		}
		//if we did not need to eliminate any array entries, then return to the original reader
		//otherwise copy it down to the entries that actually have the field stores available
		return (reader.length == count) ? reader : Arrays.copyOf(reader, count);
	}
			
	@Override
	public int hashCode() {
		return Arrays.hashCode(zoneIds);
	}
	
	@Override
	public boolean equals(final Object other) {
		if (other instanceof ZoneKey) {
			return Arrays.equals(zoneIds, ((ZoneKey)other).zoneIds);
		}
		return false;
	}
}
