package com.bradato.platform.engine.process;

import java.util.Arrays;

/**
 * Maps out a set of searchers<br />
 * Version maps:<br />
 * the multi-dimensional array has a first dimension for each supported load-factor (slots per partition up to size)<br />
 * the second dimension is an array defining searcherId per slot.  The slot can be determined by 
 * dividing the array-index by the loadFactor (integer division). The value of the array at the given index
 * will be the searcherId of the partition assigned to that index 
 */
public class SearcherSlots {
	/**
	 * slots[lf - 1] holds the layout for load factor lf. It is non-null only when lf is 1 or
	 * divides size, so other load factors give null from getSearchers(int).
	 */
	private final int[][] slots;
	private final int size;
	
	public SearcherSlots(int size) {
		this.size = size;
		slots = new int[size][];
		
		// load factor 1
		slots[0] = new int[size];
		for(int i = 0; i < size; i++) {
			slots[0][i] = i;
		}
		
		int lastLoadFactor = 1;
		for(int i = 1; i < size; i++) {
			int loadFactor = i + 1;
			
			// Each new layout is built from the last divisible one. Partitions already grouped
			// together stay in the same slot, and the extra places are filled from the tail of the
			// previous layout.
			if(size % loadFactor == 0) {
				// evenly divisible
				
				int[] prev = slots[lastLoadFactor - 1];
				int[] next = Arrays.copyOf(prev, size);
				int maxSlot = size / loadFactor;
				int f = 0;
				// Reads from r always stay ahead of the writes into next. For example, with size 4
				// going from load factor 1 to 2, r starts at 2, and the result is [0,2,1,3], which
				// gives slots {0,2} and {1,3}.
				int r = maxSlot * lastLoadFactor;
				sort(next, r, size, maxSlot);
				
				for(int slotId = 0; slotId < maxSlot; slotId++) {
					for(int x = 0; x < loadFactor; x++) {
						if(x < lastLoadFactor) {
							// explode partitions from previous version
							next[slotId * loadFactor + x] = prev[f];
							f++;
							
						} else {
							// fill from the sorted tail of the previous layout
							next[slotId * loadFactor + x] = next[r];
							r++;
							
						}
					}
					
					// sort new slot ascending
					Arrays.sort(next, (slotId * loadFactor), (slotId * loadFactor) + loadFactor); 
				}
				
				slots[i] = next;
				lastLoadFactor = loadFactor;
			}
		}
	}

	public int size() {
		return size;
	}
	
	/**
	 * @return a list with ordinality by slot as an integer map of searcherId by slot
	 */
	public int[] getSearchers(int loadFactor) {
		return slots[loadFactor - 1];
	}
	
	public int getSlotId(int partId, int loadFactor) {
		// all this does is find the slotId by the given searcherId
		
		int[] row = getSearchers(loadFactor);
		if(row != null) {
			for(int i = 0; i < row.length; i++) {
				if(row[i] == partId) {
					// With size 4 and load factor 2, partition 2 is at index 1, so it belongs to
					// slot 0.
					return i / loadFactor;
				}
			}
		}
		return -1;
	}
	
	/**
	 * @param slotId of the partition
	 * @return a mask indicating which partitions should be targeted based on the given load factor
	 */
	public boolean[] getSearchers(int slotId, int loadFactor) {
		// Slot ids wrap at size. An id that is still not below size / loadFactor gives null.
		slotId = slotId % size;
		
		int[] row = getSearchers(loadFactor);
		if((row != null) && (slotId < (size / loadFactor))) {
			boolean[] mask = new boolean[size];
			for(int i = 0; i < loadFactor; i++) {
				mask[row[slotId * loadFactor + i]] = true;
			}
			return mask;
			
		} else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		for(int i = 0; i < slots.length; i++) {
			if(slots[i] != null) {
				int loadFactor = i + 1;
				buffer.append("LoadFactor[").append(loadFactor).append("]:");
				for(int x = 0; x < slots[i].length; x++) {
					if((x % loadFactor) == 0) {
						buffer.append(" [");
					}
					buffer.append(" ").append(slots[i][x]);
					if((x + 1) % loadFactor == 0) {
						buffer.append(" ]");
					}
				}
				buffer.append("\n");
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Insertion sort of slot-scoped hash rank
	 * @param array int[] of partIds for a given load-factor
	 * @param startOffset index of array at start of loop (usually a tail index of another slot's partitions)
	 * @param endOffset exclusive upper bound of the range to sort
	 * @param mod ( endOffset / load factor ) number of target slots or hash based on this value.
	 */
	private static void sort(int[] array, int startOffset, int endOffset, int mod) {
		for(int i = startOffset + 1; i < endOffset; i++) {
			int value = array[i];
			int j = i - 1;
			while(j >= startOffset && cmp(value, array[j], mod) < 0) {
				array[j+1] = array[j];
				j--;
			}
			array[j+1] = value;
		}		
	}
	
	/**
	 * @param a an integer partition index
	 * @param b an integer partition index
	 * @param m an integer of value slots or index-based hash of slots per load factor 
	 * @return the "sorted" or slot-scoped hash rank
	 */
	private static int cmp(int a, int b, int m) {
		// order by remainder modulo m, then by value
		int c = (a % m) - (b % m);
		return (c != 0) ? c : (a - b);
	}	
}
