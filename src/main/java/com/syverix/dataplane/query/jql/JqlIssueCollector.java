package com.syverix.dataplane.query.jql;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.FilterCollection;
import com.syverix.dataplane.FilterEntry;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.groovy.GroovyCustomFieldProcessor;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.searchers.DateRangeSearcher;
import com.atlassian.jira.issue.customfields.searchers.DateTimeRangeSearcher;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.parameters.lucene.sort.JiraLuceneFieldFinder;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SimpleCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects data from the Jira search results into a data set.  This class supports
 * grabbing the value of custom fields.
 */
public class JqlIssueCollector extends SimpleCollector
{
	private static final Logger logger = LoggerFactory.getLogger(JqlIssueCollector.class);

	/**
	 * A missing resolution value defaults to "-1", the same as unresolved, so such issues are
	 * never recorded as resolved keys.
	 */
	private static final String[] unresolvedDefaults = new String[] { "-1" };
	/**
	 * A single null element makes valuesFor(...)[0] return null instead of failing when a field is
	 * absent.
	 */
	private static final String[] nullDefaults = new String[] { null };

	private FieldVisibilityManager fieldVisibilityManager;
	private Set<String> fieldsToLoad;
	private LeafReaderContext leafContext;

	private Map<Long, DataColumnType> customFieldTypes;
	private Map<Long, CustomFieldSpec> customFieldSpecs;
	private FilterCollection dataSet = null;
	private DocumentPreloader preloader;
	private boolean includeIssueKeys;
	private boolean includeResolutionStatus;
	private TimeZone timeZone;

	/**
	 * arrayIdx indexes the preloader arrays. MAX is a sentinel whose index (5) sizes them, so any
	 * new type must go before it with the next consecutive index.
	 */
	static enum PreloadType
	{
		ISSUE_ID(0, "issue_id"),
		ISSUE_KEY(1, "key"),
		RESOLUTION(2, "resolution"),
		ISSUE_TYPE(3, "type"),
		PROJECT_ID(4, "projid"),
		MAX(5, null);

		private int arrayIdx;
		private String constant;

		private PreloadType(int arrayIdx, String constant)
		{
			this.arrayIdx = arrayIdx;
			this.constant = constant;
		}

		public static int count()
		{
			return MAX.getIndex();
		}

		public int getIndex()
		{
			return arrayIdx;
		}

		public String getConstant()
		{
			return constant;
		}
	}

	/**
	 * Construct a fresh collector.
	 *
	 * @param dataSet non-NULL data structure for collecting data
	 * @param fieldVisibilityManager field checker to determine if the current user/project
	 *  may see a given field
	 * @param customFieldsToFetch map of custom field IDs to grab data for
	 * @param includeIssueKeys whether to make a note of issue keys
	 * @param includeResolutionStatus whether to keep track of the keys of resolved issues
	 * @param timezone the user's time zone, used to report dates and times
	 */
	public JqlIssueCollector(ConfigManager configManager, CustomFieldManager customFieldManager,
		CustomFieldTrackerManager customFieldTrackerManager,
		FieldVisibilityManager fieldVisibilityManager,
		FilterCollection dataSet, IndexSearcher indexSearcher, Map<Long, DataColumnType> customFieldsToFetch,
		boolean includeIssueKeys, boolean includeResolutionStatus, TimeZone timezone)
	{
		Profiler.startSection("report", "JqlConverter:fetchLucene:JqlIssueCollector constructor");
		// Custom fields may be fetched only when issue keys are included. An empty map passes
		// either way.
		AppUtil.verifyArgument(customFieldsToFetch.size() == 0 || includeIssueKeys,
			"We must have issue keys enabled in order to fetch custom fields");
		this.dataSet = dataSet;
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.customFieldTypes = customFieldsToFetch;
		this.includeIssueKeys = includeIssueKeys;
		this.includeResolutionStatus = includeResolutionStatus;
		this.timeZone = timezone;
		preloader = new DocumentPreloader();
		fieldsToLoad = new HashSet<String>();

		IndexReader reader = indexSearcher.getIndexReader();

		// Turn on/off resolved issue tracking by administrator
		if (!configManager.getBooleanSystemProperty("com.syverix.dataplane.issueCollector.trackResolvedIssues", true))
			this.includeResolutionStatus = false;

		// Every preload call passes autoLoad false. These fields are therefore only added to
		// fieldsToLoad and read from each document, and the preloaded counts logged below are all
		// 0.
		preloader.preload(PreloadType.ISSUE_ID, fieldsToLoad, reader, false);

		// Keys are needed for resolution tracking too, because resolved issues are recorded by
		// key.
		if (this.includeIssueKeys || this.includeResolutionStatus)
			preloader.preload(PreloadType.ISSUE_KEY, fieldsToLoad, reader, false);
		if (this.includeResolutionStatus)
			preloader.preload(PreloadType.RESOLUTION, fieldsToLoad, reader, false);

		logger.debug("Number of preloaded document values: issueIds={}, issueKeys={}, " +
			"resolutions={}, issueTypes={}, projectIds={}",
			preloader.countPreloaded(PreloadType.ISSUE_ID),
			preloader.countPreloaded(PreloadType.ISSUE_KEY),
			preloader.countPreloaded(PreloadType.RESOLUTION),
			preloader.countPreloaded(PreloadType.ISSUE_TYPE),
			preloader.countPreloaded(PreloadType.PROJECT_ID));

		// Each requested field adds its Lucene field name to fieldsToLoad, so collect can read it
		// from the stored document.
		this.customFieldSpecs = new HashMap<Long, CustomFieldSpec>();
		for (Long customFieldId : customFieldsToFetch.keySet())
		{
			CustomFieldSpec customFieldSpec = new CustomFieldSpec(
				customFieldManager.getCustomFieldObject(customFieldId),
				customFieldTrackerManager.getScriptForField(customFieldId));
			customFieldSpecs.put(customFieldId, customFieldSpec);
			fieldsToLoad.add(customFieldSpec.getLuceneField());
		}
		Profiler.endSection("report", "JqlConverter:fetchLucene:JqlIssueCollector constructor");
	}

	private String[] valueBuffer = new String[1];

	@Override
	public boolean needsScores()
	{
		// Scores are never used, so Lucene may skip computing them.
		return false;
	}

	@Override
	public void doSetNextReader(LeafReaderContext context)
	{
		// collect receives segment-relative ids. The current segment's context is kept for its
		// reader and docBase.
		leafContext = context;
	}

	/*
	 * Records the issue ID, key and requested custom field values of a matching document.
	 */
	@Override
	public void collect(int docId) throws IOException
	{
		// Document number across all segments
		int excludedTableOffset = docId + leafContext.docBase;

		// The document is read with the segment-relative id. The global number above is used only
		// for preloaded arrays; for example, docId 7 with docBase 1000 gives 1007.
		Document doc = leafContext.reader().document(docId, fieldsToLoad);

		// Look up the issue ID of the document
		Long issueId = preloader.longValueFor(PreloadType.ISSUE_ID, doc, excludedTableOffset, nullDefaults);

		// Documents without a parseable issue ID are skipped entirely, with no entry and no
		// resolved key.
		if (issueId != null)
		{
			String issueKey = preloader.valuesFor(PreloadType.ISSUE_KEY, doc, excludedTableOffset, nullDefaults)[0];

			// An issue counts as resolved when its resolution value is anything but "-1".
			if (includeResolutionStatus && !"-1".equals(preloader.valuesFor(
				PreloadType.RESOLUTION, doc, excludedTableOffset, unresolvedDefaults)[0]))
			{
				if (issueKey != null)
					dataSet.addKey(issueKey);
			}

			{
				// Grab each of the fields defined
				Object calculatedStatValue = null;
				String calculatedResult = null;
				String[] fieldValues;
				Map<Long, List<String>> customFieldValues = null;

				// Every requested field gets a map entry, even with an empty list. The map stays
				// null when no custom fields were requested.
				for (Long customFieldId : customFieldTypes.keySet())
				{
					CustomFieldSpec cfSpec = customFieldSpecs.get(customFieldId);
					fieldValues = doc.getValues(cfSpec.getLuceneField());

					List<String> customFieldValueList = new ArrayList<String>();
					// Empty results from fieldValueFor are dropped, so a field can end up with
					// fewer values than Lucene stored.
					if (fieldValues.length > 0)
					{
						for (String value : fieldValues)
						{
							String fieldResult = fieldValueFor(cfSpec, issueKey, issueId, value);
							if (StringUtils.isNotEmpty(fieldResult))
								customFieldValueList.add(fieldResult);
						}
					}
					else if (cfSpec.getProcessor() != null)
					{
						try
						{
							customFieldValueList.add(cfSpec.getProcessor().processCustomField(
								issueId, issueKey, fieldValues, null, null));
						}
						catch (Throwable ex)
						{
							logger.error("Error processing custom field script for issue " + issueId +
								" and custom field " + customFieldId, ex);
						}
					}

					// Record the value(s) for this field
					if (customFieldValues == null)
						customFieldValues = new HashMap<Long, List<String>>();
					customFieldValues.put(customFieldId, customFieldValueList);
				}

				// With includeIssueKeys off, the key is not stored even if it was read for
				// resolution tracking.
				dataSet.addEntry(new FilterEntry(issueId, customFieldValues, includeIssueKeys ? issueKey : null));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Collection<String>[] fetchValueTerms(String lucenceFieldId, IndexReader reader)
	{
		try
		{
			// An IOException is logged and null is returned.
			return  JiraLuceneFieldFinder.getInstance().getMatches(reader, lucenceFieldId);
		}
		catch (IOException ioe)
		{
			// log exception - nothing else we can do
			logger.error("Got exception in getDocToValueTerms", ioe);
		}

		return null;
	}

	/**
	 * A quick data structure to describe a custom field
	 *
	 * This class strives to make scripted fields as efficient as possible.  For
	 * custom fields with statistics mapping, we default to the statistics scripting
	 * rendering.  Otherwise, there are a handful of fields that we supply optimal
	 * logic for, then we punt on a last resort and fetch whatever changelog provides.
	 */
	static class CustomFieldSpec
	{
		private CustomField customField;
		private CustomFieldSearcher searcher;
		private CustomFieldType fieldType;
		private StatisticsMapper statisticsMapper;
		private CustomFieldSearcherModuleDescriptor searcherDescriptor;
		private GroovyCustomFieldProcessor processor;
		private String luceneField;
		private boolean scripted;
		private boolean stattable;

		/**
		 * @param field  the Jira field
		 * @param processor  the Groovy script's processor, if any
		 */
		private CustomFieldSpec(CustomField field, GroovyCustomFieldProcessor processor)
		{
			this.customField = field;
			this.fieldType = field.getCustomFieldType();
			this.processor = processor;
			this.searcher = field.getCustomFieldSearcher();

			// Fields whose searcher supports statistics are rendered through their statistics mapper
			if (searcher instanceof com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable)
			{
				CustomFieldStattable stattable = (com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable)
					field.getCustomFieldSearcher();
				CustomFieldSearcher searcher = field.getCustomFieldSearcher();
				this.stattable = true;
				this.scripted = false;
				this.statisticsMapper = stattable.getStatisticsMapper(field);
				this.searcherDescriptor = searcher.getDescriptor();
				// Stattable fields are read from the mapper's document constant rather than from
				// customfield_<id>.
				this.luceneField = this.statisticsMapper.getDocumentConstant();
			}
			else
			{
				this.stattable = false;

				// We must go to the lengths of maintaining this list, since there is no
				// public API for a custom field to declare itself a scripted field.
				String key = fieldType.getKey();
				// Only an exact match on one of these type keys marks a field as scripted.
				// Scripted fields go through the date or changelog conversion in fieldValueFor.
				this.scripted = key.equals("com.valiantys.jira.plugins.SQLFeed:com.valiantys.jira.plugins.sqlfeed.customfield.type")				|| // SQL Query Results
					key.equals("com.onresolve.jira.groovy.groovyrunner:scripted-field")												||
					key.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-date-field")									||
					key.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-number-field")								||
					key.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-text-field");

				// Other fields are read from the Lucene field named after the custom field ID
				this.luceneField = "customfield_" + field.getIdAsLong();
			}
		}

		public CustomField getCustomField()
		{
			return customField;
		}

		public StatisticsMapper getStatisticsMapper()
		{
			return statisticsMapper;
		}

		public boolean isStattable()
		{
			return stattable;
		}

		/**
		 * @return null if not stattable, else a non-NULL rendering engine
		 */
		public CustomFieldSearcherModuleDescriptor getSearcherDescriptor()
		{
			return searcherDescriptor;
		}

		/**
		 * The name of the Lucene field ("customfield_12345") for pulling data out of an indexed
		 * document.
		 */
		public String getLuceneField()
		{
			return luceneField;
		}

		public boolean isScripted()
		{
			return scripted;
		}

		public CustomFieldType getFieldType()
		{
			return fieldType;
		}

		public GroovyCustomFieldProcessor getProcessor()
		{
			return processor;
		}

		public CustomFieldSearcher getSearcher()
		{
			return searcher;
		}
	}

	/**
	 * Fetch the string value of a custom field
	 *
	 * @param cfSpec the custom field spec
	 * @param issueKey optional issue key for displaying additional detail
	 * @param issueId issue ID, required for the scription engine to work
	 * @param rawFieldValue the raw value of the data field from Lucene
	 * @return the string/object to place in ResultSet
	 */
	private String fieldValueFor(CustomFieldSpec cfSpec, String issueKey,
		long issueId, String rawFieldValue)
	{
		GroovyCustomFieldProcessor scriptProcessor = cfSpec.getProcessor();
		Object statisticValue = null;
		String result = "";

		// Exactly one of three paths runs: stattable, scripted, or raw value. The Groovy script,
		// if any, then runs on whichever result was produced.
		if (cfSpec.isStattable())
		{
			StatisticsMapper statisticsMapper = cfSpec.getStatisticsMapper();
			// Values the mapper rejects leave an empty result and pass a null statistic to the
			// script.
			statisticValue = statisticsMapper.getValueFromLuceneField(rawFieldValue);

			if (statisticsMapper.isValidValue(statisticValue))
			{
				// Some data has a numeric value, which correlates to a specific rank
				if (statisticValue instanceof Number)
				{
					result = statisticValue.toString();
				}
				else
				{
					// Non-numeric values use the searcher's stat HTML, unescaped and trimmed to
					// plain text. A null HTML leaves the result empty.
					String statsHtml = cfSpec.getSearcherDescriptor().getStatHtml(
						cfSpec.getCustomField(), statisticValue, null);
					if (statsHtml != null)
						result = StringUtils.trimToEmpty(StringEscapeUtils.unescapeHtml(statsHtml));
				}
			}
			else
				statisticValue = null;
		}
		else if (cfSpec.isScripted())
		{
			CustomFieldType cfType = cfSpec.getFieldType();
			String cfTypeKey = cfType.getKey();
			CustomFieldSearcher searcher = cfSpec.getSearcher();

			// Some date fields return data that looks more like milliseconds than any kind of date
			if (isDateField(cfTypeKey, searcher, rawFieldValue))
			{
				try
				{
					// The raw value is read as epoch milliseconds and formatted in the user's time
					// zone. A non-numeric value is logged and yields an empty string.
					result = AppUtil.isoDate(new Date(Long.parseLong(rawFieldValue)), timeZone);
				}
				catch (NumberFormatException e)
				{
					logger.error("Bad numeric date value '{}' for issue {} and custom field {}",
						rawFieldValue, issueId, cfSpec.getCustomField().getId());
					result = "";
				}
			}
			// Default -- dig into the changelog perhaps arbitrary data
			else
				result = cfType.getChangelogString(cfSpec.getCustomField(), rawFieldValue);

			// A null changelog string falls back to the raw Lucene value.
			if (result == null)
				result = rawFieldValue;
		}
		else if (rawFieldValue != null)
			result = rawFieldValue;

		if (scriptProcessor != null)
		{
			try
			{
				// The script's return value replaces the computed result. On any Throwable, the
				// computed result is kept.
				result = scriptProcessor.processCustomField(issueId, issueKey, rawFieldValue, statisticValue, result);
			}
			catch (Throwable e)
			{
				logger.error("Error processing custom field script for issue " + issueId +
					" and custom field " + cfSpec.getCustomField().getId(), e);
			}
		}

		return result;
	}

	/**
	 * @return TRUE if based on the type key and searcher, the field
	 *  info should be treated as a date
	 */
	private static boolean isDateField(String fieldTypeKey, CustomFieldSearcher searcher, String value)
	{
		// Bail if we lack a value to interpret
		if (value == null)
			return false;

		// The calculated-date type is always a date. The scripted-field type counts as a date only
		// when its searcher is a date or date-time range searcher.
		if (fieldTypeKey.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-date-field"))
			return true;

		// Pretty simple; if the field is scripted and the searcher is for a date, then interpret the value
		// as a date field
		return fieldTypeKey.equals("com.onresolve.jira.groovy.groovyrunner:scripted-field") &&
			(searcher instanceof DateRangeSearcher || searcher instanceof DateTimeRangeSearcher);
	}

	/**
	 * The DocumentPreloader tidies up the preloading process in order to reduce work
	 * being done in the collector routine.  An array of collections is maintained to
	 * hold data of interest, or if a field is not preloaded, those data are retrieved
	 * from the Lucene document.
	 */
	class DocumentPreloader
	{
		private Collection<String>[][] preloadedValues;
		private boolean[] loadedFlags;

		public DocumentPreloader()
		{
			// Both arrays hold one slot per PreloadType, sized by count().
			preloadedValues = new Collection[PreloadType.count()][];
			loadedFlags = new boolean[PreloadType.count()];
		}

		/**
		 * Preloads the given field if flagged, or adds it to the Document fetch set
		 *
		 * @param type the document type/value set to preload
		 * @param fields the set of fields to fetch from each Document
		 * @param reader the index reader to preload values from
		 * @param autoLoad invert the loading, preload the values but load rest from the Lucene document
		 */
		private void preload(PreloadType type, Set<String> fields, IndexReader reader, boolean autoLoad)
		{
			// autoLoad true fills the slot from the index's terms. With false, the field name is
			// added to the per-document fetch set instead.
			loadedFlags[type.getIndex()] = autoLoad;
			if (autoLoad)
			{
				String theSection = null;
				if (logger.isDebugEnabled())
				{
					theSection = "JqlConverter:fetchLucene:JqlIssueCollector:get" +
						type.getConstant();
					Profiler.startSection("report", theSection);
				}

				preloadedValues[type.getIndex()] = fetchValueTerms(type.getConstant(), reader);
				if (logger.isDebugEnabled())
					Profiler.startSection("report", theSection);
			}
			else
				fields.add(type.getConstant());
		}

		/**
		 * @param type the document type/value set to count
		 * @return the number of doc/value entries that are prefetched
		 */
		private int countPreloaded(PreloadType type)
		{
			AppUtil.verifyArgument(type.getIndex() < PreloadType.count(), "invalid preload index");
			int idx = type.getIndex();
			// Returns 0 when the type was not preloaded.
			return (preloadedValues[idx] != null ? preloadedValues[idx].length : 0);
		}

		/**
		 *
		 * @param type the document type/value set to get values from
		 * @param doc a partial document referencing the given value set
		 * @param currentDoc a 0-based offset of the given document in this collection
		 * @param defaultValues a string array to supply in case of failure
		 * @return a non-NULL group of terms mapping to the field
		 */
		private String [] valuesFor(PreloadType type, Document doc,
			int currentDoc, String[] defaultValues)
		{
			AppUtil.verifyArgument(type.getIndex() < PreloadType.count(), "invalid preload index");
			String[] output = null;
			// For preloaded types, a document number beyond the array length falls back to
			// defaultValues.
			if (loadedFlags[type.getIndex()])
			{
				Collection<String>[] values = preloadedValues[type.getIndex()];
				if (currentDoc < values.length)
					output = values[currentDoc].toArray(new String[values[currentDoc].size()]);
			}
			else
				output = doc.getValues(type.getConstant());

			// Null or empty output returns defaultValues. Callers index [0], so the defaults must
			// hold at least one element.
			return (output != null && output.length > 0 ? output : defaultValues);
		}

		/**
		 * @param type the document type/value set
		 * @param doc a partial document referencing the given value set
		 * @param currentDoc a 0-based offset of the given document in this collection
		 * @param defaultValues a string array to supply in case of failure
		 * @return the Long value, or NULL if not found
		 */
		private Long longValueFor(PreloadType type, Document doc, int currentDoc, String[] defaultValues)
		{
			String[] values = valuesFor(type, doc, currentDoc, defaultValues);

			// We return here, instead of later, to silently ignore errant documents
			if (values == null || values.length == 0)
				return null;

			try
			{
				// Only the first value is parsed. A non-numeric value is logged and treated as
				// missing.
				return Long.parseLong(values[0]);
			}
			catch (NumberFormatException e)
			{
				logger.error("Error constant ID " + type.getConstant() + " from Lucene", e);
			}

			return null;
		}
	}

}
