// Stand-in for the outside query framework: the rows of a query result to return.
package com.adventnet.ds.query;

public class Range {

	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	String toSQL() {
		return " LIMIT " + numOfObjects + " OFFSET " + startIndex;
	}
}
