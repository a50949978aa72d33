package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;

import org.apache.lucene.util.BytesRef;

/**
 * Encodings used to convert between index terms and long bits.
 */
public enum NumericType {
	/**
	 * Values are kept as plain bytes; no long bits conversion is supported.
	 */
	BYTESREF(),
	/**
	 * Terms are encoded as int values.
	 */
	INTBITS {
		@Override
		public void longBitsToTerm(final long bits, final BytesRef term) {
			// The cast keeps only the low 32 bits; bits outside the int range are truncated.
			NumberUtils.encodeInt(term, (int) bits);
		}

		@Override
		public long termToLongBits(final BytesRef term) {
			return NumberUtils.decodeInt(term);
		}
	},
	/**
	 * Terms are encoded as long values.
	 */
	LONGBITS {
		@Override
		public void longBitsToTerm(final long bits, final BytesRef term) {
			NumberUtils.encodeLong(term, bits);
		}

		@Override
		public long termToLongBits(final BytesRef term) {
			return NumberUtils.decodeLong(term);
		}
	};

	// Optional methods

	/**
	 * Return a long numeric representation of the given bytes
	 *
	 * @throws UnsupportedOperationException
	 *             the conversion is not supported by this type.
	 */
	public long termToLongBits(final BytesRef term) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Encode the long numeric value as bytes
	 *
	 * @throws UnsupportedOperationException
	 *             the conversion is not supported by this type.
	 */
	public void longBitsToTerm(final long bits, final BytesRef term) {
		throw new UnsupportedOperationException();
	}
}
