package com.valdatia.trackdrive.n;

/**
 * Receives an index selected elsewhere, such as a sample position.
 */
public interface IndexSetter {
	public void setIndex(int index);
}
