package com.bradato.lucene.search.row;

import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public abstract class SortRowSlots extends FieldCollector {

	/**
	 * Holds -1 when ascending and 1 when descending, so compare results already include the sort
	 * direction.
	 */
	protected final int lessThan;
	protected final int greaterThan;

	/**
	 * Direction is fixed at construction; subclasses return lessThan and greaterThan instead of
	 * raw signs.
	 */
	public SortRowSlots(final boolean asc) {

		if (asc) {
			lessThan = -1;
			greaterThan = 1;
		} else {
			lessThan = 1;
			greaterThan = -1;
		}
	}

	/**
	 * Serialize the temporary storage for the next value
	 */
	public abstract void saveState(DataOutput dest) throws IOException;
	
	/**
	 * Deserialize the temporary storage for the next value (called once for each SortRowSlots)
	 */
	public abstract void addState(DataInput source) throws IOException;

	/**
	 * Serialize a value to the stream
	 * 
	 * @param result
	 * @param slot
	 */
	public abstract void write(DataOutput result, int slot) throws IOException;

	public abstract SlotState getState();

	/**
	 * Save the next value into the supplied slot and advance. If there is
	 * no value present, the slot is set to null.
	 */
	public abstract void insert(int entrySlot);

	/**
	 * Discards the pending next value without storing it in a slot.
	 */
	public abstract void reset();
	
	/**
	 * Caches the value in topSlot so compareTop does not need the slot index again.
	 */
	public abstract void setTop(int topSlot);

	/**
	 * Compare the top slot to the next value
	 * 
	 * @return
	 */
	public abstract int compareTop();

	/**
	 * Compare the values in the two slots
	 * 
	 * @param index1
	 * @param index2
	 * @return
	 */
	public abstract int compare(int index1, int index2);
	
	/**
	 * Get the value at a slot, for debugging
	 * @param slot
	 * @return
	 */
	public abstract String getValue(int slot);
}
