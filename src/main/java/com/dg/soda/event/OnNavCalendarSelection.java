package com.dg.soda.event;

/**
 * Fired when the calendar from the nav board is selected.
 */
public final class OnNavCalendarSelection extends AbstractBusEvent {
    public final long boardId;
    public final long boardListId;
    public final int boardPosition;

    public OnNavCalendarSelection(final long boardId, final long boardListId,
            final int boardPosition) {
        this.boardId = boardId;
        this.boardListId = boardListId;
        this.boardPosition = boardPosition;
    }
}
