/*
 * Queues changes to integration-module data into pending tables for later upload. Changed or
 * deleted module rows become PendingUploadRecords rows, one per primary key, with an update or
 * delete operation. Changed admin configuration values become PendingStaticDataRecords rows
 * holding the alias, the old and new value, and up to two lookup pairs. recordModifiedZRData
 * checks helpdesk and transaction state, then dispatches to addToNotificationRecord or
 * recordDeletedRecords, which walk each enabled module from DataModeler using table metadata from
 * aqb. updateModifiedConfigRecords later replays the static rows through DataSyncer.updateData and
 * deletes the ones it handled; getInstance must run first because it fills the static
 * collaborators every other method reads.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.transaction.Status;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The instance has no fields of its own: every field is static, so the caches and handler
 * references are shared by all callers in the class loader.
 */
public class DataRecorder { 

    /**
     * Written to PendingUploadRecords.OPERATIONID: OPERATION_UPDATE for rows whose data changed,
     * OPERATION_DELETE for removed keys.
     */
    private static final Long OPERATION_UPDATE = 2L;
    private static final Long OPERATION_DELETE = 3L;

    /**
     * Set only by getInstance; the instance methods use aqb, zrHandler and inValidTables without
     * null checks, so they need getInstance to have run first.
     */
    private static DataRecorder zrDataRecorder = null;
    private static AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    /**
     * Table names from zrHandler.getIgnoreTableList; checkTableToIgnoreZR lower-cases each table
     * name before calling contains, so only lower-case entries can match.
     */
    private static HashSet inValidTables = null;
    /**
     * Per-helpdesk caches keyed by zrHandler.getCurrentHelpdeskID(): relationship hierarchy,
     * configuration table names and picklist columns. Each is filled on its first miss and is not
     * cleared or reread anywhere in this class.
     */
    private static Map<Long,HashMap> columnDetails = Collections.synchronizedMap(new HashMap<Long, HashMap>());
    private static Map<Long,List> configList = Collections.synchronizedMap(new HashMap<Long, List>());
    private static Map<Long,Map> pickListMap = Collections.synchronizedMap(new HashMap<Long, Map>());
    /**
     * Matched with contains against exception messages. A SQLException whose message holds either
     * fragment is treated as a transaction or connection state problem: it is logged, does not
     * stop upload activities, and is not rethrown by updatePendingModifiedRecord.
     */
    private static final String ROLLBACK_ISSUE = "cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK Exception occurred during get connection from datasource";
    private static final String CONNECTION_CLOSED = "The connection is closed";

    
    /**
     * Creates the singleton under the class lock and, on that first call only, fetches the
     * framework handler, the AQBManager and the ignore list into static fields.
     */
    public static synchronized DataRecorder getInstance() throws Exception {
        if (zrDataRecorder == null) {
            zrDataRecorder = new DataRecorder();
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            aqb = AQBManager.getInstance();
            inValidTables = zrHandler.getIgnoreTableList();
        }
        return zrDataRecorder;
    }
    /**
     * <p>
     * This method records the added/updated records contained in the given
     * {@code DataObject} for every enabled integration module.
     * </p>
     *
     * @param addedObj
     *
     */
    public void addToNotificationRecord(DataObject addedObj) {
        try {
            // Each table in the DataObject is checked against each integration module, so one
            // table can produce records for several modules.
            List<String> tableList = addedObj.getTableNames();
            // Read once before the loops, from the per-helpdesk cache.
            List getConfiList = getConfigurationTables();
            for (int t = 0; t < tableList.size(); t++) {
                String tableName = tableList.get(t);
                // Maps module name to numeric module ID; the value is unboxed to long, so each key
                // needs a non-null value.
                HashMap moduleMap = DataModeler.getIntegModules();
                for (Iterator m = moduleMap.entrySet().iterator(); m.hasNext();) {
                    Map.Entry map1 = (Map.Entry) m.next();
                    String moduleName = (String) map1.getKey();
                    long moduleid = (long) map1.getValue();
                    ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
                    // Modules that are disabled, or that aqb has no details for, are skipped
                    // without recording.
                    if (DataModeler.isModuleEnabled(moduleName) && moduleObj != null) {
                        SelectQuery sql = null;

                        if (aqb.isValidTableList(moduleObj, tableName)) {
                            Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
                            // A change to the module's base table queues the changed rows
                            // themselves as updates, keyed by primary key.
                            if (moduleObj.baseTable.equalsIgnoreCase(tableName)) {
                                updatePendingModifiedRecord(moduleName, tableName, addedObj, false);
                            } else if (getConfiList.contains(tableName)) { // checking modified value in admin settings
                                // Configuration tables produce PendingStaticDataRecords rows
                                // instead of queued module rows, and only when aqb.isValidColumn
                                // accepts the table for this DataObject.
                                if (aqb.isValidColumn(moduleObj, tableName, addedObj)) {
                                    String tableAlias = tableName;
                                    List tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);
                                    // One table can appear under several aliases in a module, and
                                    // each alias has its own column list; isPickListValues and
                                    // isTableCheck are reset for every alias.
                                    for (int i = 0; i < tableAliasList.size(); i++) {
                                        boolean isPickListValues = false;
                                        boolean isTableCheck = true;
                                        tableAlias = (String) tableAliasList.get(i);

                                        Map map = tableDetails.get(tableAlias).otherDetails;
                                        // Only the single row that getRow returns is compared for
                                        // old and new values.
                                        Row tmpRow = addedObj.getRow(tableName);
                                        HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);
                                        for (Iterator it = columnMap.entrySet().iterator(); it.hasNext();) {
                                            Map.Entry pair = (Map.Entry) it.next();
                                            String columnName = (String) pair.getKey();
                                            String columnAlias = (String) pair.getValue();
                                            String baseTable = moduleObj.baseTable;
                                            TableDetails baseTabledetails = moduleObj.tableDetails.get(baseTable);
                                            // Columns listed in the relationship hierarchy (alias
                                            // to relateTo alias) also store the related values for
                                            // the row. Those values are read from the database by
                                            // the row's primary key, so the later update can find
                                            // the reported rows that carry the old value.
                                            if (getRelationshipHierarchy().get(columnAlias) != null) {
                                                // Objects.equals treats two nulls as equal, so an
                                                // unchanged null column records nothing.
                                                if (!Objects.equals(tmpRow.getOriginalValue(columnName), tmpRow.get(columnName))) {
                                                    TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                                                    String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                                                    String oldValue = (String) tmpRow.getOriginalValue(columnName);
                                                    String newValue = (String) tmpRow.get(columnName);
                                                    // The first primary-key column must hold a Long,
                                                    // since the cast unboxes it.
                                                    long pkID = (long) tmpRow.get(pkColumnName);
                                                    String refertoalias = (String) getRelationshipHierarchy().get(columnAlias);
                                                    // Both values must be non-null: setting a value for
                                                    // the first time, or clearing one, records nothing.
                                                    if (oldValue != null && newValue != null) {
                                                        // Two-level chain: for alias A related to B, and B
                                                        // related to C, getRefertoAliasValue2 reads the
                                                        // row's current B and C values, and both pairs are
                                                        // stored so the later update matches on both.
                                                        if (getRelationshipHierarchy().get(refertoalias) != null) {
                                                            String refertoaliasColumn2 = (String) getRelationshipHierarchy().get(refertoalias);
                                                            HashMap refer = getRefertoAliasValue2(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias, refertoaliasColumn2);
                                                            pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue,
                                                                    refertoalias, (String) refer.get("refertoalias"), refertoaliasColumn2, (String) refer.get("refertoalias2"));
                                                        } else {
                                                            String referValue = getRefertoAliasValue1(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias);
                                                            boolean toAddDO = true;
                                                            // Under an MSP license, checkZRStaticDO decides
                                                            // whether this change is stored; otherwise toAddDO
                                                            // stays true.
                                                            ServiceDeskUtil.getInstance();
                                                            if (ServiceDeskUtil.isMSPLicense()) {
                                                                toAddDO = MSPFactory.getMSPDeskUtil().checkZRStaticDO(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue, pkID);
                                                            }
                                                            if (toAddDO) {
                                                                pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue);
                                                            }

                                                        }
                                                    }
                                                }
                                                // Relationship columns are fully handled above, so
                                                // the picklist and plain-change checks below are
                                                // skipped for them.
                                                continue;
                                            } else if (getPickListDetails().containsKey(tableName)) {
                                                JSONObject colDetails = zrHandler.getColumnDetails(tmpRow.get((String) getPickListDetails().get(tableName)));

                                                if (baseTabledetails.isMultiSelectTable) {
                                                    columnName = colDetails.getString("columnName");
                                                }
                                                columnAlias = colDetails.getString("columnAlias");
                                                isPickListValues = true;
                                                // If the picklist column belongs to a table other
                                                // than the module's base table, isTableCheck becomes
                                                // false and neither recording branch below runs for
                                                // this column.
                                                if (!colDetails.getString("tableName").equals(moduleObj.baseTable)) {
                                                    isTableCheck = false;
                                                }
                                            }
                                            // For a multi-select base table with a parent module,
                                            // no static value record is made; instead the parent
                                            // rows linked to this row are queued as updates.
                                            if (baseTabledetails.isMultiSelectTable && baseTabledetails.otherDetails.get("parentModule") != null && isTableCheck) {
                                                if (!isPickListValues) {
                                                    columnName = zrHandler.getColumnName(columnAlias, baseTable);
                                                }
                                                ModuleDetails parentModule = aqb.getModuleDetails((String) baseTabledetails.otherDetails.get("parentModule"));
                                                String parentTableName = parentModule.baseTable;
                                                // The parent's created-time alias resolves through
                                                // its column details to the real column name used in
                                                // the criteria.
                                                String createdTimeAlias = parentModule.tableDetails.get(parentTableName).createdTime;
                                                Map columns = parentModule.tableDetails.get(parentTableName).columns;
                                                ColumnDetails col = (ColumnDetails) columns.get(createdTimeAlias);
                                                String createdTimeName = col.name;
                                                String pk = (String) MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0);
                                                SelectQuery sq = new SelectQueryImpl(new Table(parentTableName));
                                                sq.addSelectColumn(new Column(parentTableName, pk));
                                                // Left join on the parent's primary-key column name,
                                                // which the multi-select table must also have under
                                                // the same name.
                                                sq.addJoin(new Join(parentTableName, baseTable, new String[]{pk}, new String[]{pk}, Join.LEFT_JOIN));
                                                // Matches multi-select rows whose column equals this
                                                // row's first primary-key value, limited to parents
                                                // created at or after the configured FromDate.
                                                // FromDate must parse as a long; a missing or
                                                // non-numeric value throws into the outer handler.
                                                Criteria c = new Criteria(new Column(baseTable, columnName), tmpRow.get((String) tmpRow.getPKColumns().get(0)), QueryConstants.EQUAL);
                                                c = c.and(new Criteria(new Column(parentTableName, createdTimeName), Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate")), QueryConstants.GREATER_EQUAL));
                                                sq.setCriteria(c);
                                                DataObject daob = zrHandler.getDataObject(sq);
                                                // Found parent rows are queued against the parent
                                                // table, so updatePendingModifiedRecord reads the
                                                // parent primary key from them.
                                                if (!daob.isEmpty()) {
                                                    updatePendingModifiedRecord(moduleName, parentTableName, daob, false);
                                                }

                                            } else if (!Objects.equals(tmpRow.getOriginalValue(columnName), tmpRow.get(columnName)) && isTableCheck) {
                                                String oldValue = (String) tmpRow.getOriginalValue(columnName);
                                                String newValue = (String) tmpRow.get(columnName);
                                                if (oldValue != null && newValue != null) {
                                                    pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, null, null);
                                                }
                                            }
                                        }
                                        // For picklist tables only the first alias is processed.
                                        if (isPickListValues) {
                                            break;
                                        }
                                    }
                                }
                            } else if (aqb.isValidColumn(moduleObj, tableName, addedObj)) {
                                String tableAlias = tableName;
                                List tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);
                                for (int i = 0; i < tableAliasList.size(); i++) {
                                    tableAlias = (String) tableAliasList.get(i);
                                    HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);

                                    // An alias with no columns is skipped.
                                    if (columnMap.size() != 0) {
                                        Iterator it = columnMap.entrySet().iterator();
                                        String columnName = null;
                                        String tableColumnAliasName = null;

                                        // Only the first entry the HashMap iterator yields is
                                        // used; its value is the column alias given to the
                                        // QueryGenerator.
                                        if (it.hasNext()) {
                                            Map.Entry pair = (Map.Entry) it.next();
                                            tableColumnAliasName = (String) pair.getValue();
                                        }
                                        Row tmpRow = addedObj.getRow(tableName);
                                        if (tmpRow != null) {
                                            String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                            // Limits the module query to the changed row, using
                                            // the row's first primary-key column under the alias
                                            // name.
                                            Criteria tmpCriteria = new Criteria(Column.getColumn(tableAlias, tmpPKColumnName),
                                                    tmpRow.get(tmpPKColumnName),
                                                    QueryConstants.EQUAL);
                                            if (tmpCriteria != null) {
                                                QueryGenerator q = new QueryGenerator(moduleName);
                                                Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
                                                String pkColumn = (String) mapPKColumn.get("pkColumn");
                                                columnName = tableColumnAliasName;
                                                // Selects the base table's pkColumn (from
                                                // otherDetails) and the chosen column; the overload
                                                // called below reads pkColumn from each result row.
                                                String ary[] = {pkColumn, columnName};
                                                q.addFields(ary);
                                                SelectQuery query = q.getSelectQuery();
                                                query.setCriteria(tmpCriteria);
                                                if (query != null) {
                                                    updatePendingModifiedRecord(moduleName, pkColumn, query);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // Failures are never rethrown to the caller. Unless the upload status is already
            // Failed, a SQLException not caused by the rollback or closed-connection states stops
            // upload activities with the resource-bundle message; any other exception is only
            // logged.
            try {
                String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
                if (!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")) {
                    String errorTrace = exp.getMessage();
                    ZRLogger.log(Level.INFO,  " Debug ::::: ex.getMessage ", errorTrace);
                    if(exp instanceof SQLException && !errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)){
                    SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE,errorMessage, errorMessage);
                    }
                    else {
                        ZRLogger.log(Level.INFO,  "Exception in recording, Transaction STATUS_MARKED_ROLLBACK ...");
                    }
                }
            } catch (Exception e1) {
                ZRLogger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user", e1);
            }
            ZRLogger.log(Level.INFO,  "Exception in recording modified records ", exp);
        }
    }

    /**
     * Reads the current referToAlias value for the row with the given primary key. The module's
     * generated query is run as plain SQL on a connection from zrHandler. It returns null when no
     * row matches or the query fails, since those errors are logged and not rethrown; building the
     * query can still throw.
     */
    String getRefertoAliasValue1(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String referToAlias) throws Exception {
        String referToAliasValue = null;
        QueryGenerator q = new QueryGenerator(moduleName);
        String ary[] = {columnAlias, referToAlias};
        q.addFields(ary);
        SelectQuery query = q.getSelectQuery();

        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName), pkID, QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        String queryString = zrHandler.getSelectQuery(query);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(queryString);
            if (rs.next()) {
                // Only the first result row is read, and the result set must expose a column
                // labelled with the alias, or the failure is logged and null returned.
                referToAliasValue = rs.getString(referToAlias);
            }

        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in processing admin config values eg : changing the gorup name for the site. ", e);
        } finally {
            // Closed in reverse order of opening, whether or not the query succeeded.
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return referToAliasValue;
    }

    /**
     * Same lookup as getRefertoAliasValue1 for two aliases, returned under the keys refertoalias
     * and refertoalias2. The map stays empty when no row matches or the query fails, so callers
     * then get null for both values.
     */
    HashMap getRefertoAliasValue2(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String refertoalias, String refertoalias2) throws Exception {
        HashMap lookupValue = new HashMap();
        QueryGenerator q = new QueryGenerator(moduleName);
        String ary[] = {columnAlias, refertoalias, refertoalias2};
        q.addFields(ary);
        SelectQuery query = q.getSelectQuery();

        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName), pkID, QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        String queryString = zrHandler.getSelectQuery(query);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(queryString);
            if (rs.next()) {
                lookupValue.put("refertoalias", rs.getString(refertoalias));
                lookupValue.put("refertoalias2", rs.getString(refertoalias2));
            }

        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in processing adming config records like chaning item , return category and sub category value.", e);
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return lookupValue;

    }

    /**
     * Records a static value change for callers outside the class, only while the integration
     * status is on. The string is used as the key into getIntegModules, which maps module names to
     * IDs; a key missing from that map makes the unboxing throw to the caller.
     */
    public void updateforAA(String moduleid, String columnAlias, String oldValue,
            String newValue, String refertoalias1, String refertovalue1) throws Exception {
        if(ZRConfigurator.getInstance().getZRIntegrationStatus()){
            DataModeler.getInstance();
            HashMap modules = DataModeler.getIntegModules();
            long moduleID=(long)modules.get(moduleid);
            pendingConfigDataRecords(moduleID, columnAlias, oldValue, newValue, refertoalias1, refertovalue1);
        }
    }

    /**
     * Single-lookup form: it passes null for the second pair, so no REFERTOALIAS2 is written.
     */
    void pendingConfigDataRecords(long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception {
        pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1, null, null);
    }

    // inserts a row into PendingStaticDataRecords for a changed admin configuration value
    void pendingConfigDataRecords(long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1, String refertoalias2, String refertovalue2) throws Exception {
        // Failures are logged and swallowed, so callers such as the column loop in
        // addToNotificationRecord carry on with the next column.
        try {
            DataObject dObj = zrHandler.constructDataObject();
            Row prow = new Row("PendingStaticDataRecords");
            prow.set("IMPACTMODULEID", moduleid);
            prow.set("ALIAS_NAME", columnAlias);
            prow.set("PRE_VALUE", oldValue);
            prow.set("NEW_VALUE", newValue);
            prow.set("REFERTOALIAS1", refertoalias1);
            prow.set("REFERTOVALUE1", refertovalue1);
            // The second pair is written only with a non-null alias; updateModifiedConfigRecords
            // adds its clause only when REFERTOALIAS2 is set.
            if (refertoalias2 != null) {
                prow.set("REFERTOALIAS2", refertoalias2);
                prow.set("REFERTOVALUE2", refertovalue2);
            }
            // OPERATIONTIME sets replay order: updateModifiedConfigRecords applies static records
            // oldest first, so a value changed from A to B and then B to C is replayed in that
            // order.
            prow.set("OPERATIONTIME", System.currentTimeMillis());
            dObj.addRow(prow);
            zrHandler.addDataObject(dObj);
        } catch (Exception ex) {
            ZRLogger.log(Level.INFO, "Exception in recoding admin static records. ", ex);
        }

    }
    /**
     * <p>
     * This method will update the modified records in PendingUploadRecords
     * </p>
     *
     * @param moduleName
     * @param baseTable
     * @param addedObj
     * @param isAddOperation
     * @throws Exception
     */
    void updatePendingModifiedRecord(String moduleName, String baseTable, DataObject addedObj, boolean isAddOperation) throws Exception {
        // Keys already queued in this call. With rows keyed 5, 5, 7 and none stored, one row each
        // is added for 5 and 7.
        List blockDuplicatePk = new ArrayList();
        try {
        HashMap modules = DataModeler.getIntegModules();
        long moduleid = (long) modules.get(moduleName);
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        TableDetails baseTableDetails = aqb.getModuleDetails(moduleName).tableDetails.get(baseTable);
        // For a multi-select table the key is the parent module's primary-key column, so the
        // queued record names the parent row, and the rows in addedObj must carry that column.
        if(baseTableDetails.isMultiSelectTable){
            ModuleDetails parentModule = aqb.getModuleDetails((String)baseTableDetails.otherDetails.get("parentModule"));
            String parentTableName = parentModule.baseTable;
            pkColumnName = (String) MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0); 
        }
        Row row = null;
        DataObject dObj = zrHandler.constructDataObject();
        for (Iterator it = addedObj.getRows(baseTable); it.hasNext();) {
            row = (Row) it.next();
            // The key column must hold a Long; a null value throws on unboxing and is handled by
            // the catch below.
            long pkColumValue = (long) row.get(pkColumnName);
            if (!blockDuplicatePk.contains(pkColumValue)) {
                Row prow = new Row("PendingUploadRecords");
                prow.set("MODULEID", moduleid);
                prow.set("PKCOLUMNVALUE", pkColumValue);
                prow.set("OPERATIONTIME", System.currentTimeMillis());
                prow.set("OPERATIONID", OPERATION_UPDATE);
                // A key that already has a pending row for this module is not queued again.
                if(!(isPKvalueAlreadyExists(moduleid, pkColumValue,moduleName))){
                dObj.addRow(prow);
                blockDuplicatePk.add(pkColumValue);
                }
            }
        }
        // All new rows are saved in one addDataObject call.
        zrHandler.addDataObject(dObj);
        } catch (Exception ex) {
            String errorMessage = ex.getMessage();
            ZRLogger.log(Level.INFO,  " Debug ::::: ex.getMessage ", errorMessage);
            if(ex instanceof SQLException && !errorMessage.contains(ROLLBACK_ISSUE) && !errorMessage.contains(CONNECTION_CLOSED)){
                throw ex;
            }
        }

    }
    
    /**
     * Reports whether PendingUploadRecords already has a row for this module and key. While an
     * upload is Running and DataSyncer's clear list holds a ClearListTime for the module that is
     * not in the future, only rows at or after that time count. getAddedAndModifiedRecords selects
     * rows strictly before its ClearListTime, so a change made during the upload gets its own row.
     * Example: ClearListTime 1000 with a stored row at 900 returns false; one at 1000 returns
     * true.
     */
    boolean isPKvalueAlreadyExists(long moduleID, long pkValue, String moduleName) throws Exception {
        
        Criteria c = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), moduleID, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingUploadRecords", "PKCOLUMNVALUE"), pkValue, QueryConstants.EQUAL));
        if (SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Running")) {
            HashMap clearList = DataSyncer.getInstance().getClearList();
            if (clearList != null) {
                HashMap clearListDetails = (HashMap) clearList.get(moduleName);
                if (clearListDetails != null) {
                    Long clearListTime = (Long) clearListDetails.get("ClearListTime");
                    if (clearListTime <= System.currentTimeMillis()) {
                        c = c.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"), clearListTime, QueryConstants.GREATER_EQUAL));
                    }
                }
            }
        }
        // Any matching stored row makes the result true; the value read matters only for its
        // presence.
        if (DBUtilities.getInstance().getResultObject("PendingUploadRecords", c, "PKCOLUMNVALUE") != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True when PendingStaticDataRecords has a row for this module whose REFERTOVALUE1 equals the
     * key. The deletion paths use it to skip a delete for a key that a pending static change
     * refers to.
     */
    boolean isPKvalueAlreadyExistsInStaticRecords(long moduleID, long pkValue) throws Exception {

        Criteria c = new Criteria(Column.getColumn("PendingStaticDataRecords", "IMPACTMODULEID"), moduleID, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingStaticDataRecords", "REFERTOVALUE1"), pkValue, QueryConstants.EQUAL));
        if (DBUtilities.getInstance().getResultObject("PendingStaticDataRecords", c, "ID") != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Runs the given module query as plain SQL and queues an update for each distinct key read
     * from column pkcolumn, skipping keys already pending. Unlike the DataObject overload, every
     * SQLException is rethrown whatever its message, and other failures are only logged. The
     * connection, statement and result set are closed in all cases.
     */
    void updatePendingModifiedRecord(String moduleName, String pkcolumn, SelectQuery query) throws Exception {
        HashMap modules = DataModeler.getIntegModules();
        long moduleid = (long) modules.get(moduleName);

        String queryString = zrHandler.getSelectQuery(query);

        ArrayList blockDuplicatePk = new ArrayList();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = zrHandler.getDBConnection();
        stmt = conn.createStatement();
        DataObject dObj = zrHandler.constructDataObject();
            rs = stmt.executeQuery(queryString);
            while (rs.next()) {
                long pkColumValue = rs.getLong(pkcolumn);
                // blockDuplicatePk holds boxed Longs and contains uses equals, so repeated keys
                // across result rows are caught.
                if (!blockDuplicatePk.contains(pkColumValue)) {
                    Row prow = new Row("PendingUploadRecords");
                    prow.set("MODULEID", moduleid);
                    prow.set("PKCOLUMNVALUE", pkColumValue);
                    prow.set("OPERATIONTIME", System.currentTimeMillis());
                    prow.set("OPERATIONID", OPERATION_UPDATE);
                    if (!(isPKvalueAlreadyExists(moduleid, pkColumValue,  moduleName))) {
                        dObj.addRow(prow);
                        blockDuplicatePk.add(pkColumValue);
                    }
                }
            }
            zrHandler.addDataObject(dObj);
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in updating modified records.", e);
            if(e instanceof SQLException){
                throw e;
            }
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }
    /**
     * <p>
     * This method is used to record the deleted records
     * </p>
     *
     * @param removedRow
     * @param dob
     * @throws Exception
     */
    public void recordDeletedRecords(Row removedRow, DataObject dob) throws Exception {
       try{
        // The removed row's original table name decides which modules are affected; each module
        // that aqb has details for is checked in turn.
        String tableName = removedRow.getOriginalTableName();
        
        HashMap modules = DataModeler.getIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            if(aqb.getModuleDetails(moduleName) != null){
            String baseTable = aqb.getModuleDetails(moduleName).baseTable;
            ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
            Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
            Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
            String parentModule = (String) mapPKColumn.get("parentModule");
            // Applies when the module's base table names a parent module. If the removed row comes
            // from the parent's base table and a pending static record for the parent module
            // refers to its key, the method returns at once. No module, this one or any later one,
            // then records anything.
            if (parentModule != null) {
                String parentModuleBaseTable = aqb.getModuleDetails(parentModule).baseTable;
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(parentModuleBaseTable);
                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                if (parentModuleBaseTable != null && removedRow.getOriginalTableName().equalsIgnoreCase(parentModuleBaseTable)) {
                    Long pkColumnValue = (Long) removedRow.get(pkColumnName);
                    long moduleid = (long) modules.get(parentModule);
                    if (isPKvalueAlreadyExistsInStaticRecords(moduleid, pkColumnValue)) {
                        return;
                    }
                }
            }
            // Only a removal from the module's own base table is recorded.
            if (baseTable.equalsIgnoreCase(tableName)) {
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                // A multi-select row removal is queued as an update of its parent row, keyed by
                // the parent primary key the row carries, not as a delete.
                if(tableDetails.get(moduleObj.baseTable).isMultiSelectTable){
                    DataObject daob = zrHandler.constructDataObject();
                    daob.addRow(removedRow);   
                    updatePendingModifiedRecord(moduleName, moduleObj.baseTable, daob, false);
                }
                else {
                // Plain base-table rows are queued as a delete keyed by the first primary-key
                // column.
                recordDeletedRecords(moduleName, (Long) removedRow.get(pkColumnName));
                }
            }
          }
        }
       } catch(Exception e){
       // Handled as in addToNotificationRecord: nothing is rethrown. Upload activities stop only
       // for a SQLException outside the rollback and closed-connection states, and only when the
       // upload status is not already Failed.
       try{    String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
                if (!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")) {
                    String errorTrace = e.getMessage();
                    ZRLogger.log(Level.INFO,  " Debug ::::: ex.getMessage ", errorTrace);
                    if(e instanceof SQLException && !errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)){
                        SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE,errorMessage, errorMessage);
                    }
                    else {
                        ZRLogger.log(Level.INFO,  "Exception in recording Trasaction STATUS_MARKED_ROLLBACK.");
                    }
                }
            } catch (Exception e1) {
                ZRLogger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user", e1);
            }
          ZRLogger.log(Level.INFO,  "Exception in recording deleted reocords.", e); 
        }
    }

    /**
     * <p>
     * This method will update the deleted record in PendingUploadRecords
     * </p>
     *
     * @param moduleName
     * @param pkColumnValue
     * @throws Exception
     */
    void recordDeletedRecords(String moduleName, Long pkColumnValue) throws Exception {
        // Queues a delete for an enabled module unless a pending static record refers to the key.
        // There is no check against existing PendingUploadRecords, so a key already queued as an
        // update also gets a delete row. Failures are logged, not thrown.
        if (DataModeler.isModuleEnabled(moduleName)) {
            try {
                HashMap modules = DataModeler.getIntegModules();
                long moduleid = (long) modules.get(moduleName);
                if(!(isPKvalueAlreadyExistsInStaticRecords(moduleid,pkColumnValue))){
                DataObject dObj = zrHandler.constructDataObject();
                Row row = new Row("PendingUploadRecords");
                row.set("MODULEID", moduleid);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", OPERATION_DELETE);
                row.set("OPERATIONTIME", System.currentTimeMillis());
                dObj.addRow(row);
                zrHandler.addDataObject(dObj);
                }
            } catch (Exception exp) {
                ZRLogger.log(Level.INFO,  "Exception in recording deleted records ::: ", exp);
            }
        }
    }
    
    /**
     * When the thread has no helpdesk, each key's own helpdesk is loaded before recording. At the
     * end, also after a failure, the helpdesk the call started with is loaded again, which may be
     * null. No duplicate check is made; every key gets a delete row.
     */
    public void recordingDeletedEntity(Long[] pkColumnValue, String moduleName) throws Exception {
        Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
        boolean isLoadHelpDeskDetails = false;
        // When the thread had no helpdesk, the load at the start of each pass switches to that
        // key's own helpdesk before its row is written.
        if (currentHelpDeskID == null) {
            isLoadHelpDeskDetails = true;
        }
        try {
            for (int i = 0; i < pkColumnValue.length; i++) {
                Long woID = pkColumnValue[i]; 
                if (isLoadHelpDeskDetails) {
                    zrHandler.loadMDHDetails(MDHSettings.getInstance().getHelpdeskId(woID));
                }
                // A row is written only when the module is enabled and the upload is Running or
                // regular sync is on; both are read again for each key, after that key's helpdesk
                // is loaded.
                if (DataModeler.isModuleEnabled(moduleName) && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled())) {
                    try {
                        HashMap modules = DataModeler.getIntegModules();
                        long moduleid = (long) modules.get(moduleName);
                        DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
                        Row row = new Row("PendingUploadRecords");
                        row.set("MODULEID", moduleid);
                        row.set("PKCOLUMNVALUE", woID);
                        row.set("OPERATIONID", OPERATION_DELETE);
                        row.set("OPERATIONTIME", System.currentTimeMillis());
                        deleteIndexDO.addRow(row);
                        zrHandler.addDataObject(deleteIndexDO);
                    } catch (Exception ex) {
                        ZRLogger.log(Level.INFO, "Unable to add delete operation id {0}", ex);
                    }
                }
            }
        } finally {
            // Restores the starting helpdesk, null included, even if a load or a status check
            // threw.
            zrHandler.loadMDHDetails(currentHelpDeskID);
        }
    }

    /**
     * Queues an update for each row of tableName, keyed by the value in columnName, when the
     * module is enabled and the upload is Running or regular sync is on. Keys that already have a
     * stored pending row are skipped; the check reads stored rows only, so a key repeated within
     * modifiedWO is added once per repeat. Exceptions propagate to the caller.
     */
    public void recordModifiedEntity(DataObject modifiedWO, String moduleName, String tableName, String columnName) throws Exception {
        ZRLogger.log(Level.INFO,  "inside updating modified entity in pending upload reocords table for module Name : " + moduleName);
        if (DataModeler.isModuleEnabled(moduleName) && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled())) {
            HashMap modules = DataModeler.getIntegModules();
            long moduleid = (long) modules.get(moduleName);
            Row modifiedRow = null;
            DataObject modifiedObj = DataAccessUtil.getInstance().constructDataObject();
            for (Iterator it = modifiedWO.getRows(tableName); it.hasNext();) {
                modifiedRow = (Row) it.next();
                long WorkorderId = (long) modifiedRow.get(columnName);
                Row row = new Row("PendingUploadRecords");
                row.set("MODULEID", moduleid);
                row.set("PKCOLUMNVALUE", WorkorderId);
                row.set("OPERATIONID", OPERATION_UPDATE);
                row.set("OPERATIONTIME", System.currentTimeMillis());
                if(!(isPKvalueAlreadyExists(moduleid, WorkorderId, moduleName))){
                modifiedObj.addRow(row);
                }
            }
            zrHandler.addDataObject(modifiedObj);
        }
    }
    
    /**
     * Maps each column alias to its relateTo alias, from the column elements of the configuration
     * records XML. It loads once per helpdesk and is then served from columnDetails. A column
     * element without either attribute throws, because getNamedItem returns null for a missing
     * attribute; a repeated alias overwrites the earlier one.
     */
    HashMap getRelationshipHierarchy() throws Exception {
        HashMap configColumnDetails = columnDetails.get(zrHandler.getCurrentHelpdeskID());
        if (configColumnDetails == null) {
            configColumnDetails = new HashMap();
            ZRLogger.log(Level.INFO,  "getting relationship hierarchy mappings");
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));
            NodeList column = docTable.getElementsByTagName("column");
            for (int i = 0; i < column.getLength(); i++) {
                String alias = column.item(i).getAttributes().getNamedItem("alias").getNodeValue();
                String relateTo = column.item(i).getAttributes().getNamedItem("relateTo").getNodeValue();
                configColumnDetails.put(alias, relateTo);
            }
            // Stored under the helpdesk ID read again here; concurrent callers for the same
            // helpdesk may each load and store, and the last write stays.
            columnDetails.put(zrHandler.getCurrentHelpdeskID(), configColumnDetails);
        }
        return configColumnDetails;
    }
    
    /**
     * Lists the name of every table element in the same XML file, cached per helpdesk in
     * configList. addToNotificationRecord treats these tables as configuration tables whose value
     * changes become static records.
     */
    List getConfigurationTables() throws Exception {
        List configTableList = configList.get(zrHandler.getCurrentHelpdeskID());
        if (configTableList == null) {
            configTableList = new ArrayList();
            ZRLogger.log(Level.INFO,  "inside loading configuration table list");
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));
            NodeList column = docTable.getElementsByTagName("table");
            for (int i = 0; i < column.getLength(); i++) {
                String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
                configTableList.add(name);
            }
            configList.put(zrHandler.getCurrentHelpdeskID(), configTableList);
        }
        return configTableList;
    }


    /**
     * <p>
     * Builds the query for the added and modified records of the given moduleID
     * </p>
     *
     * @param moduleid
     * @param range
     * @return the query under "REGULARSYNCQUERY" and its time limit under "ClearListTime"
     * @throws Exception
     */
    public HashMap getAddedAndModifiedRecords(long moduleid,int range) throws Exception {
        HashMap moduleValues = new HashMap();

        // One timestamp is both the upper bound of the query and the returned ClearListTime, so
        // rows recorded after this call are left for a later run.
        Long clearListTime = System.currentTimeMillis();

        SelectQuery sq = new SelectQueryImpl(new Table("PendingUploadRecords"));
        sq.addSelectColumn(new Column("PendingUploadRecords", "PKCOLUMNVALUE"));

        // Only add and update operations are selected; deletes are not. The or and the two and
        // clauses are chained in that order.
        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"), ZRMEHandlerConstant.OPERATION_ADD, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"), ZRMEHandlerConstant.OPERATION_UPDATE, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), moduleid, QueryConstants.EQUAL));
        // LESS_THAN excludes a row stamped exactly at clearListTime: with clearListTime 1000, a
        // row at 999 is selected and one at 1000 is not.
        criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"), clearListTime, QueryConstants.LESS_THAN));

        sq.setCriteria(criteria);
        moduleValues.put("REGULARSYNCQUERY", sq);
        moduleValues.put("ClearListTime", clearListTime);

        return moduleValues;

    }

    /**
     * Replays pending static records, oldest first, as updates through DataSyncer.updateData, then
     * deletes the ones it processed. Module IDs map back to names through TableModeler's map, and
     * rows of modules that are not enabled are left in place. The read runs before the try, so its
     * failures propagate unchanged.
     */
    public void updateModifiedConfigRecords() throws Exception {
        HashMap modules = TableModeler.getInstance().getZRIntegModulesKeyWithModuleID();
        SelectQuery sq = new SelectQueryImpl(new Table("PendingStaticDataRecords"));
        sq.addSelectColumn(new Column("PendingStaticDataRecords", "*"));
        SortColumn sortCln = new SortColumn(Column.getColumn("PendingStaticDataRecords", "OPERATIONTIME"), true);
        sq.addSortColumn(sortCln);
        DataObject daob = zrHandler.getDataObject(sq);
        Iterator md = daob.getRows("PendingStaticDataRecords");
        List deletedList = new ArrayList();
        try {
            while (md.hasNext()) {
                Row row = (Row) md.next();
                long moduleid = (long) row.get("IMPACTMODULEID");
                String oldValue = (String) row.get("PRE_VALUE");
                // Boolean text becomes No or Yes in both the criteria and the new value; for
                // example, PRE_VALUE true becomes Yes. Other values pass through as stored.
                if ("false".equalsIgnoreCase(oldValue)) {
                    oldValue = "No";
                } else if ("true".equalsIgnoreCase(oldValue)) {
                    oldValue = "Yes";
                }
                String newValue = (String) row.get("NEW_VALUE");
                if ("false".equalsIgnoreCase(newValue)) {
                    newValue = "No";
                } else if ("true".equalsIgnoreCase(newValue)) {
                    newValue = "Yes";
                }
                String columName = (String) row.get("ALIAS_NAME");

                String moduleName = (String) modules.get(moduleid);
                if (DataModeler.isModuleEnabled(moduleName)) {
                    HashMap columnValues = new HashMap();
                    columnValues.put(columName, newValue);
                    // Criteria text: the alias is double-quoted with embedded double quotes
                    // doubled, and the old value is single-quoted with single quotes doubled.
                    // Example: alias Site, old value it's and lookup Region North give
                    // "Site"='it''s' and "Region"='North'.
                    String criteria = "\"" + quoteIdentifierText(columName) + "\"=" + "'" + quoteLiteralText(oldValue) + "'";
                    if (row.get("REFERTOALIAS1") != null) {
                        String lookupColumn = (String) row.get("REFERTOALIAS1");
                        String lookupValue = (String) row.get("REFERTOVALUE1");
                        criteria = criteria + " and " + "\"" + quoteIdentifierText(lookupColumn) + "\"=" + "'" + quoteLiteralText(lookupValue) + "'";
                    }
                    if (row.get("REFERTOALIAS2") != null) {
                        String lookupColumn2 = (String) row.get("REFERTOALIAS2");
                        String lookupValue2 = (String) row.get("REFERTOVALUE2");
                        criteria = criteria + " and " + "\"" + quoteIdentifierText(lookupColumn2) + "\"=" + "'" + quoteLiteralText(lookupValue2) + "'";
                    }
                    // An empty new value sends no update, but the row is still marked for deletion
                    // below.
                    if (!("".equals(newValue))) {
                        DataSyncer.updateData(moduleName, columnValues, criteria);
                    }
                    // Added only after updateData returns, so a row whose update threw stays
                    // pending.
                    deletedList.add(row.get("ID"));
                }
            }
        } catch (ServerException se) {
            IntegrationException it1 = new IntegrationException(6006);
            ZRLogger.log(Level.INFO,  "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details", se);
            throw it1;
        } catch (UnknownHostException uhe) {
            IntegrationException it1 = new IntegrationException(6002);
            ZRLogger.log(Level.INFO,  "No network connection found. An Internet connection is required for this application to work", uhe);
            throw it1;
        } catch (Exception e) {
            ZRLogger.log(Level.INFO,  "Error in updating modified admin records at Zoho Analytics", e);
            throw new Exception("Error in updating modified admin records at Zoho Analytics");
        } finally {
           // Runs on success and failure alike, so records already pushed before an error are
           // removed and not replayed; the delete is skipped for an empty list.
           if(deletedList.size() != 0){
               uploadConfigRecords(deletedList);
           } 
        }

    }
    
    /**
     * Doubles single quotes for a SQL string literal, so it's becomes it''s. Null stays null, and
     * string concatenation then writes it as the text null.
     */
    private static String quoteLiteralText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Doubles double quotes for a quoted identifier, so a"b becomes a""b; null stays null.
     */
    private static String quoteIdentifierText(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    void uploadConfigRecords(List deletedList) throws Exception{
        // Deletes the static records whose IDs are in the list with one IN criteria through
        // zrHandler.deleteData; the caller passes only a non-empty list.
        Criteria criteria = new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"), deletedList.toArray(), QueryConstants.IN);
        zrHandler.deleteData(criteria);
    }

    /**
     * Maps each UDF_config_table name to its column_name attribute, from DynamicModuleList.xml
     * under the sdp folder, cached per helpdesk in pickListMap. addToNotificationRecord reads the
     * mapped column of a changed row to get the picklist's column details.
     */
    Map getPickListDetails() throws Exception {
        Map pickListTable = pickListMap.get(zrHandler.getCurrentHelpdeskID());
        if (pickListTable == null) {
            pickListTable = new HashMap();
            ZRLogger.log(Level.INFO,  "inside loading picklist table list");
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,File.separator + "sdp" + File.separator + "DynamicModuleList.xml"));
            NodeList column = docTable.getElementsByTagName("UDF_config_table");
            for (int i = 0; i < column.getLength(); i++) {
                String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
                String fieldName = column.item(i).getAttributes().getNamedItem("column_name").getNodeValue();
                pickListTable.put(name, fieldName);
            }
            pickListMap.put(zrHandler.getCurrentHelpdeskID(), pickListTable);
        }
        return pickListTable;
    }

    /**
     * True only when every table in the DataObject is on the ignore list, compared in lower case.
     * Example: with tables a and b both ignored, 2 equals 2 and the result is true; with one
     * ignored it is false. An empty table list also gives true (0 equals 0), and any exception
     * gives false.
     */
    public Boolean checkTableToIgnoreZR(DataObject addedObj) {
        int invalidTableFlag = 0;
        try {
            List<String> tableList = addedObj.getTableNames();
            for (int t = 0; t < tableList.size(); t++) {
                String tableName = tableList.get(t);
                if (tableName != null && inValidTables.contains(tableName.toLowerCase())) {
                    invalidTableFlag++;
                }
            }
            if (tableList.size() == invalidTableFlag) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO,  "Exception while checking ZRIgnoreTables ", e);
            return false;
        }
    }

    /**
     * Records nothing while a helpdesk is being created or deleted, or unless the user transaction
     * is STATUS_ACTIVE. With no thread helpdesk it only logs, and only when some table is off the
     * ignore list. A negative helpdesk ID records the change once under each configured helpdesk;
     * a non-negative one records it under the current helpdesk. Either way, recording runs only
     * while the upload is Running or regular sync is on, and the operation chooses
     * addToNotificationRecord or recordDeletedRecords.
     */
    public void recordModifiedZRData(DataObject dObj, Row involvedRow, Long operation) throws Exception {
        if (!MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskDeletionInProcess()) {
            Long helpDeskID = MDHThreadLocal.getHelpdesk();
            if(zrHandler.getDBUserTransaction().getStatus() == Status.STATUS_ACTIVE){
            if (helpDeskID == null && !checkTableToIgnoreZR(dObj)) {
                ZRLogger.log(Level.INFO, "ZR While Recording for tables MDHTHREADLOCAL IS NULL " + dObj.toString());
            } else if (helpDeskID != null) {
            if (helpDeskID < 0) {
                try {
                    // Validation skip stays on for the whole per-helpdesk loop and is turned off
                    // in finally; each pass sets the thread helpdesk to that portal before
                    // recording.
                    MDHThreadLocal.setUserSkipValidation(true);
                    Set s = MDHSettings.getInstance().getHelpdeskDetails().keySet();
                    Iterator iterator = s.iterator();
                    while (iterator.hasNext()) {
                        Long portalId = (Long) iterator.next();
                        MDHThreadLocal.setHelpdeskId(portalId);
                        // The sync status is checked separately for each portal, after its
                        // helpdesk is set.
                        if ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()) {
                            if (ZRMEHandlerConstant.OPERATION_UPDATE == operation) {
                                addToNotificationRecord(dObj);
                            } else if (ZRMEHandlerConstant.OPERATION_DELETE == operation) {
                                recordDeletedRecords(involvedRow, dObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Unlike the direct path below, errors here are rethrown after logging; the
                    // finally still restores the caller's helpdesk ID and clears the validation
                    // skip.
                    ZRLogger.log(Level.INFO, "Exception while recording ZR Module Data Change under ESM Directory ", e);
                    throw e;
                } finally {
                    MDHThreadLocal.setHelpdeskId(helpDeskID);
                    MDHThreadLocal.setUserSkipValidation(false);
                }
            } else if ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus())
                    || SyncOperations.getInstance().isRegualarSyncEnabled()) {
                if (ZRMEHandlerConstant.OPERATION_UPDATE == operation) {
                    addToNotificationRecord(dObj);
                } else if (ZRMEHandlerConstant.OPERATION_DELETE == operation) {
                    recordDeletedRecords(involvedRow, dObj);
                }
            }
            }
            }
       }
       }
}
