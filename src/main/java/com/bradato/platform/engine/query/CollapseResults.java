/*
 * Keeps at most one document per collapse key as ranked results are added, swapping in a later
 * document when it wins on the collapse sort value; keyless documents pass straight through. slots
 * maps each key's slot number to its document's index in the inherited arrays, and each collapsed
 * duplicate lowers the reported total by one.
 */
package com.bradato.platform.engine.query;

import java.util.HashMap;
import java.util.Map;

class CollapseResults extends DefaultResults
{
	private final Map<String,CollapseDoc> keys = new HashMap<String,CollapseDoc>();
	private int collapseCount = 0;
	private int slotId = 0;
	private final int[] slots;

	public CollapseResults(long rows, long offset, int depth)
	{
		super(rows, offset, depth);
		slots = new int[depth];
	}
	
	protected long getTotalRows(long totalRows)
	{
		return totalRows - collapseCount;
	}
	
	public void add(int doc, int engine, QueryChannel channel)
	{
		String key = channel.collapseKey(doc);
		
		if(key == null)
			super.add(doc, engine, channel);
		else
		{
			CollapseDoc previous = keys.get(key);
			String sortValue = channel.collapseSort(doc);
			
			if(previous == null)
			{
				keys.put(key, new CollapseDoc(slotId, sortValue));
				slots[slotId] = size;
				slotId++;

				super.add(doc, engine, channel);
			}
			else
			{
				collapseCount++;
				
				// Replaces only when the kept value loses in the requested direction; ties keep
				// the earlier document.
				if(previous.lessThan(sortValue, channel.collapseDescending()))
				{
					int index = slots[previous.slot];
					
					// Removing an index shifts later documents down one, so their slot positions
					// must follow: with keys at 0, 1, 2, replacing the one at 1 moves the third to
					// 1 and appends the new document at 2.
					for(int s = 0; s < slotId; s++)
						if(slots[s] > index)
							slots[s]--;
					
					remove(index);
					previous.value = sortValue;
					slots[previous.slot] = size;

					super.add(doc, engine, channel);
				}
			}
		}
	}
	
	private static final class CollapseDoc 
	{
		private final int slot;
		private String value;
		
		public CollapseDoc(int slot, String value)
		{
			this.slot = slot;
			this.value = value;
		}
		
		public boolean lessThan(String other, boolean desc)
		{
			int c = SearchUtils.compare(value, other);

			if(c == 0)
				return false;

			return desc ? c < 0 : c > 0;
		}
	}
}
