/*
 * Lazily created shared wrapper over DataAccess. Reads pass straight through without touching
 * CacheUtil, while add, update and delete call CacheUtil.removeFromCacheForTables for the tables
 * they write.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Collections;
import java.util.List;

/**
 * Reads and writes through DataAccess; a write drops the cache entries of the tables it touched.
 */
public class DataAccessUtil {

	private static DataAccessUtil util = null;

	public static DataAccessUtil getInstance() {
		if (util == null) {
			util = new DataAccessUtil();
		}
		return util;
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	public DataObject add(DataObject dataObject) throws Exception {
		List<String> tables = dataObject.getTableNames();
		try {
			return DataAccess.add(dataObject);
		} finally {
			CacheUtil.removeFromCacheForTables(tables);
		}
	}

	public void update(DataObject dataObject) throws Exception {
		List<String> tables = dataObject.getTableNames();
		try {
			DataAccess.update(dataObject);
		} finally {
			CacheUtil.removeFromCacheForTables(tables);
		}
	}

	public void delete(Criteria criteria) throws Exception {
		try {
			DataAccess.delete(criteria);
		} finally {
			// Only the table named by the criteria column's table alias is cleared.
			CacheUtil.removeFromCacheForTables(Collections.singletonList(criteria.getColumn().getTableAlias()));
		}
	}

	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}
}
