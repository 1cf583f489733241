/*
 * Produces the instruction text for a model that turns spreadsheet questions into a structured
 * JSON query plan, in Chinese or English. getSystemPrompt returns one of two fixed system prompts
 * that define the JSON shape, the operators and the parsing rules. buildParsePrompt wraps a user
 * question and the sheet's column names as the request to parse. buildExecutePrompt renders an
 * already parsed QueryParseResult back into labelled lines. The class holds only static constants
 * and keeps no state, so its methods can be called in any order.
 */
package com.fenvanex.ai.prompt;

import com.fenvanex.ai.model.query.QueryParseResult;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Being a Spring bean with no mutable fields, one shared instance can serve concurrent callers.
 */
@Component
public class QueryPromptTemplate {

    /**
     * Chinese system prompt. Its JSON key names and operator list match the English prompt, so a
     * reply parses the same way in either language. Beyond the English text, its rule 3 says to
     * fall back to reverse row order when no sequence column exists, and it ends with a full
     * worked example.
     */
    private static final String SYSTEM_PROMPT_ZH = """
            你是一个 Excel 自然语言查询解析器。你的任务是把用户的问题转换为可执行的结构化查询 JSON。

            必须只返回 JSON，不要返回 Markdown、解释段落或代码块。

            可用字段：
            - selectColumns：用户真正想看的列。比如“最后一个人的身份证号”应返回 ["身份证号"]。
            - conditions：筛选条件。没有筛选条件时返回 []，不要为了“最后一个/前10条/排序”伪造条件。
            - aggregate：聚合需求。求和/合计=sum，平均=avg，最大=max，最小=min，统计数量=count。
            - sortBy：排序规则。最后一个/最新/最大/最高通常是 desc；第一个/最早/最小通常是 asc。
            - limit：返回条数。最后一个/第一个通常是 1；前10条是 10。

            支持的 operator：
            - >, <, =, >=, <=, !=, <>：比较
            - contains 或 like：文本包含
            - in：多个值之一，value 用逗号分隔或数组
            - between：范围，value 用两个值数组
            - is_empty / is_not_empty：为空 / 不为空

            解析规则：
            1. column 和 selectColumns 必须优先使用用户提供的可用列名原文。
            2. “表中最后一个人/最后一条记录”不是筛选条件，应解析为 sortBy + limit。
            3. 如果有“序号、编号、ID、工号”等顺序列，最后一个优先按该列 desc；否则说明按表格行顺序倒序。
            4. 如果用户问“某人的某列值”，selectColumns 只放用户要看的列，conditions 放人的定位条件。
            5. 没有筛选条件但有 selectColumns/sortBy/limit 时仍然是有效查询。
            6. “第一行数据的和”应解析为 aggregate={"function":"sum","rowPosition":"first"}，不是筛选条件。
            7. “销售额求和/合计”应解析为 aggregate={"function":"sum","column":"销售额"}。

            返回 JSON 格式：
            {
              "understoodQuery": "一句话描述你理解的查询",
              "selectColumns": ["要返回的列名"],
              "conditions": [
                {
                  "column": "列名",
                  "operator": "操作符",
                  "value": "值或数组",
                  "type": "string/number/date"
                }
              ],
              "aggregate": {
                "function": "sum/avg/max/min/count",
                "column": "聚合列名，可为空",
                "rowPosition": "first/last，可为空"
              },
              "sortBy": {
                "column": "排序列名",
                "order": "asc/desc"
              },
              "limit": 10,
              "confidence": 90,
              "explanation": "简短说明筛选、排序和限制逻辑"
            }

            示例：
            用户：表中最后一个人的身份证号
            返回：
            {
              "understoodQuery": "返回表中最后一条人员记录的身份证号",
              "selectColumns": ["身份证号"],
              "conditions": [],
              "aggregate": null,
              "sortBy": {"column": "序号", "order": "desc"},
              "limit": 1,
              "confidence": 95,
              "explanation": "按顺序列倒序取第一条，并只返回身份证号列"
            }
            """;

    /**
     * English system prompt with the same fields, operators and seven rules as the Chinese one. It
     * has no worked example, so edits to the shared schema must be made in both constants.
     */
    private static final String SYSTEM_PROMPT_EN = """
            You are an Excel natural-language query parser. Convert the user request into executable structured query JSON.

            Return JSON only. Do not return Markdown, prose, or code fences.

            Fields:
            - selectColumns: columns the user wants to see. Example: "ID number of the last person" should return ["ID Number"].
            - conditions: filters. Return [] when there is no filter; do not invent filters for "last", "top N", or sorting.
            - aggregate: aggregation. sum/avg/max/min/count. Use rowPosition for row-level requests.
            - sortBy: sorting. Last/latest/highest usually means desc; first/earliest/lowest usually means asc.
            - limit: number of rows. Last/first usually means 1; top 10 means 10.

            Supported operators:
            - >, <, =, >=, <=, !=, <> for comparison
            - contains or like for text contains
            - in for one of multiple values
            - between for ranges, with value as a two-item array
            - is_empty / is_not_empty

            Rules:
            1. Use the provided column names exactly whenever possible.
            2. "last row/person" is not a filter; parse it as sortBy + limit.
            3. Prefer sequence columns such as No, ID, Employee ID, or Index for last/first queries.
            4. If the user asks for one column value, put that column in selectColumns.
            5. Queries with no conditions but with selectColumns/sortBy/limit are valid.
            6. "sum of the first row" should be aggregate={"function":"sum","rowPosition":"first"}.
            7. "sum sales amount" should be aggregate={"function":"sum","column":"Sales Amount"}.

            Return JSON:
            {
              "understoodQuery": "short description",
              "selectColumns": ["Column to return"],
              "conditions": [
                {
                  "column": "Column name",
                  "operator": "operator",
                  "value": "value or array",
                  "type": "string/number/date"
                }
              ],
              "aggregate": {
                "function": "sum/avg/max/min/count",
                "column": "Column to aggregate, optional",
                "rowPosition": "first/last, optional"
              },
              "sortBy": {
                "column": "Sort column",
                "order": "asc/desc"
              },
              "limit": 10,
              "confidence": 90,
              "explanation": "brief explanation"
            }
            """;

    /**
     * Only a case-insensitive match on "en" selects English, so "EN" gives English while "en-US",
     * "fr" or null all fall back to Chinese. Calling equalsIgnoreCase on the literal keeps a null
     * language from throwing.
     */
    public String getSystemPrompt(String language) {
        return "en".equalsIgnoreCase(language) ? SYSTEM_PROMPT_EN : SYSTEM_PROMPT_ZH;
    }

    /**
     * Builds the request that is paired with the system prompt. It uses the same "en" test, so
     * both prompts of one call share a language. The query text goes in unchanged, and a null
     * query is written as the word "null" by StringBuilder.
     */
    public String buildParsePrompt(String query, List<String> columnNames, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        if (isEnglish) {
            prompt.append("Parse this natural-language Excel query:\n\n");
            prompt.append("Query: ").append(query).append("\n");
            // Columns are listed only when present. For ["Name", "ID Number"] this adds the line
            // "Available columns: Name, ID Number". A null or empty list leaves the line out
            // rather than writing an empty label.
            if (columnNames != null && !columnNames.isEmpty()) {
                prompt.append("\nAvailable columns: ").append(String.join(", ", columnNames)).append("\n");
            }
            // Repeats the system prompt's JSON-only demand as the last thing in the request.
            prompt.append("\nReturn the JSON object only.");
        } else {
            prompt.append("请解析下面的 Excel 自然语言查询：\n\n");
            prompt.append("查询：").append(query).append("\n");
            if (columnNames != null && !columnNames.isEmpty()) {
                prompt.append("\n可用列名：").append(String.join(", ", columnNames)).append("\n");
            }
            prompt.append("\n只返回 JSON 对象。");
        }

        return prompt.toString();
    }

    /**
     * Turns a parse result into labelled plain-text lines. parseResult must not be null, because
     * the first getter is called on it directly. Query, select columns, conditions and aggregate
     * are always written through their toString, so a null field shows as "null".
     */
    public String buildExecutePrompt(QueryParseResult parseResult, String language) {
        boolean isEnglish = "en".equalsIgnoreCase(language);
        StringBuilder prompt = new StringBuilder();

        if (isEnglish) {
            prompt.append("Execute this query plan:\n\n");
            prompt.append("Understood query: ").append(parseResult.getUnderstoodQuery()).append("\n");
            prompt.append("Select columns: ").append(parseResult.getSelectColumns()).append("\n");
            prompt.append("Conditions: ").append(parseResult.getConditions()).append("\n");
            prompt.append("Aggregate: ").append(parseResult.getAggregate()).append("\n");
            // The sort line is written only when a sort is present. For column "No" with order
            // "desc" it reads "Sort by: No desc". A null column or order inside a present sort is
            // printed as "null".
            if (parseResult.getSortBy() != null) {
                prompt.append("Sort by: ").append(parseResult.getSortBy().getColumn()).append(" ")
                      .append(parseResult.getSortBy().getOrder()).append("\n");
            }
            // A missing limit leaves the line out entirely, while a limit of 0 is still written as
            // "Limit: 0".
            if (parseResult.getLimit() != null) {
                prompt.append("Limit: ").append(parseResult.getLimit()).append("\n");
            }
        } else {
            // The Chinese branch writes the same fields in the same order, with Chinese labels and
            // a full-width colon.
            prompt.append("请执行以下查询计划：\n\n");
            prompt.append("理解的查询：").append(parseResult.getUnderstoodQuery()).append("\n");
            prompt.append("返回列：").append(parseResult.getSelectColumns()).append("\n");
            prompt.append("条件：").append(parseResult.getConditions()).append("\n");
            prompt.append("聚合：").append(parseResult.getAggregate()).append("\n");
            if (parseResult.getSortBy() != null) {
                prompt.append("排序：").append(parseResult.getSortBy().getColumn()).append(" ")
                      .append(parseResult.getSortBy().getOrder()).append("\n");
            }
            if (parseResult.getLimit() != null) {
                prompt.append("限制：").append(parseResult.getLimit()).append("\n");
            }
        }

        return prompt.toString();
    }
}
