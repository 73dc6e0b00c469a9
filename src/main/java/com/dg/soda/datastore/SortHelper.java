/*
 * Converts between a comma-separated sort string, such as "title, created DESC", and a list of
 * Query.SortPredicate, in both directions.
 */
package com.dg.soda.datastore;

import com.dg.soda.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SortHelper {
    private SortHelper() {
    }

    /**
     * Entries are trimmed and split on single spaces: one token means ASC, and two mean a name
     * plus a direction that must match a SortDirection constant exactly, otherwise valueOf throws.
     * Entries with more tokens, for example from doubled spaces, are dropped silently. An empty
     * input yields an empty list.
     */
    public static List<Query.SortPredicate> extractSortPredicate(String sortPredicateString) {
        List<Query.SortPredicate> sortPredicateList = new ArrayList<>();
        if (StringUtils.isEmpty(sortPredicateString)) {
            return sortPredicateList;
        }
        String[] sortPredicatesArray = sortPredicateString.split(",");
        for (String predicate : sortPredicatesArray) {
            String[] predicateArray = predicate.trim().split(" ");
            if (predicateArray.length == 1) {
                sortPredicateList.add(new Query.SortPredicate(predicateArray[0], Query.SortDirection.ASC));
            } else if (predicateArray.length == 2) {
                sortPredicateList.add(new Query.SortPredicate(predicateArray[0], Query.SortDirection.valueOf(predicateArray[1])));
            }
        }
        return sortPredicateList;
    }

    /**
     * Always writes the direction, so parsing "title" and building it back yields "title ASC"; an
     * empty list yields "".
     */
    public static String buildSortPredicate(List<Query.SortPredicate> sortPredicateList) {
        StringBuilder sortPredicateStringConcat = new StringBuilder();
        for (Query.SortPredicate sortPredicate : sortPredicateList) {
            if (sortPredicateStringConcat.length() > 0) {
                sortPredicateStringConcat.append(",");
            }
            sortPredicateStringConcat.append(sortPredicate.getPropertyName());
            sortPredicateStringConcat.append(" ");
            sortPredicateStringConcat.append(sortPredicate.getDirection().name());
        }
        return sortPredicateStringConcat.toString();
    }
}
