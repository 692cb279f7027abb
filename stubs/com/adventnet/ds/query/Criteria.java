// Stand-in for the outside query framework: a where condition, rendered as SQL or evaluated on a Row.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, null, null, null);
	}

	private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, String operator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Criteria and(Criteria other) {
		return new Criteria(null, null, -1, this, other, "AND");
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria other) {
		return new Criteria(null, null, -1, this, other, "OR");
	}

	public Column getColumn() {
		return left != null ? left.getColumn() : column;
	}

	/**
	 * Values go into params as JDBC parameters, or are written in as escaped literals when params
	 * is null.
	 */
	public String toSQL(List<Object> params) {
		if (left != null) {
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		String name = column.getTableAlias() + "." + column.getColumnName();
		if (value instanceof Column) {
			Column other = (Column) value;
			return name + sqlOperator() + other.getTableAlias() + "." + other.getColumnName();
		}
		if (value == null && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL)) {
			return name + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
		}
		if (comparator == QueryConstants.IN) {
			List<Object> values = values();
			if (values.isEmpty()) {
				return "1=0";
			}
			StringBuilder in = new StringBuilder(name + " IN (");
			for (int i = 0; i < values.size(); i++) {
				in.append(i > 0 ? ", " : "").append(bind(values.get(i), params));
			}
			return in.append(')').toString();
		}
		return name + sqlOperator() + bind(value, params);
	}

	private String sqlOperator() {
		switch (comparator) {
		case QueryConstants.EQUAL: return " = ";
		case QueryConstants.NOT_EQUAL: return " <> ";
		case QueryConstants.GREATER_EQUAL: return " >= ";
		case QueryConstants.LESS_THAN: return " < ";
		default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	private List<Object> values() {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		List<Object> values = new ArrayList<>();
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else {
			values.add(value);
		}
		return values;
	}

	private static String bind(Object value, List<Object> params) {
		if (params != null) {
			params.add(value);
			return "?";
		}
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}

	/**
	 * Evaluates the condition on a row in memory; a column to column comparison reads both from
	 * the row.
	 */
	public boolean matches(Row row) {
		if (left != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		Object expected = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
		switch (comparator) {
		case QueryConstants.EQUAL: return same(actual, expected);
		case QueryConstants.NOT_EQUAL: return !same(actual, expected);
		case QueryConstants.IN: return values().stream().anyMatch(v -> same(actual, v));
		case QueryConstants.GREATER_EQUAL: return actual != null && expected != null && compare(actual, expected) >= 0;
		case QueryConstants.LESS_THAN: return actual != null && expected != null && compare(actual, expected) < 0;
		default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		}
		return ((Comparable) a).compareTo(b);
	}

	@Override
	public String toString() {
		return toSQL(null);
	}
}
