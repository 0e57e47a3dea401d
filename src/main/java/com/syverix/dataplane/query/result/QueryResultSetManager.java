/*
 * Persists query result sets and drilldown query results as XML files in the temp folder through
 * XStream, and loads them back. A stored result set starts with a one-line header holding the
 * report template key, owner and calculated values, followed by the XML, so loaders and validators
 * can read the header with a single readLine before touching the XML. Loading a result set
 * resolves the template from the header, registers its groupings and custom fields, then
 * deserializes with a fresh XStream bound to a new MatrixReferenceResolver. After that it resolves
 * matrices, rebuilds calculated-value views and checks the owner. Drilldown files carry no header;
 * each written file is registered with the session's temp-file cleanup.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.JoinClause;
import com.syverix.dataplane.ProjectIssueColumns;
import com.syverix.dataplane.ReportCustomFieldCatalog;
import com.syverix.dataplane.ColumnReference;
import com.syverix.dataplane.ColumnReferenceConverter;
import com.syverix.dataplane.MatrixRowColumn;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.MatrixReferenceResolver;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.PrimitiveArray;
import com.syverix.dataplane.DoubleArray;
import com.syverix.dataplane.IntArray;
import com.syverix.dataplane.LongArray;
import com.syverix.dataplane.StringArray;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.drilldown.DrilldownNotFoundException;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.DataSet;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.TempFileManager;
import com.syverix.dataplane.util.TempFileType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stores {@link QueryResultSet}s and drilldown results as XML temp files and loads them back.
 */
@Component
public class QueryResultSetManager {

    private static final Logger logger = LoggerFactory.getLogger(QueryResultSetManager.class);

    private I18nResolver i18nResolver;

    private AuthorizationManager authorizationManager;

    private CustomFieldTrackerManager customFieldTrackerManager;

    private ReportTemplateManager reportTemplateManager;

    private TempFileManager tempFileManager;

    private ArsenaleConnectionFactory connectionFactory;

    private DelegatingDataManager delegatingDataManager;

    private AppUserManager appUserManager;

    /**
     * Used only for writing. Every load builds its own XStream with a per-load resolver instead of
     * reusing this one.
     */
    private XStream xStream;

    /**
     * Chooses indented output (toXML) over CompactWriter output in writeXml. Both forms are read
     * back by the same fromXML calls.
     */
    private boolean prettyPrint;

    /**
     * Its only effect is the log level used when validateSecurity denies access.
     */
    private boolean runningTests;

    /**
     * The ConfigManager is not kept; it is only read here for the pretty-print system property,
     * which defaults to false.
     */
    public QueryResultSetManager(final AuthorizationManager authorizationManager,
                                 final @ComponentImport I18nResolver i18nResolver,
                                 final CustomFieldTrackerManager customFieldTrackerManager,
                                 final ReportTemplateManager reportTemplateManager,
                                 final TempFileManager tempFileManager,
                                 final ArsenaleConnectionFactory connectionFactory,
                                 final DelegatingDataManager delegatingDataManager,
                                 final AppUserManager appUserManager,
                                 final ConfigManager configManager) {

        this.authorizationManager = authorizationManager;
        this.i18nResolver = i18nResolver;
        this.customFieldTrackerManager = customFieldTrackerManager;
        this.reportTemplateManager = reportTemplateManager;
        this.tempFileManager = tempFileManager;

        this.connectionFactory = connectionFactory;
        this.delegatingDataManager = delegatingDataManager;
        this.appUserManager = appUserManager;

        // Built with a null resolver because writing never resolves matrix references. Reading
        // paths call createXStream again with a real resolver.
        this.xStream = createXStream(null);

        this.prettyPrint = configManager.getBooleanSystemProperty("com.syverix.dataplane.xstream.prettyPrint", false);
        // Stays false unless setRunningTests is called.
        this.runningTests = false;
    }

    /**
     * Allows DataColumnType.class to be serialized to xml as a value, rather than as a reference.
     */
    static class DataColumnTypeMapper extends MapperWrapper {
        public DataColumnTypeMapper(Mapper wrapped) {
            super(wrapped);
        }

        /**
         * Maps an element named with DataColumnType's canonical name back to DataColumnType
         * itself. Every other element name is left to the wrapped mapper.
         */
        @Override
        public Class realClass(String elementName) {
            //this.realClass method is called to convert serialized to deserialized classes
            String canonicalName = DataColumnType.class.getCanonicalName();
            if (elementName.equals(canonicalName)) {
                return DataColumnType.class;
            } else {
                return super.realClass(elementName);
            }
        }

        /**
         * Any subclass of DataColumnType is written under the canonical name of DataColumnType, so
         * the XML records the base type rather than the concrete subclass. realClass then maps
         * that name back when reading.
         */
        @Override
        public String serializedClass(Class type) {
            //this.serializedClass method is called to convert deserialized to serialized classes
            if (type != null && DataColumnType.class.isAssignableFrom(type)) {
                return DataColumnType.class.getCanonicalName();
            } else {
                return super.serializedClass(type);
            }
        }
    }

    static class MappingXStream extends XStream {

        public MappingXStream(final HierarchicalStreamDriver streamDriver) {
            super(streamDriver);
        }

        /**
         * Overriding wrapMapper places DataColumnTypeMapper as the outermost mapper, so it sees
         * every class and element lookup before the default chain.
         */
        @Override
        public MapperWrapper wrapMapper(final MapperWrapper next) {
            return new DataColumnTypeMapper(next);
        }
    }

    /**
     * Builds an XStream with short element aliases, a security allowance for the application's own
     * packages, and a ColumnReferenceConverter tied to the given resolver. Writing and reading
     * must use the same aliases, so this one method configures both the shared writer and each
     * per-load reader.
     */
    XStream createXStream(final MatrixReferenceResolver resolver) {

        @SuppressWarnings("deprecation")
        final XStream xStream = new MappingXStream(new Xpp3Driver());

        xStream.alias("queryResultSet", QueryResultSet.class);
        xStream.alias("queryResult", QueryResult.class);
        xStream.alias("uuid", UUID.class);
        xStream.alias("dataSet", DataSet.class);
        xStream.alias("queryResult", QueryResult.class);
        xStream.alias("list", List.class);
        xStream.alias("dataColumn", DataColumn.class);
        xStream.alias("dataColumnType", DataColumnType.class);
        xStream.alias("string", String.class);

        xStream.alias("queryConfig", QueryConfig.class);
        xStream.alias("queryTimePeriod", QueryTimePeriod.class);
        xStream.alias("queryView", QueryView.class);
        xStream.alias("queryGrouping", QueryGrouping.class);
        xStream.alias("queryColumn", QueryColumn.class);
        xStream.alias("queryJoin", JoinClause.class);

        xStream.alias("queryViewFlag", QueryView.Flag.class);
        xStream.alias("queryColumnFlag", QueryColumnFlag.class);
        xStream.alias("i18nKey", I18nKey.class);

        xStream.alias("queryType", QueryType.class);
        xStream.alias("queryGrouping", QueryGrouping.class);

        xStream.alias("reportConfigSelection", ReportConfigSelection.class);

        xStream.alias("annotatedDataColumn", AnnotatedDataColumn.class);

        xStream.alias("dataColumnSource", ColumnReference.class);
        xStream.alias("rowColumnRef", MatrixRowColumn.class);
        // An element named matrix is written for the Matrix type, and MatrixImpl is instantiated
        // when reading, because an interface cannot be created directly.
        xStream.alias("matrix", Matrix.class, MatrixImpl.class);

        xStream.alias("primitiveArray", PrimitiveArray.class);
        xStream.alias("primitiveIntegerArray", IntArray.class);
        xStream.alias("primitiveDoubleArray", DoubleArray.class);
        xStream.alias("primitiveLongArray", LongArray.class);
        xStream.alias("primitiveStringArray", StringArray.class);

        // Map-typed fields are written without an implementation attribute when they hold a
        // LinkedHashMap, and are read back as LinkedHashMap, which keeps insertion order.
        xStream.addDefaultImplementation(LinkedHashMap.class, Map.class);
        // The double-star wildcard permits every type in com.syverix.dataplane and all its
        // subpackages to be deserialized, in addition to the types XStream already permits.
        xStream.allowTypesByWildcard(new String[] { "com.syverix.dataplane.**" });

        // The same resolver instance is later handed the deserialized matrices and resolved, so
        // the converter and those later calls share state through it.
        xStream.registerConverter(new ColumnReferenceConverter(resolver));

        // Reads the XStream annotations declared on these two classes, which then take part in
        // both writing and reading.
        xStream.processAnnotations(QueryColumn.class);
        xStream.processAnnotations(AnnotatedDataColumn.class);

        return xStream;
    }

    private String getFilenameForResultSet(final QueryResultSet queryResultSet) {
        return getQueryResultSetFilename(queryResultSet.getId());
    }

    /**
     * Public and static so that other code can derive the same name. For example, id "abc" gives
     * "arsenale-dataplane-results-abc.xml".
     */
    public static String getQueryResultSetFilename(final String uuid) {
        return "arsenale-dataplane-results-" + uuid + ".xml";
    }

    /**
     * For id "abc" this gives "arsenale-dataplane-results-abc-drilldown.xml"; isDrilldownReady and
     * the loader look only for this name.
     */
    private static String getDrilldownFilename(final String id) {
        return "arsenale-dataplane-results-" + id + "-drilldown" + ".xml";
    }

    /**
     * The drilldown is written under this name first and renamed afterwards. As a result, the real
     * drilldown name only appears once the XML has been fully written.
     */
    private String getTempDrilldownFilename(final String id) {
        return "arsenale-dataplane-results-" + id + "-drilldown-temp" + ".xml";
    }

    /**
     * Returns the file for the given name in the temp folder, or null if the name contains path elements.
     */
    private File getTempFolderFile(final String filename) {
        // Rejects any name that File would split into directories. For example, "../x.xml" has
        // getName "x.xml", which is not equal to the input, so null is returned and callers treat
        // the file as missing. A null name also gives null.
        if (filename == null || !filename.equals(new File(filename).getName())) {
            return null;
        }
        return tempFileManager.getFileObjectForFilename(filename);
    }

    /**
     * Writes a {@link QueryResultSet} to the file system.
     */
    public void storeQueryResultSet(QueryResultSet queryResultSet, HttpSession session, boolean isExternalGadgetSession) throws IOException {

        // The header is a single line; the trailing newline lets readers consume it with readLine
        // and hand the remaining stream to XStream.
        QueryResultSetFileHeader fileHeader = new QueryResultSetFileHeader(queryResultSet.getReportTemplateKey(), queryResultSet.getOwner(), queryResultSet.getCalculatedValuesList());
        String headerString = fileHeader.toFileString() + "\n";

        // Called after the header values are read and before the object is written as XML.
        queryResultSet.prepareToSerialize();

        final File file = createTempFile(
                queryResultSet,
                getFilenameForResultSet(queryResultSet),
                headerString);

        // Registered only after the file has been fully written, so a failed write leaves nothing
        // registered.
        tempFileManager.registerTempFileForDeletion(session, isExternalGadgetSession, TempFileType.QUERY_RESULT_SET, file);
        logger.debug("Wrote query result to " + file.getAbsolutePath());
    }

    public void storeDrilldown(String originalQueryResultSetId, QueryResult drilldownQueryResult, HttpSession session, boolean isExternalGadgetSession) {

        String tempFilename = getTempDrilldownFilename(originalQueryResultSetId);
        String realFilename = getDrilldownFilename(originalQueryResultSetId);

        // The drilldown is written with a null header, which matches getDrilldownForQueryResultSet
        // reading XML from the first byte.
        drilldownQueryResult.prepareToSerialize();
        File file = createTempFile(drilldownQueryResult, tempFilename, null);

        File renamedFile = tempFileManager.getFileObjectForFilename(realFilename);
        // If the rename fails, the file keeps its temp name and is still registered for deletion.
        // isDrilldownReady and the loader will not find it under the real name.
        boolean renamed = file.renameTo(renamedFile);
        if (!renamed) {
            logger.error("Could not rename temporary drilldown file from " + tempFilename + " to " + realFilename);
        } else {
            file = renamedFile;
            logger.debug("Wrote drilldown query result to " + file.getAbsolutePath());
        }
        tempFileManager.registerTempFileForDeletion(session, isExternalGadgetSession, TempFileType.DRILLDOWN_QUERY_RESULT_SET, file);
    }

    /**
     * Creates a zero-length file at the real drilldown name only when none exists, so an existing
     * drilldown is never overwritten and isDrilldownReady reports true afterwards. The file is
     * registered as a non-external session file of type QUERY_RESULT_SET.
     */
    public void storeEmptyDrilldown(String originalQueryResultSetId, HttpSession session) {
        try {
            String realFilename = getDrilldownFilename(originalQueryResultSetId);
            File file = getTempFolderFile(realFilename);
            if (file == null) {
                logger.error("Could not save zero length drilldown for " + originalQueryResultSetId);
                return;
            }
            if (!file.exists()) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.close();
            }
            tempFileManager.registerTempFileForDeletion(session, false, TempFileType.QUERY_RESULT_SET, file);
        } catch (IOException ex) {
            logger.error("Could not save zero length drilldown for " + originalQueryResultSetId, ex);
        }
    }

    /**
     * True only when the drilldown name passes the path check and the file exists; a name with
     * path elements gives false.
     */
    public Boolean isDrilldownReady(String uuid) {
        File file = getTempFolderFile(getDrilldownFilename(uuid));
        return file != null && file.exists();
    }

    /**
     * The temp file manager decides where the file lives; the XML, preceded by the header when one
     * is given, is then written into it.
     */
    private File createTempFile(Object dataToWrite, String filename, String headerString) {
        final File file = tempFileManager.createTempFileUsingFilename(filename);
        writeXml(dataToWrite, file, headerString);
        return file;
    }

    /**
     * SneakyThrows lets IOExceptions from opening or writing escape unchecked, although the method
     * declares none.
     */
    @SneakyThrows
    private void writeXml(Object dataToWrite, File file, String headerString) {
        FileOutputStream outputStream = new FileOutputStream(file);

        // we need to make sure the xml is UTF-8 to accommodate non-ascii characters
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));
        // The header goes through the same UTF-8 writer as the XML, so both share one encoding and
        // the header is the file's first line.
        if (headerString != null) {
            writer.write(headerString);
        }

        if (prettyPrint)
            xStream.toXML(dataToWrite, writer);
        else
            xStream.marshal(dataToWrite, new CompactWriter(writer));

        // The writer is closed before the underlying stream so that its buffered characters are
        // flushed into the file first.
        writer.close();
        outputStream.close();
    }

    /**
     * Must run before fromXML in getQueryResultSet. Starts from the project issue pivot grouping
     * and passes one shared grouping list to addAdditionalQueryGroupings for every query template
     * of the report, then adds the catalog to the template manager.
     */
    private void prepareQueryGroupings(ReportConfigs reportConfigs, PooledConnection pooledConnection) throws InvalidReportObjectException {

        // registers the template's custom fields with the report template manager before deserializing results

        ReportCustomFieldCatalog reportCustomFieldCatalog = new ReportCustomFieldCatalog(reportConfigs, i18nResolver, pooledConnection, customFieldTrackerManager, connectionFactory, delegatingDataManager);

        List<QueryGrouping> standardGroupings = new ArrayList<QueryGrouping>();
        standardGroupings.add(ProjectIssueColumns.createPivotGrouping());

        for (QueryTemplate queryTemplate : reportConfigs.getQueries()) {
            reportTemplateManager.addAdditionalQueryGroupings(queryTemplate, standardGroupings);
        }

        reportCustomFieldCatalog.addTo(reportTemplateManager);

    }

    /**
     * Validates that the given QueryResultSet exists, and (optionally) that the user has permission to view it
     * @param uuid the id of the queryResultSet
     * @param checkSecurity whether to perform a security check
     * @param requireDataplanePermission if a security check is being performed, whether or not to require report user authorization
     */
    @SneakyThrows
    public void validateQueryResultSet(String uuid, AppUser user, boolean checkSecurity, boolean requireDataplanePermission) throws QueryResultSetNotFoundException
    {
        // Reads only the header line, never the XML. This checks existence, the template and
        // ownership without the cost of deserializing.
        File file = getTempFolderFile(getQueryResultSetFilename(uuid));
        if (file == null || !file.exists()) {
            logger.error("The QueryResultSet does not exist: " + uuid);
            throw new QueryResultSetNotFoundException("The QueryResultSet does not exist: " + uuid);
        } else {
            String owner;
            String reportTemplateKey;

            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, Charset.forName("UTF-8")));

                // Removes any carriage return or line feed still left in the line before the
                // header is parsed.
                QueryResultSetFileHeader fileHeader = QueryResultSetFileHeader.parse(bufferedReader.readLine().replaceAll("[\\r\\n]", ""));
                reportTemplateKey = fileHeader.getReportTemplateKey();

                // The template must exist even when checkSecurity is false; otherwise
                // InvalidReportRequestException is thrown.
                ReportConfigs reportConfigs = reportTemplateManager.getTemplate(reportTemplateKey);

                if (reportConfigs == null) {
                    logger.error("Could not find any report templates of type: " + reportTemplateKey);
                    throw new InvalidReportRequestException("Could not find any report templates of type: " + reportTemplateKey);
                }

                if (checkSecurity) {
                    owner = fileHeader.getOwnerKey();
                    validateSecurity(user, owner, requireDataplanePermission);
                }
            } catch (FileNotFoundException e) {
                logger.error("The QueryResultSet does not exist: " + uuid);
                throw new QueryResultSetNotFoundException("The QueryResultSet does not exist: " + uuid);
            } catch (IOException e) {
                logger.error("There was an error reading the QueryResultSet: " + uuid);
                throw new InvalidReportRequestException("There was an error reading the QueryResultSet: " + uuid, e);
            } finally {

                // Both readers are closed in finally whatever happened, and any failure while
                // closing is swallowed.
                AppUtil.optionallyCloseReaderEatExceptions(bufferedReader);
                AppUtil.optionallyCloseInputStreamEatExceptions(fileInputStream);
            }
        }
    }

    @SneakyThrows
    public void validateSecurity(AppUser user, final String queryResultSetOwner, final Boolean requireDataplanePermission) {
            if (requireDataplanePermission) {
                authorizationManager.verifyReportUserAuthorization(user);
            }

            if (queryResultSetOwner == null) {
                return;
            }

            String message = "User doesn't have permission to view report results owned by: {}";

            if (user != null && user.getKey().equalsIgnoreCase(queryResultSetOwner)) {
                return;
            }

            // Only the log level differs under tests; the exception is thrown in both cases.
            if (runningTests) {
                logger.debug(message, queryResultSetOwner);
            } else {
                logger.error(message, queryResultSetOwner);
            }
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.noPermissionForSavedResults"), appUserManager.getUserByKey(queryResultSetOwner));
    }

    /**
     * Loads a QueryResultSet from persistent storage.
     */
    @SneakyThrows
    public QueryResultSet getQueryResultSet(String uuid, AppUser user, PooledConnection conn, boolean checkSecurity, boolean requireDataplanePermission) throws QueryResultSetNotFoundException, InvalidReportObjectException, InvalidReportRequestException {
        // Steps run in order: read the header, look up the template, register groupings and custom
        // fields, deserialize, restore matrices, rebuild calculated values, then check security.
        // The owner is therefore checked only after the whole file has been deserialized.
        File file = getTempFolderFile(getQueryResultSetFilename(uuid));

        if (file == null || !file.exists()) {
            throw new QueryResultSetNotFoundException("The specified QueryResultSet does not exist: " + uuid + "; file=" + file);
        }

        String owner;
        String reportTemplateKey;
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, Charset.forName("UTF-8")));

            QueryResultSetFileHeader fileHeader = QueryResultSetFileHeader.parse(bufferedReader.readLine().replaceAll("[\\r\\n]", ""));
            reportTemplateKey = fileHeader.getReportTemplateKey();

            ReportConfigs reportTemplateConfig = reportTemplateManager.getTemplate(reportTemplateKey);
            if (reportTemplateConfig == null) {
                throw new InvalidReportRequestException("Could not find any report templates of type " + reportTemplateKey + " to deserialize");
            }

            prepareQueryGroupings(reportTemplateConfig, conn);

            // A new resolver and XStream per call keep matrix references from one file apart from
            // any other load. It also avoids the shared writer instance, which has no resolver.
            MatrixReferenceResolver resolver = new MatrixReferenceResolver();
            XStream xStream = createXStream(resolver);

            // The reader is already past the header line, so XStream sees only the XML that
            // follows it.
            Object result = xStream.fromXML(bufferedReader);

            if (result instanceof QueryResultSet) {
                QueryResultSet queryResultSet = ((QueryResultSet) result);
                restoreMatrices(resolver, queryResultSet);
                reconstructCalculatedValues(reportTemplateConfig, queryResultSet);
                if (checkSecurity) {
                    owner = fileHeader.getOwnerKey();
                    validateSecurity(user, owner, requireDataplanePermission);
                }
                return queryResultSet;
            } else {
                // The file held well-formed XML whose root is not a QueryResultSet.
                throw new InvalidReportRequestException("Could not deserialize QueryResultSet object: is of incorrect type " + result.getClass().toString());
            }
        } catch (FileNotFoundException e) {
            throw new QueryResultSetNotFoundException("The specified QueryResultSet could not be opened: " + uuid + "; file=" + file);
        } catch (IOException e) {
            // Read errors after the file was opened become an InvalidReportRequestException rather
            // than a not-found error.
            throw new InvalidReportRequestException("The requested QRS could not be deserialized", e);
        } finally {
            AppUtil.optionallyCloseReaderEatExceptions(bufferedReader);
            AppUtil.optionallyCloseInputStreamEatExceptions(fileInputStream);
        }
    }

    /**
     * Rebuilds the views and groupings of the calculated values for the query configs of the deserialized results.
     */
    private void reconstructCalculatedValues(ReportConfigs reportConfigs, QueryResultSet qrs) {
        // Gathers the QueryConfig of every result in the data set, in map iteration order. These
        // are passed with the stored calculated-value definitions and the template's primary view
        // type so that one call rebuilds their views and groupings.
        List calculatedValueDefinitions = qrs.getCalculatedValueDefinitions();
        List<QueryConfig> queryConfigList = new ArrayList<QueryConfig>();

        QueryViewType primaryViewType = reportConfigs.getPrimaryViewType();
        for (Map.Entry<String, QueryResult> resultEntry : qrs.getDataSet().entrySet()) {
            queryConfigList.add(resultEntry.getValue().getQueryConfig());
        }
        QueryConfig.reconstructCalculatedValueViewsAndGroupings(calculatedValueDefinitions, queryConfigList, primaryViewType);
    }

    /**
     * Every result's matrix is registered before the single resolve call, so resolution runs once
     * over all matrices of the result set.
     */
    private void restoreMatrices(MatrixReferenceResolver resolver, QueryResultSet queryResultSet) {
        Map<String, QueryResult> dataSet = queryResultSet.getDataSet();
        for (Map.Entry<String, QueryResult> queryResultEntry : dataSet.entrySet()) {
            QueryResult queryResult = queryResultEntry.getValue();
            resolver.registerMatrix(queryResult.getMatrix());
        }
        resolver.resolve();
    }

    @SneakyThrows
    public QueryResult getDrilldownForQueryResultSet(QueryResultSet queryResultSet) {
        // Drilldown files have no header, so the stream is handed to XStream from its start. No
        // owner check is made here.
        String filename = getDrilldownFilename(queryResultSet.getId());
        File file = getTempFolderFile(filename);

        if (file == null || !file.exists()) {
            // A null file from the path check also lands here, and the message then shows the file
            // as null.
            throw new DrilldownNotFoundException("Could not find drilldown file: " + file);
        }

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            MatrixReferenceResolver resolver = new MatrixReferenceResolver();
            XStream xStream = createXStream(resolver);
            Object obj = xStream.fromXML(fileInputStream);

            if (obj instanceof QueryResult) {
                QueryResult queryResult = (QueryResult) obj;
                // A drilldown holds one result, so one matrix is registered before resolving.
                resolver.registerMatrix(queryResult.getMatrix());
                resolver.resolve();
                return queryResult;
            } else {
                throw new DrilldownNotFoundException("Could not restore drilldown resultset because it was of the type: " + obj.getClass());
            }
        } catch (FileNotFoundException e) {
            throw new DrilldownNotFoundException("Could not find file " + file, e);
        } finally {
            AppUtil.optionallyCloseInputStreamEatExceptions(fileInputStream);
        }
    }


    /**
     * A one-way switch with no way to turn it back off; it only lowers permission-denial logging
     * in validateSecurity to debug.
     */
    public void setRunningTests()
    {
        this.runningTests = true;
    }
}
