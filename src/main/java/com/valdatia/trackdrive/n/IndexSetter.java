/*
 * Both default methods just forward the index to onOptionSelected, so implementers need only that
 * one.
 */
package com.valdatia.trackdrive.n;

public interface IndexSetter {
	public void onOptionSelected(int index);

	default void setIndex(int index) {
		onOptionSelected(index);
	}

	default void showSeriesPicker(int index) {
		onOptionSelected(index);
	}
}
