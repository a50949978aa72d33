package com.bradato.lucene.search.row;

import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.util.PriorityQueue;

import java.io.IOException;

/**
 * This class acts as a priority queue for rows. The top of the queue holds the
 * row that ranks lowest across the collected result set. Rows whose slot values
 * compare equal are ordered by row id.
 */
public final class SortRowQueue<T extends SortRow> extends PriorityQueue<T> {

	/**
	 * Receives each slot's sort value through insert and is told the current top slot through
	 * setTop.
	 */
	private final SlotContext slots;
	private T top;
	private int nextSlot;

	public SortRowQueue(final SortInfo sortInfo, SlotContext slots) {
		super(sortInfo.malloc, sortInfo.slots);
		// Slots are handed out from sortInfo.slots - 1 down to 0, so nextSlot doubles as the
		// number of free slots.
		this.nextSlot = sortInfo.slots;
		this.slots = slots;
	}
	
	@Override
	protected final boolean lessThan(final T a, final T b) {
		int cmp = slots.fastCompareSlots(a.slot, b.slot);
		if (cmp == 0){
			// Ties on slot values fall back to row id, so equal values still have a fixed order.
			return slots.compareRowIds(a.id, b.id) > 0;
		}

		return cmp > 0;
	}
	

	/**
	 * Elements can be added in any order until the queue is full. Once
	 * full, a new item can only be inserted if it beats the top of the
	 * queue; the displaced top is then returned.
	 * 
	 * @param row the element that should be in the queue
	 * @return the row that was pushed out or rejected, or null while the queue is filling up
	 */
	public final T insertRow(final T row) throws IOException{
		// The queue is filling up; slots are handed out downwards
		// and the queue is full once slot 0 is used
		if (nextSlot > 0){
			--nextSlot;
			row.slot = nextSlot;
			slots.insert(nextSlot);
			fastAdd(row);
			if ((nextSlot) == 0){
				// Once slot 0 is used the queue is full; the top is cached here and kept current
				// after every replacement.
				top = top();
				slots.setTop(top.slot);				
			}
			return null;
		}
		
		// The new row beats the current top, so it takes over the top's slot
		if (slots.lessThanTop()) {
			final T top = this.top;
			// The displaced top's slot is reused, so the slot storage never grows past the
			// capacity.
			row.slot = top.slot;
			slots.insert(row.slot);			
			// pushDown restores heap order and returns the new top, which is cached for the next
			// comparison.
			this.top= pushDown(row);
			slots.setTop(this.top.slot);
			return top;
		}

		// The rejected row's pending value is dropped so it does not leak into the next insert.
		slots.reset();
		return row;
	}
}
