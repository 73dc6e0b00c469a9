package com.dg.soda.event;

/**
 * Event fired when the query in the SearchView changes.
 */
public final class SearchViewOnQueryTextChanged extends AbstractBusEvent {
    public final String filter;

    public SearchViewOnQueryTextChanged(final String filter) {
        this.filter = filter;
    }
}
