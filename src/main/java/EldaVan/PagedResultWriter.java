package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads a paged JSON REST response into the result buffer and requests the next page when needed.
 */

public class PagedResultWriter
      implements ResultWriter,
                 RowListener {
    /**
     * The column types of the result, taken from the first row.
     */
    private HashMap typeMap = null;

    /**
     * The cache shared by the calls that store the row values.
     */
    private final Hashtable rowCache = new Hashtable();

    /**
     * The type map of the source table.
     */
    private TypeMap sourceMeta;

    /**
     * The statement being executed.
     */
    private SqlParser statementHolder;

    /**
     * Keeps track of the number of result rows read.
     */
    private int rowsWritten = 0;

    /**
     * Write the given statement to the given result.
     *
     * @param rpoConnection     The connection to write the result to.
     * @param rpoStatement      The statement that is the content.
     * @param rpoPendingRecords The result to write to.
     *
     * @throws ConfigException When something goes wrong.
     */
    @Override
    public void execute(ConnectionSettings
                                    rpoConnection,
                        SqlParser rpoStatement,
                        PendingResult rpoPendingRecords)
      throws ConfigException {
        // Kept so onRow can prepare columns from the statement when the first row arrives.
        statementHolder = rpoStatement;
        // Counts only the rows of this page. maybeRequestNextPage compares the count to the page
        // size.
        rowsWritten = 0;
        ResultBuffer oResult = rpoPendingRecords.getBuffer();
        String sTableName = rpoStatement.getStatement().getTableName();
        // Must be set before createQuery, which passes sourceMeta to the query builder.
        sourceMeta = ValueEncoder.getTypeMap((Settings) rpoConnection, sTableName);
        TableMetadata oProvider = ValueEncoder.getMetadata(rpoConnection, sTableName, true);
        ODataQueryBuilder oQueryBuilder = createQuery(rpoStatement, oProvider, rpoConnection);
        // A pending key marks a single-record lookup. Such a lookup gets no paging parameters and
        // no next-page request.
        boolean bScalarQuery = oQueryBuilder.hasPendingKey();
        String sFormat = getFormatName(oProvider, bScalarQuery);
        String sPagingKey = StringUtils.orDefault(oProvider.getProperty("other:morepagespath"), "_links/next/href");
        JsonResponseReader oResponse = createResponse(oResult, sFormat, sourceMeta, sPagingKey);
        // Falls back to 50 rows per page when the property is missing or unparsable.
        int nPageSize = StringUtils.toInt(oProvider.getProperty("other:pagesize"), 50);
        int nStartIndex = getNextRows(oResult, bScalarQuery);
        String sUrl = buildPagedUrl(rpoConnection, oQueryBuilder, oProvider, bScalarQuery, nStartIndex, nPageSize);
        // The content type is looked up by normalised table name and defaults to application/json.
        String sDefaultMime = StringUtils.orDefault(ApiConstants.CONTENT_TYPES.get(
              StringSupport.normalizeName(oProvider.getTableName())), "application/json");
        RestRequest oConnection = RestClient.createRequest(rpoConnection, sUrl, sDefaultMime);
        ResponseParser oParser = new ResponseParser(oConnection, oResponse);
        // parse calls onRow once per row. rowsWritten is therefore final before the next-page
        // check runs.
        oParser.parse();
        if (!bScalarQuery) {
            // A maxrows of -1 or less means no row limit, since only positive limits are checked.
            maybeRequestNextPage(oResult, oResponse, sPagingKey, nStartIndex, nPageSize, StringUtils.toInt(oProvider.getProperty("other:maxrows"), -1));
        }
    }

    /**
     * Creates and primes the OData query builder for page results.
     *
     * @param poStatement The parsed SQL statement.
     * @param poMeta      The metadata map provider.
     * @param poSettings  The connection settings with predicate hints.
     *
     * @return Ready-to-render query builder.
     *
     * @throws ConfigException when inputs are unusable.
     */
    private ODataQueryBuilder createQuery(SqlParser poStatement,
                                          TableMetadata poMeta,
                                          Settings poSettings)
      throws ConfigException {
        ODataQueryBuilder oQueryBuilder = new ODataQueryBuilder(
              poStatement.getStatement(), sourceMeta);
        oQueryBuilder.setMetadata(poMeta);
        oQueryBuilder.setAction(CrudAction.SELECT);
        oQueryBuilder.setSettings(poSettings);
        oQueryBuilder.build();
        return oQueryBuilder;
    }

    /**
     * Resolves the root path of the repeated elements for this table.
     *
     * @param poMeta         The metadata map provider.
     * @param pbSingleRecord True if this was a scalar lookup.
     *
     * @return Root path name.
     */
    private static String getFormatName(TableMetadata poMeta,
                                        boolean pbSingleRecord) {
        // A single-record lookup on a table outside REPEAT_PATH_TABLES uses the root "json". Every
        // other case uses repeatxpath, which also defaults to "json".
        if (pbSingleRecord) {
            if (!StringUtils.contains(ApiConstants.REPEAT_PATH_TABLES, poMeta.getTableName(), true)) {
                return "json";
            }
        }

        return StringUtils.orDefault(poMeta.getProperty(
              "other:repeatxpath"), "json");
    }

    /**
     * Builds the request URL for the paged REST call.
     *
     * @param poConnection   Current connection settings.
     * @param poQueryBuilder Query builder for the statement.
     * @param poMeta         Metadata map provider.
     * @param pbSingleRecord True if this was a scalar lookup.
     * @param pnStartIndex   Start index for the page request.
     * @param pnPageSize     Page size for the request.
     *
     * @return URL string ready for fetch.
     */
    private static String buildPagedUrl(ConnectionSettings
                                                    poConnection,
                                        ODataQueryBuilder poQueryBuilder,
                                        TableMetadata poMeta,
                                        boolean pbSingleRecord,
                                        int pnStartIndex,
                                        int pnPageSize) {
        String sBaseUrl = RestClient.getBaseUrl(poConnection.getString("Region"));
        StringBuilder oUrlBuilder = new StringBuilder(sBaseUrl);
        oUrlBuilder.append(poQueryBuilder.getQuery());
        boolean bPaginable = StringUtils.toBoolean(
              poMeta.getProperty("other:paginable"), true);
        // Paging parameters go only on list queries of paginable tables, and paginable defaults to
        // true.
        if (!pbSingleRecord && bPaginable) {
            appendPagingParams(oUrlBuilder, StringUtils.orDefault(poMeta.getProperty(
                  "other:pagingtags"), "page:per_page"), pnStartIndex, pnPageSize);
        }

        return oUrlBuilder.toString();
    }

    /**
     * Constructs the reader used to interpret the API payload for each row.
     *
     * @param poRecords The result buffer to fill.
     * @param psFormat  The root path derived from metadata.
     * @param poMeta    The type map for the table.
     * @param psPath    The path of the next-page link, if any.
     *
     * @return Configured response instance.
     *
     * @throws ConfigException when column metadata is unreadable.
     */
    private JsonResponseReader createResponse(ResultBuffer poRecords,
                               String psFormat,
                               TypeMap poMeta,
                               String psPath)
      throws ConfigException {
        ArrayList oFormats = new ArrayList();
        oFormats.add(psFormat);
        JsonResponseReader oResponse = new JsonResponseReader(poRecords);
        oResponse.setMode(ReaderMode.JSON);
        // An empty path leaves the reader in single-page mode. Otherwise the link is read under
        // "/json/".
        if (!StringUtils.isEmpty(psPath)) {
            oResponse.setNextLinkPath("/json/" + psPath);
            oResponse.setSinglePage(false);
        }

        oResponse.setColumnMap(buildMirrorMap(poMeta, psFormat));
        oResponse.setSkipUnmapped(true);
        oResponse.setStrict(false);
        oResponse.setRowListener(this);
        oResponse.setRepeatPaths(oFormats);
        return oResponse;
    }

    /**
     * Creates the map between API paths and SQL columns, skipping mirror columns.
     *
     * @param poMeta       The metadata exposing API column mappings.
     * @param psRootFormat The root path of the repeated elements.
     *
     * @return Map of path-to-column names.
     *
     * @throws ConfigException when column metadata cannot be decoded.
     */
    private static Hashtable buildMirrorMap(TypeMap poMeta,
                                            String psRootFormat)
      throws ConfigException {
        Hashtable oMirrors = new Hashtable();
        for (ColumnMeta oMetaColumn : poMeta.getColumns()) {
            // The internal name falls back to the column name. With root "json" and internal name
            // "id", the path is "json/id".
            String sInternalName = StringUtils.orDefault(oMetaColumn.getProperty("other:internalname"), oMetaColumn.getName());
            // Mirror columns get no API path, so the reader never fills them.
            if (!StringUtils.toBoolean(oMetaColumn.getProperty("other:mirror"), false)) {
                String sXPath = psRootFormat + "/" + sInternalName;
                oMirrors.put(sXPath, oMetaColumn.getName());
            }
        }

        return oMirrors;
    }

    /**
     * Extracts the "next" page hint exposed by the result.
     *
     * @param poResult       Result that we are appending to.
     * @param pbSingleRecord True if this was a scalar lookup.
     *
     * @return Suggested start index for paging.
     *
     * @throws ConfigException on metadata/key issues.
     */
    private static int getNextRows(ResultBuffer poResult,
                                   boolean pbSingleRecord)
      throws ConfigException {
        int nStartIndex = 1;
        if (!pbSingleRecord) {
            String sNext = poResult.getState().get("rows@next");
            if (!StringUtils.isEmpty(sNext)) {
                // A non-numeric rows@next falls back to page 1.
                nStartIndex = StringUtils.toInt(sNext, 1);
            }
        }

        return nStartIndex;
    }

    /**
     * Appends pagination parameters to the outbound URL.
     *
     * @param poUrlBuilder Builder containing the base URL.
     * @param psPagingTags Paging key:size tuple.
     * @param pnStartIndex Start index derived from predicates/hints.
     * @param pnPageSize   Page size granted from hints.
     */
    private static void appendPagingParams(StringBuilder
                                                     poUrlBuilder,
                                           String psPagingTags,
                                           int pnStartIndex,
                                           int pnPageSize) {
        // Tags have the form index:size, as in "page:per_page". With no size part, the key is
        // "per_page".
        String[] tokens = StringUtils.split(psPagingTags, ":");
        String sIndexKey = tokens[0];
        String sSizeKey = (tokens.length > 1) ?
                                        tokens[1] : "per_page";
        int nRequestIndex = pnStartIndex;
        // A startIndex key turns the page number into a 1-based item offset. Page 3 with size 50
        // gives 101.
        if (StringUtils.equalsIgnoreCase(sIndexKey, "startIndex")) {
            nRequestIndex = ((pnStartIndex - 1) *
                  pnPageSize) + 1;
        }

        ArrayList<NameValuePair> oParams = new ArrayList();
        oParams.add(new NameValuePair(sIndexKey,
                                                            StringUtils.fromInt(nRequestIndex)));
        oParams.add(new NameValuePair(sSizeKey,
                                                            StringUtils.fromInt(
                                                                  pnPageSize)));
        // Uses "&" when the query already carries a "?".
        boolean bUseAmp = StringUtils.contains(
              poUrlBuilder.toString(), "?", true);
        String sSeparator = bUseAmp ? "&" : "?";
        poUrlBuilder.append(sSeparator).append(
              ValueEncoder.encodeParams(oParams, false, false));
    }

    /**
     * Requests the next page given that we saturated the previous call.
     *
     * @param poResult        Result contract being written to.
     * @param poResponse      Response capturing last next-page link.
     * @param psFase          Paging key provided by metadata.
     * @param pnStartIndex    Current start index.
     * @param pnPageSize      Current page size.
     * @param pnMaxRows       Optional hard limit supplied by metadata
     *
     * @throws ConfigException on metadata/link parsing issues.
     */
    private void maybeRequestNextPage(ResultBuffer poResult,
                                      JsonResponseReader poResponse,
                                      String psFase,
                                      int pnStartIndex,
                                      int pnPageSize,
                                      int pnMaxRows)
      throws ConfigException {
        // confirm row count to ensure we really need to go next.
        if (rowsWritten < pnPageSize) {
            // A short page, such as 30 rows of 50, is taken as the last one.
            return;
        }

        // Start 4 with page size 50 reaches 200. With maxrows 200, paging stops.
        if ((pnMaxRows > 0)
                && ((pnStartIndex * pnPageSize) >= pnMaxRows)) {
            return;
        }

        boolean bHasNext = true;
        // With a paging key set, an empty next link ends paging. A numeric link counts as a total:
        // start 2, size 50 and total 120 give 100 < 120, so paging continues.
        if (!StringUtils.isEmpty(psFase)) {
            String sLastKey = poResponse.getNextLink();
            if (StringUtils.isEmpty(sLastKey)) {
                bHasNext = false;
            } else {
                int nTotal = StringUtils.toInt(sLastKey,
                                                                         -1);
                if (nTotal > 0) {
                    bHasNext = ((pnStartIndex * pnPageSize)
                                            < nTotal);
                }
            }
        }

        if (bHasNext) {
            // The buffer must carry a PagedSource under "pageprovider". The next page number is
            // passed as text.
            PagedSource oProvider = (PagedSource)
                                            poResult.getAttribute("pageprovider");
            oProvider.applyPageToken(
                  StringUtils.fromInt(pnStartIndex + 1));
        }
    }


    /**
     * Called when a row has been read into the result buffer. Stores the row values and commits the row.
     *
     * @param poRow The result buffer holding the row.
     *
     * @throws ConfigException When the row is unable to set the fields into the result buffer.
     */
    @Override
    public void onRow(ResultBuffer poRow)
      throws ConfigException {
        rowsWritten++;
        RecordStore oState = poRow.getCurrentRecord();
        // Column types come from the first row only, and later rows are stored with the same map.
        if (typeMap == null) {
            typeMap = oState.getMap();
            ValueEncoder.renameColumns(typeMap, sourceMeta,
                                        "other:internalname");
            ValueEncoder.prepareColumns(typeMap,
                                        sourceMeta, statementHolder.getStatement(), rowCache);
        }

        ValueEncoder.storeValues(typeMap,
                                    oState.getList(), rowCache);
        // The row is committed only after its values are stored.
        poRow.commitRow();
    }
}
