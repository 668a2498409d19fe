/*
 * Backs the screens' item and child lists with an array that doubles when full. Callers read size
 * directly and must pass indexes from 0 to size - 1.
 */
package unnamed;

/** A growable list of objects; size is the number of elements. */
public final class Book {
	public int size = 0;
	private Object[] data = new Object[8];

	public final void add(final Object o) {
		if (size == data.length) {
			// The capacity doubles, so the ninth add grows 8 slots to 16.
			final Object[] grown = new Object[size * 2];
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}
		data[size++] = o;
	}

	public final void push(final Object o) {
		add(o);
	}

	public final Object get(final int index) {
		return data[index];
	}

	public final void remove(final int index) {
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		// Later elements move down one place, and the freed last slot is nulled so it holds no
		// reference.
		data[--size] = null;
	}

	public final void clear() {
		// Only the used slots are nulled, and the array keeps its capacity.
		for (int i = 0; i < size; i++) {
			data[i] = null;
		}
		size = 0;
	}
}
