/*
 * Builds query JSON by filling a predicate template, wraps it in a fixed query envelope and parses
 * it with BoardListBinding's Gson. It checks that validate returns the uuid of the parsed filter
 * it should reject.
 */
package com.dg.soda.datastore;

import static org.junit.Assert.assertEquals;

import com.dg.soda.data.accessor.binding.BoardListBinding;

import org.junit.Test;

/**
 * Query.validate on filters read back from a list's stored sql_query_json.
 */
public class QueryTest {
    /**
     * The three placeholders are the operator, the property and the inside of the value array, so
     * callers pass already-quoted, comma-separated values.
     */
    private static final String PREDICATE = "{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"%s\",\"propertyName\":\"%s\",\"value\":[%s]}}";

    @Test
    public void validateNamesTheFirstMalformedFilter() {
        // Two top-level predicates are given with no logical operator between them, and the
        // expected result is the filter at index 1.
        Query noLogicalOperator = parse(predicate("EQUAL", "priority", "\"3\"") + "," + predicate("SET", "starred", "\"0\""));
        assertEquals(noLogicalOperator.getFilters().get(1).getUuid(), noLogicalOperator.validate());

        // A composite filter holds only one sub-filter.
        Query oneSubFilter = parse(predicate("SET", "starred", "\"0\"") + ",{\"type\":\"com.dg.soda.datastore.Query$CompositeFilter\","
                + "\"data\":{\"logicalOperator\":\"AND\",\"subFilters\":[" + predicate("EQUAL", "priority", "\"3\"") + "]}}");
        assertEquals(oneSubFilter.getFilters().get(1).getUuid(), oneSubFilter.validate());

        // BETWEEN is given a single value.
        Query betweenOneValue = parse(predicate("BETWEEN", "due_date", "\"0\""));
        assertEquals(betweenOneValue.getFilters().get(0).getUuid(), betweenOneValue.validate());
    }

    private static String predicate(String operator, String property, String values) {
        return String.format(PREDICATE, operator, property, values);
    }

    /**
     * Joins, projections and sorts stay empty, so only the filters differ between cases.
     */
    private static Query parse(String filters) {
        return BoardListBinding.GSON.fromJson("{\"distinct\":true,\"filters\":[" + filters + "],\"joins\":[],\"kind\":\"task\","
                + "\"projectionSet\":[],\"sortPredicates\":[]}", Query.class);
    }
}
