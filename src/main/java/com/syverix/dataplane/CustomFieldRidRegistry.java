/*
 * Gives each calculated value field a numeric rid and buffers typed value records under it for
 * later retrieval through getRecordBuffer. The rid is keyed by the long id parsed from the field
 * key. It is requested from the temp table manager only the first time that id is seen, then
 * reused from ridByKey. String values go into a pool and are recorded as the pool's index, which
 * getCalculatedValue turns back into text. Callers must pass a usable connection whenever a field
 * may be seen for the first time.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.generator.CalculatedValueDefinition;
import com.syverix.dataplane.util.DataColumnType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomFieldRidRegistry {
	private TempTableManager tempTableManager;
	/**
	 * Parsed field id to rid; two keys that parse to the same id share one rid.
	 */
	private Map<Long, Integer> ridByKey;
	private ValueMultiMap recordBuffer;
	private StringIndexTable stringPool;
	private List<CalculatedValueDefinition> definitions;

	public CustomFieldRidRegistry(TempTableManager tempTableManager, List<CalculatedValueDefinition> definitions) {
		this.tempTableManager = tempTableManager;
		ridByKey = new HashMap<Long, Integer>();
		recordBuffer = new ValueMultiMap();
		stringPool = new StringIndexTable();
		this.definitions = definitions;
	}

	public int registerDefinition(PooledConnection connection, CalculatedValueDefinition definition) {
		return getRid(connection, definition.getKey());
	}

	public void addStringValue(PooledConnection connection, Long issueId, String fieldName, String value) {
		int rid = getRid(connection, fieldName);
		// The record holds the pool index rather than the string; getCalculatedValue resolves it
		// back.
		int index = stringPool.intern(value);
		recordBuffer.add(MapColumnValue.typeLabel, new MapColumnValue(rid, issueId, index));
	}

	public void addTextValue(PooledConnection connection, Long issueId, String fieldName, String value) {
		int rid = getRid(connection, fieldName);
		// Text is buffered as given, without going through the string pool.
		recordBuffer.add(DateDataValue.typeName, new DateDataValue(rid, issueId, value));
	}

	public void addDoubleValue(PooledConnection connection, Long issueId, String fieldName, Double value) {
		int rid = getRid(connection, fieldName);
		recordBuffer.add(DoubleDataValue.typeName, new DoubleDataValue(rid, issueId, value));
	}

	public String getCalculatedValue(int index) {
		return stringPool.valueAt(index);
	}

	public QueryGrouping createGrouping(String key, String name, DataColumnType type) {
		return QueryCustomFieldUtil.buildGrouping(key, name, type);
	}

	public QueryView createView(String key, String name, DataColumnType type, QueryViewType viewType) {
		return QueryCustomFieldUtil.buildView(key, name, type, viewType);
	}

	public Set<Integer> getRids() {
		// Copies into a fresh set, so changes to the result do not touch ridByKey and repeated
		// rids appear once.
		Set<Integer> rids = new HashSet<Integer>();
		for (Integer rid : ridByKey.values()) {
			rids.add(rid);
		}
		return rids;
	}

	public ValueMultiMap getRecordBuffer() {
		return recordBuffer;
	}

	/**
	 * Lazily allocates rids. The first call for key K stores a new rid r under K's parsed id.
	 * Later calls for K return r without using the connection.
	 */
	private int getRid(PooledConnection connection, String key) {
		long fieldId = ReportParameters.parseCalculatedValueId(key);
		Integer rid = ridByKey.get(fieldId);
		if (rid == null) {
			rid = tempTableManager.getUniqueCustomFieldRid(connection);
			ridByKey.put(fieldId, rid);
		}
		return rid;
	}

	public List<CalculatedValueDefinition> getDefinitions() {
		return definitions;
	}

	/**
	 * Returns the live map, so callers see and can change the registry's own state.
	 */
	public Map<Long, Integer> getRidByKey() {
		return ridByKey;
	}
}
