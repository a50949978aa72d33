/*
 * Keeps one CharSequence per sort slot and ranks them char by char, with the direction set by the
 * ascending flag and the place of nulls set by the sort mode. A single pending value, nextValue,
 * is filled by addString or addDecimal, where the first value wins. insert then stores it into a
 * slot, or reset drops it, and both leave nextValue null. setTop caches one slot's value so
 * compareTop can rank the pending value against it. Slots are written as a type byte followed by
 * UTF-8 length and bytes and are read back by StringState, while the pending value travels through
 * saveState and addState as a boolean flag plus a string.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * This class controls sorting row ids by string field values
 * 
 */
public final class StringRowSlots extends SortRowSlots {

	/**
	 * Tag written before each slot value by write and checked by StringState.read; NULL_TYPE means
	 * no bytes follow.
	 */
	private static final byte NULL_TYPE = 0;
	private static final byte STRING_TYPE = 1;

	private final DecimalRegister decimal;
	/**
	 * Scratch buffer shared by write for encoding and by StringState.read for decoding, reused
	 * rather than allocated per value.
	 */
	private final BytesRefBuilder utf8Buffer;
	/**
	 * Slot storage obtained from sortInfo and indexed by slot number; a null entry means the row
	 * had no value.
	 */
	private final CharSequence[] values;
	
	/**
	 * Returned by compare when only the first or only the second operand is null, so nulls are
	 * placed by the sort mode independently of the lessThan and greaterThan direction.
	 */
	private final int nullLessThan;
	private final int nullGreaterThan;
	
	/**
	 * Holds the reference taken from values at the last setTop; overwriting that slot through
	 * insert does not change it, so setTop must be called again afterwards.
	 */
	private CharSequence top;

	/**
	 * Contains the next field value
	 */
	private CharSequence nextValue;

	public StringRowSlots(SortInfo sortInfo, SortMode order) {
		super(order.ascending);
		this.decimal = new DecimalRegister();
		this.utf8Buffer = new BytesRefBuilder();
		this.values = sortInfo.objectSlots(CharSequence.class);		
		this.nullLessThan = order.nullLessThan();
		this.nullGreaterThan = order.nullGreaterThan();
	}

	@Override
	public String getValue(final int slot){
		final CharSequence value = values[slot];
		
		if (value != null){
			return value.toString();
		}
		
		// A null slot prints as an empty string, the same as an empty value.
		return "";
	}
	
	@Override
	public SlotState getState() {
		return new StringState();
	}

	@Override
	public void saveState(final DataOutput dest) throws IOException {

		// A present value is written as a true flag followed by the string, while a null pending
		// value writes only the false flag.
		if (nextValue != null) {
			BooleanField.writeBoolean(dest,true);
			dest.writeString(nextValue.toString());
		} else {
			BooleanField.writeBoolean(dest,false);
		}
	}

	@Override
	public void addState(final DataInput source) throws IOException {

		final boolean hasValue = BooleanField.readBoolean(source);
		if (hasValue) {
			final String value = source.readString();
			// Only the first state that carries a value is kept, the same first-value-wins rule as
			// addString, so reading several states merges them.
			if (nextValue == null) {
				nextValue = value;
			}
		}
	}

	@Override
	public void write(final DataOutput dest, final int slot) throws IOException {

		final CharSequence value = values[slot];
		if (value != null) {
			dest.writeByte(STRING_TYPE);
			// The UTF-8 byte length is written rather than the char count so read can size its
			// buffer, for example "é" is one char but two bytes.
			utf8Buffer.copyChars(value);
			dest.writeVInt(utf8Buffer.length());
			dest.writeBytes(utf8Buffer.bytes(), 0, utf8Buffer.length());
		}
		else {
			dest.writeByte(NULL_TYPE);
		}
	}

	@Override
	public void insert(final int slot) {
		// Moves the pending value into the slot and clears it so the next row starts empty; a row
		// that never got a value stores null.
		values[slot] = nextValue;
		nextValue = null;
	}
	
	@Override
	public void reset() {
		nextValue = null;
	}
	
	@Override
	public void setTop(final int slot) {
		top = values[slot];
	}
	
	/**
	 * Compare the top slot to the next value
	 * 
	 * @return
	 */
	@Override
	public final int compareTop() {
		return compare(top, nextValue);
	}
	
	/**
	 * Compare the values in the two slots
	 * 
	 * @param slot1
	 * @param slot2
	 * @return
	 */
	@Override
	public final int compare(final int slot1, final int slot2){
		return compare(values[slot1], values[slot2]);
	}
	
	@Override
	public void addString(final int batchIndex, final CharSequence value) {
		// Later values for the same row are ignored until insert or reset clears nextValue.
		if (nextValue == null) {
			nextValue = value;
		}
	}

	@Override
	public void addDecimal(final int batchIndex, final BigDecimal value) {
		if (nextValue == null) {
			// Decimals are turned into a string so they are ranked by the same char comparison as
			// plain strings.
			decimal.setValue(value);
			nextValue = decimal.toBytesRef().utf8ToString();			
		}
	}

	private int compare(final CharSequence str0, final CharSequence str1) {
		
		// Identical references, including two nulls, count as equal.
		if (str0 == str1)
			return 0;

		if (str0 == null)
			return nullLessThan;

		if (str1 == null)
			return nullGreaterThan;

		// Compares UTF-16 chars from the start and then the lengths, so a prefix ranks first in
		// ascending order: "ab" against "abc" returns lessThan, which is -1 ascending and 1
		// descending.
		final int alen = str0.length(), blen = str1.length();
		final int len = alen < blen ? alen : blen;
		for (int i = 0; i < len; i++) {
			char a = str0.charAt(i);
			char b = str1.charAt(i);
			if (a < b) {
				return lessThan;
			}
			if (a > b) {
				return greaterThan;
			}
		}
		
		if (alen < blen) {
			return lessThan;
		}
		
		if (alen > blen) {
			return greaterThan;
		}
		return 0;
	}
	
	/**
	 * Cursor over a single value, loaded from a slot by seek or decoded by read, and ranked with
	 * the same null and direction rules as the slots.
	 */
	private final class StringState extends SlotState {

		@Override
		public String getValue() {
			return stringValue != null ? stringValue.toString() : "";
		}
		
		@Override
		public void seek(final int slot) {
			stringValue = values[slot];
		}

		@Override
		public int compareTo(final SlotState obj) {
			return compare(this.stringValue, obj.stringValue);
		}

		@Override
		public void read(final DataInput input) throws IOException {
			final byte type = input.readByte();
			if (type == STRING_TYPE){
				final int len = input.readVInt();
				utf8Buffer.grow(len);
				input.readBytes(utf8Buffer.bytes(), 0, len);
				// Decodes into a new String, so the value keeps no tie to the reused buffer.
				stringValue = new String(utf8Buffer.bytes(), 0, len, "UTF-8");
			}			
			else {
				stringValue = null;
			}
		}
		
		@Override
		public String toString(){
			return String.valueOf(this.stringValue);
		}
	}
}
