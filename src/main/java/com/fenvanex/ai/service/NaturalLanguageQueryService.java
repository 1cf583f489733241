/*
 * Answers natural-language questions about an uploaded spreadsheet in two steps: parseQuery turns
 * the question into a QueryParseResult, and executeQuery runs such a plan over the first sheet of
 * the workbook. parseQuery sends prompts through aiService and reads JSON out of the reply.
 * enhanceParsedQuery then fills any field the AI left empty using keyword rules and maps column
 * names onto the real headers. executeQuery finds the header row, filters rows by the conditions,
 * then sorts, limits and selects columns, or collapses the result into one aggregate row. Both
 * steps share the fuzzy column matching in resolveColumnIndex and the number-then-date-then-text
 * comparison helpers.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.model.AIResponse;
import com.fenvanex.ai.model.query.QueryCondition;
import com.fenvanex.ai.model.query.QueryParseResult;
import com.fenvanex.ai.model.query.QueryResult;
import com.fenvanex.ai.prompt.QueryPromptTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 自然语言查询服务
 * 先用 AI 解析成结构化条件，再在本地安全地完成列映射、筛选、排序、列选择和聚合。
 */
@Service
public class NaturalLanguageQueryService {

    private static final Logger logger = LoggerFactory.getLogger(NaturalLanguageQueryService.class);
    /**
     * Pseudo column name that means "sheet row order". normalizeParsedColumns keeps it even though
     * no header matches it, and sortRows compares RowRecord.sheetRowIndex when it sees it.
     */
    private static final String ROW_INDEX_COLUMN = "__rowIndex";
    /**
     * One DataFormatter per thread, so concurrent calls on this singleton Spring bean never share
     * an instance. Locale.CHINA fixes how cells are rendered as text, and parseNumber and
     * parseDate read that text back.
     */
    private static final ThreadLocal<DataFormatter> DATA_FORMATTER =
            ThreadLocal.withInitial(() -> new DataFormatter(Locale.CHINA));

    /**
     * Optional verb, then "前", then Arabic or Chinese digits, then an optional unit word. find()
     * is used, so it can match anywhere in the query: "显示前5条" gives group 1 "5", and "前十名" gives
     * "十", which parsePositiveInt turns into 10.
     */
    private static final Pattern LEADING_LIMIT_PATTERN =
            Pattern.compile("(?:显示|取|查询|返回|列出)?\\s*前\\s*([0-9一二两三四五六七八九十百]+)\\s*(?:条|行|个|名|人|项|记录)?");
    /**
     * Matches counts after "最后" or "末尾", such as "最后3条" giving "3". detectLimit only reads the
     * number; the descending order comes from detectSort or the position rules.
     */
    private static final Pattern TRAILING_LIMIT_PATTERN =
            Pattern.compile("(?:最后|末尾)\\s*([0-9一二两三四五六七八九十百]+)\\s*(?:条|行|个|名|人|项|记录)?");
    /**
     * Case-insensitive "top 10" or "limit10"; only Arabic digits are accepted here.
     */
    private static final Pattern TOP_LIMIT_PATTERN =
            Pattern.compile("(?:top|limit)\\s*([0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Date texts as DataFormatter shows them, with or without zero padding: year first
     * ("2024/3/5", "2024-03-05", "2024年3月5日") or the default m/d/yy ("3/5/24"), each with an
     * optional time ("13:07" or "13:07:30").
     */
    private static final Pattern YEAR_FIRST_DATE_PATTERN = Pattern.compile(
            "(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})日?(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    /**
     * Group numbers line up with YEAR_FIRST_DATE_PATTERN for the time parts (4 hour, 5 minute, 6
     * second), so parseDate reads the time from the same groups whichever pattern matched. Only
     * the date groups change places: 1 month, 2 day, 3 year.
     */
    private static final Pattern MONTH_FIRST_DATE_PATTERN = Pattern.compile(
            "(\\d{1,2})/(\\d{1,2})/(\\d{2}|\\d{4})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

    private final AIService aiService;
    private final QueryPromptTemplate promptTemplate;
    private final ObjectMapper objectMapper;

    /**
     * All three collaborators come in through the constructor, and the service keeps no other
     * mutable state between requests.
     */
    public NaturalLanguageQueryService(AIService aiService,
                                       QueryPromptTemplate promptTemplate,
                                       ObjectMapper objectMapper) {
        this.aiService = aiService;
        this.promptTemplate = promptTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * 解析自然语言查询
     */
    public QueryParseResult parseQuery(String query, List<String> columnNames, String language) {
        // The query text is logged as given.
        logger.info("Parsing query: {}", query);

        QueryParseResult result;
        // Any failure while building prompts or calling the AI is caught. The caller then gets an
        // empty result with confidence 0 instead of an exception, and it still goes through the
        // rule-based enhancement below.
        try {
            String systemPrompt = promptTemplate.getSystemPrompt(language);
            String userPrompt = promptTemplate.buildParsePrompt(query, columnNames, language);
            AIResponse response = aiService.chat(systemPrompt, userPrompt);

            if (response.isSuccess()) {
                // parseQueryResult never throws; when the reply is not valid JSON it returns a
                // result holding the raw reply text.
                result = parseQueryResult(response.getContent());
            } else {
                logger.error("AI service error: {}", response.getErrorMessage());
                result = createEmptyParseResult(query, response.getErrorMessage());
            }
        } catch (Exception e) {
            logger.error("Error parsing query", e);
            result = createEmptyParseResult(query, "Error: " + e.getMessage());
        }

        // Every path ends here, so the keyword rules can still supply an aggregate, columns, a
        // limit and a sort even when the AI failed. The returned result is never null and always
        // has a conditions list.
        return enhanceParsedQuery(query, columnNames, result);
    }

    /**
     * 执行筛选查询
     */
    public QueryResult executeQuery(MultipartFile file, List<QueryCondition> conditions, String language) {
        // Runs with no sort, aggregate, limit or column choice, so every matching row comes back
        // with every column, in sheet order.
        return executeQuery(file, conditions, null, null, null, null, language);
    }

    /**
     * 执行完整的本地查询计划。
     * 逻辑行号保留原始 Excel 行号，排序/限制/列选择基于原始数据表格完成。
     */
    public QueryResult executeQuery(MultipartFile file,
                                    List<QueryCondition> conditions,
                                    QueryParseResult.QuerySort sortBy,
                                    QueryParseResult.QueryAggregate aggregate,
                                    Integer limit,
                                    List<String> selectColumns,
                                    String language) {
        // conditions may be null; the count is only logged, and matchesConditions treats null as
        // "match every row".
        int conditionCount = conditions == null ? 0 : conditions.size();
        logger.info("Executing query with {} conditions, sort={}, aggregate={}, limit={}",
                conditionCount,
                sortBy != null ? sortBy.getColumn() + " " + sortBy.getOrder() : "none",
                aggregate != null ? aggregate.getFunction() : "none",
                limit);

        // Timing covers the failure path too, because executionTime is set after the catch block.
        long startTime = System.currentTimeMillis();
        QueryResult result = new QueryResult();

        List<String> columns = new ArrayList<>();
        List<List<String>> filteredData = new ArrayList<>();
        int totalRows = 0;
        // Each matched row keeps its sheet row number next to its text, so sorting by position and
        // picking the "last" row still refer to the sheet after the list is reordered.
        List<RowRecord> matchedRows = new ArrayList<>();
        // First non-empty data row, taken before the conditions are applied; pickAggregateRow uses
        // it for "first row" aggregates.
        RowRecord firstSheetRow = null;

        // try-with-resources closes both the stream and the workbook. WorkbookFactory accepts both
        // .xls and .xlsx streams. Any exception jumps to the catch, which keeps the columns and
        // the row count built so far.
        try (InputStream is = file.getInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {

            // Only the first sheet is ever read.
            Sheet sheet = workbook.getSheetAt(0);
            // The widest row sets the column count, so every row is read to the same width and
            // missing cells become "".
            int columnCount = determineColumnCount(sheet);
            Row firstRow = findFirstNonEmptyRow(sheet, columnCount);
            // The header may sit below the first non-empty row, for example under a title row.
            // With a title in row 0 and headers in row 1, data starts at row 2 and the title is
            // never treated as data. Without a header, data starts at the first non-empty row.
            Row headerRow = findHeaderRow(sheet, columnCount);
            boolean hasHeader = headerRow != null;
            int dataStartRow = firstRow == null ? 0 : firstRow.getRowNum();

            if (hasHeader) {
                for (int i = 0; i < columnCount; i++) {
                    String header = getCellValueAsString(headerRow.getCell(i));
                    // A blank header cell gets its letter name, such as "C", so every column can
                    // be named. When two headers share the same text, resolveColumnIndex always
                    // returns the first one.
                    columns.add(StringUtils.hasText(header) ? header : excelColumnName(i));
                }
                dataStartRow = headerRow.getRowNum() + 1;
            } else {
                columns.addAll(buildDefaultColumnNames(columnCount));
            }

            // Missing rows and rows blank across every column are skipped and left out of
            // totalRows.
            for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null || isEmptyRow(row, columns.size())) {
                    continue;
                }
                totalRows++;
                // Recorded before the conditions are tested, so it is the first data row of the
                // sheet even when that row is filtered out.
                if (firstSheetRow == null) {
                    firstSheetRow = new RowRecord(i, readRowData(row, columns.size()));
                }

                // Conditions are tested against the live POI row; a matching row is then formatted
                // into text once for sorting, output and aggregation.
                if (matchesConditions(row, conditions, columns)) {
                    matchedRows.add(new RowRecord(i, readRowData(row, columns.size())));
                }
            }

            // Sorting happens before the limit, so the limit keeps the top N of the sorted order.
            // sortRows reorders matchedRows in place, so the aggregation also sees the sorted
            // list.
            sortRows(matchedRows, sortBy, columns);
            List<RowRecord> limitedRows = applyLimit(matchedRows, limit);
            // Requested names are matched fuzzily, and unknown names are dropped. If none match,
            // every column is returned in sheet order.
            List<Integer> outputIndexes = resolveOutputIndexes(selectColumns, columns);
            List<String> outputColumns = new ArrayList<>();
            for (Integer index : outputIndexes) {
                outputColumns.add(columns.get(index));
            }

            for (RowRecord row : limitedRows) {
                List<String> rowData = new ArrayList<>();
                for (Integer index : outputIndexes) {
                    rowData.add(index < row.values.size() ? row.values.get(index) : "");
                }
                filteredData.add(rowData);
            }

            // An aggregate replaces the table with a single two-column row, and filteredRows
            // becomes 1 while totalRows still counts the sheet rows. Both the full matched list
            // and the limited list are passed so the aggregation can pick its scope from the
            // limit.
            if (hasAggregate(aggregate)) {
                AggregateOutput aggregateOutput = calculateAggregate(aggregate, matchedRows, limitedRows,
                        columns, firstSheetRow, limit, language);
                // These two column labels are fixed and do not follow the language argument.
                result.setColumns(Arrays.asList("项目", "结果"));
                result.setData(Arrays.asList(Arrays.asList(aggregateOutput.label, aggregateOutput.value)));
                result.setSummary(aggregateOutput.summary);
                result.setFilteredRows(1);
            } else {
                result.setColumns(outputColumns);
                result.setData(filteredData);
                result.setFilteredRows(filteredData.size());
            }

        } catch (Exception e) {
            // On failure the result has whatever columns were built, no data and zero filtered
            // rows; totalRows still reports the rows counted before the error.
            logger.error("Error executing query", e);
            result.setColumns(columns);
            result.setData(new ArrayList<>());
            result.setFilteredRows(0);
        }

        result.setTotalRows(totalRows);
        result.setExecutionTime(System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * 补全 AI 可能遗漏的结构化字段，并把 Excel 列名归一到真实表头。
     */
    private QueryParseResult enhanceParsedQuery(String query, List<String> columnNames, QueryParseResult result) {
        // objectMapper can yield null for a literal JSON null, so a fresh empty result stands in
        // for it before any field is read.
        if (result == null) {
            result = createEmptyParseResult(query, null);
        }
        if (result.getConditions() == null) {
            result.setConditions(new ArrayList<>());
        }
        if (!StringUtils.hasText(result.getUnderstoodQuery())) {
            result.setUnderstoodQuery(query);
        }

        // Names are normalized first, so the checks below see real headers. An AI sort on an
        // unknown column has already been dropped here, which lets detectSort fill the gap.
        normalizeParsedColumns(result, columnNames);
        List<String> notes = new ArrayList<>();

        // AI output always wins: each rule below only fills a field the AI left empty, and each
        // field it fills adds a note for the explanation.
        QueryParseResult.QueryAggregate detectedAggregate = detectAggregate(query, columnNames);
        if (!hasAggregate(result.getAggregate()) && detectedAggregate != null) {
            result.setAggregate(detectedAggregate);
            notes.add("聚合：" + aggregateName(detectedAggregate.getFunction()) + aggregateTarget(detectedAggregate));
        }

        // Receives the normalized conditions so it can drop columns that appear only as filters.
        List<String> requestedColumns = detectRequestedColumns(query, columnNames, result.getConditions());
        if ((result.getSelectColumns() == null || result.getSelectColumns().isEmpty()) && !requestedColumns.isEmpty()) {
            result.setSelectColumns(requestedColumns);
            notes.add("返回列：" + String.join("、", requestedColumns));
        }

        Integer detectedLimit = detectLimit(query);
        if (result.getLimit() == null && detectedLimit != null) {
            result.setLimit(detectedLimit);
            notes.add("限制条数：" + detectedLimit);
        }

        // If a single-row aggregate meets a query asking for several leading or trailing rows, the
        // row position is cleared so the aggregate runs over the limited rows. Example: AI returns
        // rowPosition "first", the query says "前3行数据的和" and the limit is 3; the result sums the
        // first three rows.
        if (hasAggregate(result.getAggregate())
                && result.getLimit() != null
                && result.getLimit() > 1
                && StringUtils.hasText(result.getAggregate().getRowPosition())
                && containsAny(query, "前", "头", "最前", "后", "末尾", "最后")
                && containsAny(query, "行", "条", "记录", "数据")) {
            result.getAggregate().setRowPosition(null);
            notes.add("聚合范围：" + result.getLimit() + "行数据");
        }

        // detectSort runs only when no valid sort survived normalization.
        QueryParseResult.QuerySort detectedSort = detectSort(query, columnNames);
        if (!hasSort(result.getSortBy()) && detectedSort != null) {
            result.setSortBy(detectedSort);
            notes.add("排序：" + detectedSort.getColumn() + " " + detectedSort.getOrder());
        }

        // This mainly covers words detectSort ignores, such as "首个" or "最前", and a null column
        // list, where detectSort returns null. The order is desc whenever a last or newest word
        // appears, even if a first word also appears.
        boolean asksLast = containsAny(query, "最后", "末尾", "最后一个", "最后一条", "最后一名", "最新");
        boolean asksFirst = containsAny(query, "第一个", "第一条", "第一名", "首个", "最早", "最前");
        if ((asksLast || asksFirst) && !hasSort(result.getSortBy())) {
            QueryParseResult.QuerySort sort = new QueryParseResult.QuerySort();
            sort.setColumn(pickOrderingColumn(query, columnNames));
            sort.setOrder(asksLast || query.contains("最新") ? "desc" : "asc");
            result.setSortBy(sort);
            notes.add("位置排序：" + sort.getColumn() + " " + sort.getOrder());
        }

        // A position word such as "最早" that detectLimit does not see still narrows the result to
        // one row.
        if ((asksLast || asksFirst) && result.getLimit() == null) {
            result.setLimit(1);
            notes.add("限制条数：1");
        }

        // A row-position aggregate with no limit gets limit 1, so the plan describes a single row.
        if (hasAggregate(result.getAggregate())
                && StringUtils.hasText(result.getAggregate().getRowPosition())
                && result.getLimit() == null) {
            result.setLimit(1);
            notes.add("聚合范围：指定位置行");
        }

        // Any note raises confidence to at least 88 and is appended to the explanation. Without
        // notes, confidence 0 (the AI failed) becomes 50, and any other value is kept.
        if (!notes.isEmpty()) {
            result.setConfidence(Math.max(result.getConfidence(), 88));
            String explanation = StringUtils.hasText(result.getExplanation())
                    ? result.getExplanation() + " "
                    : "";
            result.setExplanation(explanation + "系统补充解析：" + String.join("；", notes) + "。");
        } else if (result.getConfidence() == 0) {
            result.setConfidence(50);
        }

        return result;
    }

    /**
     * 标准化 AI 和规则直接产生的列名，避免“编号/工号/员工编号”等 Excel 表头错位。
     */
    private void normalizeParsedColumns(QueryParseResult result, List<String> columnNames) {
        // Null conditions are removed. A condition whose column cannot be resolved is kept
        // unchanged; at execution matchesConditions then rejects every row because the column is
        // still unknown.
        List<QueryCondition> normalizedConditions = new ArrayList<>();
        for (QueryCondition condition : result.getConditions()) {
            if (condition == null) {
                continue;
            }
            String resolved = resolveColumnName(columnNames, condition.getColumn());
            if (resolved != null) {
                condition.setColumn(resolved);
            }
            normalizedConditions.add(condition);
        }
        result.setConditions(normalizedConditions);

        // An unresolved sort column drops the whole sort, except for the row-order pseudo column,
        // which never matches a header on purpose.
        if (hasSort(result.getSortBy())) {
            String resolved = resolveColumnName(columnNames, result.getSortBy().getColumn());
            if (resolved != null) {
                result.getSortBy().setColumn(resolved);
            } else if (!ROW_INDEX_COLUMN.equals(result.getSortBy().getColumn())) {
                result.setSortBy(null);
            }
        }

        // Unresolved names are dropped, and names that resolve to the same header are kept once,
        // in their first position.
        if (result.getSelectColumns() != null && !result.getSelectColumns().isEmpty()) {
            List<String> resolvedColumns = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String column : result.getSelectColumns()) {
                String resolved = resolveColumnName(columnNames, column);
                if (resolved != null && seen.add(resolved)) {
                    resolvedColumns.add(resolved);
                }
            }
            result.setSelectColumns(resolvedColumns);
        }

        // An unresolved aggregate column is left as is; resolveAggregateColumnIndex later falls
        // back to the first numeric column.
        if (hasAggregate(result.getAggregate()) && StringUtils.hasText(result.getAggregate().getColumn())) {
            String resolved = resolveColumnName(columnNames, result.getAggregate().getColumn());
            if (resolved != null) {
                result.getAggregate().setColumn(resolved);
            }
        }
    }

    /**
     * Function keywords are checked in fixed priority (sum, avg, max, min, count), and the first
     * group that matches wins; "最高销售额" gives max. A row-position phrase such as "第一行的和" has no
     * function keyword, so it becomes sum over the first row. Row aggregates set no column.
     */
    private QueryParseResult.QueryAggregate detectAggregate(String query, List<String> columnNames) {
        if (!StringUtils.hasText(query)) {
            return null;
        }

        String function = null;
        if (containsAny(query, "求和", "总和", "合计", "加总", "sum")) {
            function = "sum";
        } else if (containsAny(query, "平均", "均值", "average", "avg")) {
            function = "avg";
        } else if (containsAny(query, "最大", "最高", "max")) {
            function = "max";
        } else if (containsAny(query, "最小", "最低", "min")) {
            function = "min";
        } else if (containsAny(query, "统计", "数量", "人数", "多少", "count")) {
            function = "count";
        }

        // "和" on its own is enough here, so any row-position query containing that character
        // becomes a row aggregate.
        boolean rowAggregate = containsAny(query, "第一行", "首行", "第一条", "最后一行", "末行", "最后一条")
                && containsAny(query, "和", "求和", "总和", "合计", "平均", "最大", "最小");

        if (function == null && rowAggregate) {
            function = "sum";
        }
        if (function == null) {
            return null;
        }

        QueryParseResult.QueryAggregate aggregate = new QueryParseResult.QueryAggregate();
        aggregate.setFunction(function);
        if (rowAggregate) {
            aggregate.setRowPosition(containsAny(query, "最后一行", "末行", "最后一条") ? "last" : "first");
        } else {
            aggregate.setColumn(detectAggregateColumn(query, columnNames));
        }
        return aggregate;
    }

    /**
     * Returns the first header, in sheet order, whose normalized name appears in the normalized
     * query. Failing that, a money word in the query picks a header through findColumnByHints.
     */
    private String detectAggregateColumn(String query, List<String> columnNames) {
        if (columnNames == null) {
            return null;
        }
        for (String column : columnNames) {
            if (StringUtils.hasText(column) && normalize(query).contains(normalize(column))) {
                return column;
            }
        }
        if (containsAny(query, "销售", "金额", "收入", "业绩", "价格", "费用", "成本")) {
            return findColumnByHints(columnNames, "销售额", "销售", "金额", "收入", "业绩", "价格", "费用", "成本");
        }
        return null;
    }

    /**
     * Each hint group adds a header only when the query mentions one of its words; the group order
     * sets the output order. Example: "张三的手机号" with headers 姓名 and 手机号码 returns ["手机号码"].
     */
    private List<String> detectRequestedColumns(String query, List<String> columnNames, List<QueryCondition> conditions) {
        List<String> columns = new ArrayList<>();
        if (!StringUtils.hasText(query) || columnNames == null) {
            return columns;
        }

        addIfFound(columns, columnNames, query, "身份证", "身份证号", "证件号", "证件号码", "idcard");
        addIfFound(columns, columnNames, query, "手机号", "手机", "电话", "联系方式", "联系电话");
        addIfFound(columns, columnNames, query, "邮箱", "邮件", "email");
        addIfFound(columns, columnNames, query, "地址", "住址");
        addIfFound(columns, columnNames, query, "工号", "员工编号", "编号");

        // This fallback applies only when no field word matched and the query says "只看" or "返回":
        // every header named in the query is returned.
        if (columns.isEmpty() && containsAny(query, "只看", "返回")) {
            for (String column : columnNames) {
                if (StringUtils.hasText(column) && normalize(query).contains(normalize(column))) {
                    columns.add(column);
                }
            }
        }

        // Without a possessive or field word, columns used only as filters are removed. Example:
        // "手机号为空" with a condition on 手机号 removes that column, so every column is returned
        // instead.
        if (!containsAny(query, "的", "号码", "编号", "电话", "邮箱", "身份证", "只看", "返回")) {
            columns.removeIf(column -> isConditionColumn(column, conditions));
        }
        return dedupe(columns);
    }

    /**
     * The hints do two jobs: they trigger the lookup when found in the query, and they are the
     * search terms for the header.
     */
    private void addIfFound(List<String> output, List<String> columnNames, String query, String... hints) {
        if (!containsAny(query, hints)) {
            return;
        }
        String column = findColumnByHints(columnNames, hints);
        if (column != null) {
            output.add(column);
        }
    }

    /**
     * Exact comparison, which works because normalizeParsedColumns has already rewritten condition
     * columns to real headers where it could.
     */
    private boolean isConditionColumn(String column, List<QueryCondition> conditions) {
        if (conditions == null) {
            return false;
        }
        for (QueryCondition condition : conditions) {
            if (condition != null && column.equals(condition.getColumn())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descending words are checked before ascending ones, so a query containing both "最高" and "最低"
     * sorts desc. A superlative alone counts as sort intent even without "排序". The column is the
     * first header named in the query, then a sales header, then a date header, then
     * pickOrderingColumn. A bare sort word defaults to asc.
     */
    private QueryParseResult.QuerySort detectSort(String query, List<String> columnNames) {
        if (!StringUtils.hasText(query) || columnNames == null) {
            return null;
        }

        String order = null;
        if (containsAny(query, "降序", "倒序", "从大到小", "由高到低", "最高", "最大", "最多", "最新", "最后")) {
            order = "desc";
        } else if (containsAny(query, "升序", "正序", "从小到大", "由低到高", "最低", "最小", "最少", "最早", "第一")) {
            order = "asc";
        }

        if (order == null && !query.contains("排序") && !query.contains("排行")
                && !query.toLowerCase(Locale.ROOT).contains("sort")) {
            return null;
        }

        String column = null;
        for (String candidate : columnNames) {
            if (StringUtils.hasText(candidate) && normalize(query).contains(normalize(candidate))) {
                column = candidate;
                break;
            }
        }
        if (column == null && containsAny(query, "销售", "金额", "收入", "业绩")) {
            column = findColumnByHints(columnNames, "销售额", "销售", "金额", "收入", "业绩");
        }
        if (column == null && containsAny(query, "日期", "时间", "最新", "最早")) {
            column = findColumnByHints(columnNames, "日期", "时间", "date", "time");
        }
        if (column == null) {
            column = pickOrderingColumn(query, columnNames);
        }

        QueryParseResult.QuerySort sort = new QueryParseResult.QuerySort();
        sort.setColumn(column);
        sort.setOrder(order == null ? "asc" : order);
        return sort;
    }

    /**
     * Time words prefer a date or time header. Otherwise a sequence-like header is used, and
     * failing that the sheet row order. Matching is by substring after lower-casing, so a header
     * that contains "id" or "no" inside a longer name also qualifies.
     */
    private String pickOrderingColumn(String query, List<String> columnNames) {
        if (containsAny(query, "最新", "最早", "日期", "时间")) {
            String dateColumn = findColumnByHints(columnNames, "日期", "时间", "date", "time");
            if (dateColumn != null) {
                return dateColumn;
            }
        }
        String sequenceColumn = findColumnByHints(columnNames, "序号", "编号", "id", "ID", "No", "no", "工号");
        return sequenceColumn != null ? sequenceColumn : ROW_INDEX_COLUMN;
    }

    /**
     * The patterns are tried in order: leading, trailing, then top/limit. The first pattern that
     * matches decides, even when its number is rejected; "前0条" returns null without trying the
     * others. Single-item words give 1.
     */
    private Integer detectLimit(String query) {
        if (!StringUtils.hasText(query)) {
            return null;
        }
        Matcher matcher = LEADING_LIMIT_PATTERN.matcher(query);
        if (matcher.find()) {
            return parsePositiveInt(matcher.group(1));
        }
        matcher = TRAILING_LIMIT_PATTERN.matcher(query);
        if (matcher.find()) {
            return parsePositiveInt(matcher.group(1));
        }
        matcher = TOP_LIMIT_PATTERN.matcher(query);
        if (matcher.find()) {
            return parsePositiveInt(matcher.group(1));
        }
        if (containsAny(query, "最后一个", "最后一条", "最后一名", "第一个", "第一条", "第一名", "首个")) {
            return 1;
        }
        return null;
    }

    /**
     * All conditions must hold (AND). Conditions with a blank column are ignored, and a column
     * that matches no header rejects the row.
     */
    private boolean matchesConditions(Row row, List<QueryCondition> conditions, List<String> columns) {
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        for (QueryCondition condition : conditions) {
            if (condition == null || !StringUtils.hasText(condition.getColumn())) {
                continue;
            }
            int colIndex = resolveColumnIndex(columns, condition.getColumn());
            if (colIndex < 0) {
                return false;
            }
            String cellValue = getCellValueAsString(row.getCell(colIndex));
            if (!evaluateCondition(cellValue, condition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The emptiness operators are checked first because they are the only ones that accept a blank
     * cell. A blank cell fails every other operator, including "!=".
     */
    private boolean evaluateCondition(String cellValue, QueryCondition condition) {
        String operator = normalizeOperator(condition.getOperator());
        Object value = condition.getValue();
        String strValue = value != null ? value.toString().trim() : "";
        String actual = cellValue == null ? "" : cellValue.trim();

        if ("is_empty".equals(operator)) {
            return !StringUtils.hasText(actual);
        }
        if ("is_not_empty".equals(operator)) {
            return StringUtils.hasText(actual);
        }
        if (!StringUtils.hasText(actual)) {
            return false;
        }

        switch (operator) {
            case ">":
                return compareValues(actual, strValue) > 0;
            case "<":
                return compareValues(actual, strValue) < 0;
            case ">=":
                return compareValues(actual, strValue) >= 0;
            case "<=":
                return compareValues(actual, strValue) <= 0;
            case "!=":
            case "<>":
                return compareEquality(actual, strValue) != 0;
            case "contains":
            case "like":
                // Both sides are normalized, so "A-01" contains "a0".
                return normalize(actual).contains(normalize(strValue));
            case "in":
                // Items may be separated by ASCII or full-width commas and semicolons; each item
                // is tested with equality, so "10" also matches "10.0".
                return Arrays.stream(strValue.split("[,，;；]"))
                        .map(String::trim)
                        .anyMatch(item -> compareEquality(actual, item) == 0);
            case "between":
                return evaluateBetween(actual, value);
            case "=":
            case "==":
            // Unknown operators fall through to equality.
            default:
                return compareEquality(actual, strValue) == 0;
        }
    }

    /**
     * Bounds come from a list value such as a JSON array, or from splitting the text on commas,
     * "~", "至" or "到". Both ends are inclusive, and bounds beyond the second are ignored. Example:
     * "10~20" with actual "15" gives true; a single bound gives false.
     */
    private boolean evaluateBetween(String actual, Object value) {
        List<String> bounds = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                bounds.add(item == null ? "" : item.toString());
            }
        } else if (value != null) {
            bounds.addAll(Arrays.asList(value.toString().split("[,，~～至到]")));
        }
        if (bounds.size() < 2) {
            return false;
        }
        return compareValues(actual, bounds.get(0).trim()) >= 0
                && compareValues(actual, bounds.get(1).trim()) <= 0;
    }

    /**
     * Blank means equality. The operator is lower-cased, so "LIKE" and "IN" work, and Chinese
     * operator words map to symbols. Anything else passes through unchanged and evaluateCondition
     * treats it as equality.
     */
    private String normalizeOperator(String operator) {
        if (!StringUtils.hasText(operator)) {
            return "=";
        }
        String op = operator.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "等于":
            case "是":
                return "=";
            case "不等于":
            case "不是":
                return "!=";
            case "大于":
                return ">";
            case "小于":
                return "<";
            case "大于等于":
            case "不小于":
                return ">=";
            case "小于等于":
            case "不大于":
                return "<=";
            case "包含":
            case "含有":
            case "模糊":
                return "contains";
            case "为空":
                return "is_empty";
            case "不为空":
            case "有值":
                return "is_not_empty";
            default:
                return op;
        }
    }

    /**
     * The row-order pseudo column sorts by sheet position; any other column compares stored text
     * with compareValues. A column that matches no header leaves the order unchanged. List.sort is
     * stable, so ties keep their sheet order in both directions.
     */
    private void sortRows(List<RowRecord> rows, QueryParseResult.QuerySort sortBy, List<String> columns) {
        if (rows == null || rows.size() <= 1 || !hasSort(sortBy)) {
            return;
        }

        Comparator<RowRecord> comparator;
        if (ROW_INDEX_COLUMN.equals(sortBy.getColumn())) {
            comparator = Comparator.comparingInt(row -> row.sheetRowIndex);
        } else {
            int sortIndex = resolveColumnIndex(columns, sortBy.getColumn());
            if (sortIndex < 0) {
                return;
            }
            comparator = (left, right) -> {
                String leftValue = sortIndex < left.values.size() ? left.values.get(sortIndex) : "";
                String rightValue = sortIndex < right.values.size() ? right.values.get(sortIndex) : "";
                return compareValues(leftValue, rightValue);
            };
        }

        // Only "desc" reverses; a blank or any other order sorts ascending.
        if ("desc".equalsIgnoreCase(sortBy.getOrder())) {
            comparator = comparator.reversed();
        }
        rows.sort(comparator);
    }

    /**
     * A null, zero or negative limit keeps every row and returns the same list. A cut returns a
     * copy: 10 rows with limit 3 gives the first 3 of the sorted order.
     */
    private List<RowRecord> applyLimit(List<RowRecord> rows, Integer limit) {
        if (rows == null) {
            return new ArrayList<>();
        }
        if (limit == null || limit <= 0 || rows.size() <= limit) {
            return rows;
        }
        return new ArrayList<>(rows.subList(0, limit));
    }

    private boolean hasAggregate(QueryParseResult.QueryAggregate aggregate) {
        return aggregate != null && StringUtils.hasText(aggregate.getFunction());
    }

    /**
     * English labels apply only for "en", and the function name from aggregateName is always
     * Chinese. A row-position aggregate reads one row picked from matchedRows and firstSheetRow,
     * so the limit does not affect it.
     */
    private AggregateOutput calculateAggregate(QueryParseResult.QueryAggregate aggregate,
                                               List<RowRecord> matchedRows,
                                               List<RowRecord> limitedRows,
                                               List<String> columns,
                                               RowRecord firstSheetRow,
                                               Integer limit,
                                               String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        // Scope is every matched row when there is no limit, otherwise the sorted and cut rows.
        List<RowRecord> sourceRows = limit == null ? matchedRows : limitedRows;
        if (sourceRows == null) {
            sourceRows = new ArrayList<>();
        }

        String function = aggregate.getFunction().toLowerCase(Locale.ROOT);
        List<Double> values = new ArrayList<>();
        String targetLabel;

        if (StringUtils.hasText(aggregate.getRowPosition())) {
            RowRecord row = pickAggregateRow(aggregate.getRowPosition(), matchedRows, firstSheetRow);
            if (row != null) {
                for (String value : row.values) {
                    Double number = parseNumber(value);
                    if (number != null) {
                        values.add(number);
                    }
                }
            }
            targetLabel = isEnglish
                    ? aggregate.getRowPosition() + " row"
                    : ("first".equals(aggregate.getRowPosition()) ? "第一行数据" : "最后一行数据");
        } else {
            // Count without a column is the number of rows in scope, returned early. Example: 12
            // matched rows with limit 5 gives 5.
            if ("count".equals(function) && !StringUtils.hasText(aggregate.getColumn())) {
                double count = sourceRows.size();
                String label = isEnglish ? "Count" : "统计数量";
                String value = formatNumber(count);
                return new AggregateOutput(label, value, label + "：" + value);
            }

            // A named column that cannot be found falls back to the first numeric column; with no
            // column at all, every numeric cell in every row is used.
            boolean hasRequestedColumn = StringUtils.hasText(aggregate.getColumn());
            int columnIndex = hasRequestedColumn
                    ? resolveAggregateColumnIndex(aggregate, columns, sourceRows)
                    : -1;
            targetLabel = columnIndex >= 0 ? columns.get(columnIndex)
                    : buildAggregateDataLabel(sourceRows, limit, isEnglish);

            for (RowRecord row : sourceRows) {
                if (columnIndex >= 0) {
                    Double number = parseNumber(columnIndex < row.values.size() ? row.values.get(columnIndex) : "");
                    if (number != null) {
                        values.add(number);
                    }
                } else {
                    for (String value : row.values) {
                        Double number = parseNumber(value);
                        if (number != null) {
                            values.add(number);
                        }
                    }
                }
            }
        }

        double resultValue = calculateAggregateValue(function, values);
        String functionName = aggregateName(function);
        String label = targetLabel + " " + functionName;
        // Count with a column counts numeric cells, not rows: "3", "", "abc", "4" gives 2.
        String value = "count".equals(function) ? String.valueOf(values.size()) : formatNumber(resultValue);
        String summary = label + "：" + value;
        return new AggregateOutput(label, value, summary);
    }

    /**
     * Uses the actual row count rather than the limit, so limit 10 over 4 matched rows gives
     * "前4行数值数据".
     */
    private String buildAggregateDataLabel(List<RowRecord> sourceRows, Integer limit, boolean isEnglish) {
        if (limit != null && limit > 0) {
            int rowCount = sourceRows == null ? 0 : sourceRows.size();
            return isEnglish
                    ? "first " + rowCount + " rows numeric data"
                    : "前" + rowCount + "行数值数据";
        }
        return isEnglish ? "numeric data" : "数值数据";
    }

    /**
     * "first" prefers the sheet's first data row when it looks numeric; otherwise it takes the
     * head of matchedRows, which follows the sort. "last" takes the highest sheet row among the
     * matches, whatever the sort. Any other position acts like "first".
     */
    private RowRecord pickAggregateRow(String rowPosition, List<RowRecord> rows, RowRecord firstSheetRow) {
        if ("first".equalsIgnoreCase(rowPosition)
                && firstSheetRow != null
                && looksLikeDataRow(firstSheetRow.values)) {
            return firstSheetRow;
        }
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return "last".equalsIgnoreCase(rowPosition)
                ? rows.stream().max(Comparator.comparingInt(row -> row.sheetRowIndex)).orElse(null)
                : rows.get(0);
    }

    /**
     * A row counts as data when it has at least one numeric cell and no more text cells than
     * numeric ones: ["张三", "80", "90"] gives 2 against 1, so true.
     */
    private boolean looksLikeDataRow(List<String> values) {
        if (values == null || values.isEmpty()) {
            return false;
        }
        int numericCount = 0;
        int textCount = 0;
        for (String value : values) {
            if (!StringUtils.hasText(value)) {
                continue;
            }
            if (parseNumber(value) != null) {
                numericCount++;
            } else {
                textCount++;
            }
        }
        return numericCount > 0 && numericCount >= textCount;
    }

    /**
     * Without a usable requested column, it takes the leftmost column that has a numeric value in
     * at least one row in scope. Example: headers 姓名, 年龄, 工资 and an unknown request choose 年龄.
     */
    private int resolveAggregateColumnIndex(QueryParseResult.QueryAggregate aggregate,
                                            List<String> columns,
                                            List<RowRecord> rows) {
        int requestedIndex = resolveColumnIndex(columns, aggregate.getColumn());
        if (requestedIndex >= 0) {
            return requestedIndex;
        }
        if (rows == null || rows.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < columns.size(); i++) {
            int numericCount = 0;
            for (RowRecord row : rows) {
                if (i < row.values.size() && parseNumber(row.values.get(i)) != null) {
                    numericCount++;
                }
            }
            if (numericCount > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Count is the number of values; the other functions return 0 on an empty list, and an unknown
     * function sums.
     */
    private double calculateAggregateValue(String function, List<Double> values) {
        if ("count".equals(function)) {
            return values.size();
        }
        if (values == null || values.isEmpty()) {
            return 0;
        }
        switch (function) {
            case "avg":
                return values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            case "max":
                return values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
            case "min":
                return values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
            case "sum":
            default:
                return values.stream().mapToDouble(Double::doubleValue).sum();
        }
    }

    /**
     * Unknown functions get the sum label, matching the sum default in calculateAggregateValue.
     */
    private String aggregateName(String function) {
        if ("avg".equals(function)) {
            return "平均值";
        }
        if ("max".equals(function)) {
            return "最大值";
        }
        if ("min".equals(function)) {
            return "最小值";
        }
        if ("count".equals(function)) {
            return "数量";
        }
        return "求和";
    }

    /**
     * Builds the bracketed suffix used in the explanation note, such as "（销售额）"; with neither a
     * position nor a column it is empty.
     */
    private String aggregateTarget(QueryParseResult.QueryAggregate aggregate) {
        if (StringUtils.hasText(aggregate.getRowPosition())) {
            return "（" + ("last".equals(aggregate.getRowPosition()) ? "最后一行" : "第一行") + "）";
        }
        if (StringUtils.hasText(aggregate.getColumn())) {
            return "（" + aggregate.getColumn() + "）";
        }
        return "";
    }

    /**
     * Whole values print without decimals through a long cast. Others use four decimals with
     * trailing zeros removed: 2.5 becomes "2.5000" and then "2.5", and 1/3 gives "0.3333".
     */
    private String formatNumber(double value) {
        if (Math.rint(value) == value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.CHINA, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Indexes follow the order of selectColumns, with duplicates and unknown names dropped; no
     * match at all falls back to every column.
     */
    private List<Integer> resolveOutputIndexes(List<String> selectColumns, List<String> columns) {
        List<Integer> indexes = new ArrayList<>();
        if (selectColumns != null) {
            for (String column : selectColumns) {
                int index = resolveColumnIndex(columns, column);
                if (index >= 0 && !indexes.contains(index)) {
                    indexes.add(index);
                }
            }
        }
        if (indexes.isEmpty()) {
            for (int i = 0; i < columns.size(); i++) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * Three passes, and each returns the leftmost match: exact text, then equal normalized text,
     * then containment either way. Example: request "员工编号" with headers ["编号", "姓名"] fails the
     * first two passes and returns 0 in the third. A request that normalizes to nothing, such as
     * "()", gives -1.
     */
    private int resolveColumnIndex(List<String> columns, String requestedColumn) {
        if (!StringUtils.hasText(requestedColumn) || columns == null) {
            return -1;
        }

        String normalizedRequested = normalize(requestedColumn);
        if (!StringUtils.hasText(normalizedRequested)) {
            return -1;
        }
        for (int i = 0; i < columns.size(); i++) {
            if (requestedColumn.equals(columns.get(i))) {
                return i;
            }
        }

        for (int i = 0; i < columns.size(); i++) {
            if (normalizedRequested.equals(normalize(columns.get(i)))) {
                return i;
            }
        }

        for (int i = 0; i < columns.size(); i++) {
            String normalizedColumn = normalize(columns.get(i));
            if (StringUtils.hasText(normalizedColumn)
                    && (normalizedColumn.contains(normalizedRequested)
                    || normalizedRequested.contains(normalizedColumn))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a requested name to the header text it resolves to, or null.
     */
    private String resolveColumnName(List<String> columns, String requestedColumn) {
        int index = resolveColumnIndex(columns, requestedColumn);
        return index >= 0 ? columns.get(index) : null;
    }

    /**
     * Columns are the outer loop, so the leftmost header matching any hint wins, whatever the hint
     * order. Example: headers ["销售员", "销售额"] with hints starting "销售额" return "销售员", because the
     * hint "销售" matches it first.
     */
    private String findColumnByHints(List<String> columns, String... hints) {
        if (columns == null) {
            return null;
        }
        for (String column : columns) {
            String normalizedColumn = normalize(column);
            for (String hint : hints) {
                if (normalizedColumn.contains(normalize(hint))) {
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Always yields exactly columnCount strings, with "" for missing cells.
     */
    private List<String> readRowData(Row row, int columnCount) {
        List<String> rowData = new ArrayList<>();
        for (int j = 0; j < columnCount; j++) {
            rowData.add(getCellValueAsString(row.getCell(j)));
        }
        return rowData;
    }

    /**
     * A row is empty when every cell in range formats to blank text; cells beyond columnCount are
     * not checked.
     */
    private boolean isEmptyRow(Row row, int columnCount) {
        for (int i = 0; i < columnCount; i++) {
            if (StringUtils.hasText(getCellValueAsString(row.getCell(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * getLastCellNum is one past the last cell index and -1 for a row with no cells, so the
     * largest value is the width; a row with cells up to column E gives 5.
     */
    private int determineColumnCount(Sheet sheet) {
        int columnCount = 0;
        if (sheet == null) {
            return columnCount;
        }
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null && row.getLastCellNum() > 0) {
                columnCount = Math.max(columnCount, row.getLastCellNum());
            }
        }
        return columnCount;
    }

    /**
     * Used only to set the data start when no header is found.
     */
    private Row findFirstNonEmptyRow(Sheet sheet, int columnCount) {
        if (sheet == null || columnCount <= 0) {
            return null;
        }
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null && !isEmptyRow(row, columnCount)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Scans at most 21 rows from the first row. A candidate must look like a header and, on
     * multi-column sheets, have two or more filled cells. The score is twice the filled cells,
     * plus 3 when data follows; a four-cell header followed by data scores 11. A strict comparison
     * keeps the earliest row on ties.
     */
    private Row findHeaderRow(Sheet sheet, int columnCount) {
        if (sheet == null || columnCount <= 0) {
            return null;
        }

        Row bestRow = null;
        int bestScore = -1;
        int lastCandidateRow = Math.min(sheet.getLastRowNum(), sheet.getFirstRowNum() + 20);

        for (int i = sheet.getFirstRowNum(); i <= lastCandidateRow; i++) {
            Row row = sheet.getRow(i);
            if (row == null || isEmptyRow(row, columnCount) || !looksLikeHeaderRow(row, columnCount)) {
                continue;
            }

            int nonEmpty = countNonEmptyCells(row, columnCount);
            if (columnCount > 1 && nonEmpty < 2) {
                continue;
            }

            int score = nonEmpty * 2 + (hasFollowingDataRow(sheet, i, columnCount) ? 3 : 0);
            if (score > bestScore) {
                bestScore = score;
                bestRow = row;
            }
        }
        return bestRow;
    }

    /**
     * Only the first non-empty row within the next eight decides, and on multi-column sheets it
     * must have two or more filled cells.
     */
    private boolean hasFollowingDataRow(Sheet sheet, int headerRowNum, int columnCount) {
        int last = Math.min(sheet.getLastRowNum(), headerRowNum + 8);
        for (int i = headerRowNum + 1; i <= last; i++) {
            Row row = sheet.getRow(i);
            if (row != null && !isEmptyRow(row, columnCount)) {
                return columnCount <= 1 || countNonEmptyCells(row, columnCount) >= 2;
            }
        }
        return false;
    }

    private int countNonEmptyCells(Row row, int columnCount) {
        int count = 0;
        for (int i = 0; i < columnCount; i++) {
            if (StringUtils.hasText(getCellValueAsString(row.getCell(i)))) {
                count++;
            }
        }
        return count;
    }

    /**
     * A header needs at least one text cell and no more numeric cells than text cells: ["姓名",
     * "年龄", "2024"] gives 2 against 1, so true.
     */
    private boolean looksLikeHeaderRow(Row row, int columnCount) {
        int textCount = 0;
        int numericCount = 0;
        for (int i = 0; i < columnCount; i++) {
            String value = getCellValueAsString(row.getCell(i));
            if (!StringUtils.hasText(value)) {
                continue;
            }
            if (parseNumber(value) != null) {
                numericCount++;
            } else {
                textCount++;
            }
        }
        return textCount > 0 && textCount >= numericCount;
    }

    private List<String> buildDefaultColumnNames(int columnCount) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            names.add(excelColumnName(i));
        }
        return names;
    }

    /**
     * Bijective base 26: 0 gives "A", 25 gives "Z" and 26 gives "AA". For 27, index 28 gives
     * remainder 1, "B", then index 1 gives "A", which yields "AB".
     */
    private String excelColumnName(int zeroBasedIndex) {
        StringBuilder name = new StringBuilder();
        int index = zeroBasedIndex + 1;
        while (index > 0) {
            int remainder = (index - 1) % 26;
            name.insert(0, (char) ('A' + remainder));
            index = (index - 1) / 26;
        }
        return name.toString();
    }

    /**
     * Formula cells are evaluated with a new evaluator on each call, so the computed result is
     * shown. If evaluation throws, the cell is formatted without an evaluator. Every value is
     * trimmed, and a null cell gives "".
     */
    private String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.FORMULA) {
            try {
                return DATA_FORMATTER.get().formatCellValue(cell,
                        cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator()).trim();
            } catch (RuntimeException e) {
                return DATA_FORMATTER.get().formatCellValue(cell).trim();
            }
        }
        return DATA_FORMATTER.get().formatCellValue(cell).trim();
    }

    /**
     * Compares numerically only when both sides parse, then as dates when both are dates.
     * Otherwise it uses case-insensitive text order.
     */
    private int compareValues(String left, String right) {
        // Numbers win first, so "10" is greater than "9", while text order would put "10" first. A
        // number against plain text falls through to case-insensitive text order.
        Double leftNumber = parseNumber(left);
        Double rightNumber = parseNumber(right);
        if (leftNumber != null && rightNumber != null) {
            return Double.compare(leftNumber, rightNumber);
        }
        LocalDateTime leftDate = parseDate(left);
        LocalDateTime rightDate = parseDate(right);
        if (leftDate != null && rightDate != null) {
            return leftDate.compareTo(rightDate);
        }
        return String.CASE_INSENSITIVE_ORDER.compare(left == null ? "" : left, right == null ? "" : right);
    }

    /**
     * Numbers and dates compare as such. Equality then falls back to normalized text, so case,
     * spaces and punctuation are ignored: "A-01" equals "a01".
     */
    private int compareEquality(String left, String right) {
        // Uses the same number and date steps as compareValues, so "5" equals "5.00".
        Double leftNumber = parseNumber(left);
        Double rightNumber = parseNumber(right);
        if (leftNumber != null && rightNumber != null) {
            return Double.compare(leftNumber, rightNumber);
        }
        LocalDateTime leftDate = parseDate(left);
        LocalDateTime rightDate = parseDate(right);
        if (leftDate != null && rightDate != null) {
            return leftDate.compareTo(rightDate);
        }
        return normalize(left).compareTo(normalize(right));
    }

    /**
     * Null unless the text matches YEAR_FIRST_DATE_PATTERN or MONTH_FIRST_DATE_PATTERN and names a
     * real date. Two-digit years below 30 fall in the 2000s, the others in the 1900s, as in Excel.
     */
    private LocalDateTime parseDate(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        // Year-first is tried before month-first. Examples: "3/5/24" gives 2024-03-05, and
        // "2024年3月5日 13:07" gives 13:07 on that day.
        Matcher matcher = YEAR_FIRST_DATE_PATTERN.matcher(value.trim());
        boolean yearFirst = matcher.matches();
        // The matcher is reassigned only when the year-first form fails, so the group numbers
        // below depend on yearFirst.
        if (!yearFirst && !(matcher = MONTH_FIRST_DATE_PATTERN.matcher(value.trim())).matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(yearFirst ? 1 : 3));
        if (!yearFirst && matcher.group(3).length() == 2) {
            year += year < 30 ? 2000 : 1900;
        }
        // Impossible values such as "2024/2/30" or hour 25 throw DateTimeException and yield null.
        try {
            return LocalDateTime.of(year,
                    Integer.parseInt(matcher.group(yearFirst ? 2 : 1)),
                    Integer.parseInt(matcher.group(yearFirst ? 3 : 2)),
                    matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4)),
                    matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5)),
                    matcher.group(6) == null ? 0 : Integer.parseInt(matcher.group(6)));
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * Thousands commas, both ASCII and full-width, and the ￥, $ and % signs are removed anywhere
     * in the text. So "$1,200" gives 1200 and "12%" gives 12, not 0.12. Double.parseDouble also
     * accepts exponent forms such as "1e3".
     */
    private Double parseNumber(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String normalized = value.trim()
                .replace(",", "")
                .replace("，", "")
                .replace("￥", "")
                .replace("$", "")
                .replace("%", "");
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * On failure the raw reply becomes the understood query with confidence 50 and no conditions,
     * and enhanceParsedQuery keeps that text because it is not blank.
     */
    private QueryParseResult parseQueryResult(String content) {
        try {
            String jsonContent = extractJson(content);
            return objectMapper.readValue(jsonContent, QueryParseResult.class);
        } catch (Exception e) {
            logger.warn("Failed to parse query result: {}", e.getMessage());
            QueryParseResult result = new QueryParseResult();
            result.setUnderstoodQuery(content);
            result.setConfidence(50);
            result.setConditions(new ArrayList<>());
            return result;
        }
    }

    /**
     * Confidence 0 marks an AI failure; enhanceParsedQuery raises it to 50, or to 88 when its
     * rules add anything.
     */
    private QueryParseResult createEmptyParseResult(String query, String explanation) {
        QueryParseResult result = new QueryParseResult();
        result.setUnderstoodQuery(query);
        result.setConfidence(0);
        result.setConditions(new ArrayList<>());
        result.setExplanation(explanation);
        return result;
    }

    /**
     * A leading fence with an optional "json" tag and a trailing fence are stripped, then the text
     * from the first "{" to the last "}" is kept. Example: a fenced reply around {"a":1} gives
     * {"a":1}. Null gives "{}", so readValue sees an empty object. Text with no braces is returned
     * as is and fails to parse later.
     */
    private String extractJson(String content) {
        if (content == null) {
            return "{}";
        }
        String normalized = content.trim();
        if (normalized.startsWith("```")) {
            normalized = normalized.replaceFirst("^```(?:json)?", "")
                    .replaceFirst("```$", "")
                    .trim();
        }
        int startIndex = normalized.indexOf('{');
        int endIndex = normalized.lastIndexOf('}');
        if (startIndex >= 0 && endIndex > startIndex) {
            return normalized.substring(startIndex, endIndex + 1);
        }
        return normalized;
    }

    /**
     * A sort needs only a column; a blank order means ascending in sortRows.
     */
    private boolean hasSort(QueryParseResult.QuerySort sort) {
        return sort != null && StringUtils.hasText(sort.getColumn());
    }

    /**
     * Plain substring matching after Locale.ROOT lower-casing, so "SUM" and "Top" match and "max"
     * also matches inside "maximum". Blank keywords are ignored.
     */
    private boolean containsAny(String text, String... keywords) {
        if (!StringUtils.hasText(text)) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (StringUtils.hasText(keyword) && lower.contains(keyword.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first occurrence in order and drops blank values.
     */
    private List<String> dedupe(List<String> values) {
        List<String> output = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String value : values) {
            if (StringUtils.hasText(value) && seen.add(value)) {
                output.add(value);
            }
        }
        return output;
    }

    /**
     * Lower-cases the text, then strips whitespace, underscores, hyphens, ASCII and full-width
     * brackets, colons, commas, periods and slashes. Example: "员工 编号（ID）" becomes "员工编号id". Null
     * gives "".
     */
    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s_\\-（）()【】\\[\\]{}:：,，.。/\\\\]+", "");
    }

    /**
     * Arabic digits are tried first and Chinese numerals second. Zero, negatives and unparsable
     * text give null, and so do digit strings too long for int, because they fall through to the
     * Chinese parser.
     */
    private Integer parsePositiveInt(String raw) {
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        String value = raw.trim();
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            int parsed = parseChineseNumber(value);
            return parsed > 0 ? parsed : null;
        }
    }

    /**
     * Handles values up to the hundreds, with "两" read as "二". A missing leading digit counts as
     * 1, so "十" gives 10 and "百" gives 100. "十五" gives 15, "二十" gives 20 and "一百二十" gives 120.
     */
    private int parseChineseNumber(String value) {
        if (!StringUtils.hasText(value)) {
            return -1;
        }
        String normalized = value.replace("两", "二");
        if (normalized.contains("百")) {
            String[] parts = normalized.split("百", -1);
            int hundreds = parts[0].isEmpty() ? 1 : chineseDigit(parts[0]);
            int rest = parts.length > 1 && StringUtils.hasText(parts[1]) ? parseChineseNumber(parts[1]) : 0;
            return hundreds * 100 + Math.max(rest, 0);
        }
        if (normalized.contains("十")) {
            String[] parts = normalized.split("十", -1);
            int tens = parts[0].isEmpty() ? 1 : chineseDigit(parts[0]);
            int ones = parts.length > 1 && StringUtils.hasText(parts[1]) ? chineseDigit(parts[1]) : 0;
            return tens * 10 + ones;
        }
        return chineseDigit(normalized);
    }

    /**
     * Accepts one character only; any longer or unknown text gives -1.
     */
    private int chineseDigit(String value) {
        switch (value) {
            case "零":
                return 0;
            case "一":
                return 1;
            case "二":
                return 2;
            case "三":
                return 3;
            case "四":
                return 4;
            case "五":
                return 5;
            case "六":
                return 6;
            case "七":
                return 7;
            case "八":
                return 8;
            case "九":
                return 9;
            case "":
                return 0;
            default:
                return -1;
        }
    }

    /**
     * sheetRowIndex is the zero-based POI row number, and values holds one formatted string per
     * column.
     */
    private static class RowRecord {
        private final int sheetRowIndex;
        private final List<String> values;

        private RowRecord(int sheetRowIndex, List<String> values) {
            this.sheetRowIndex = sheetRowIndex;
            this.values = values;
        }
    }

    /**
     * label and value fill the single result row; summary joins them with a full-width colon.
     */
    private static class AggregateOutput {
        private final String label;
        private final String value;
        private final String summary;

        private AggregateOutput(String label, String value, String summary) {
            this.label = label;
            this.value = value;
            this.summary = summary;
        }
    }
}
