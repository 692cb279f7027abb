// Stand-in for the outside query builder: a column of a module table.
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails {

	public String name;

	ColumnDetails(String name) {
		this.name = name;
	}
}
