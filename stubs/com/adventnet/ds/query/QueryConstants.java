// Stand-in for the outside query framework: the comparators of a Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int GREATER_EQUAL = 4;
	int LESS_THAN = 7;
	int IN = 8;
}
