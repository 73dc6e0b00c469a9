/*
 * Immutable bus event naming a board, one of its lists and a position, plus the
 * removeCalendarSelection flag; all four public final fields are fixed at construction.
 */
package com.dg.soda.event;

import android.content.Context;

/**
 * Fired when the board/list needs to be loaded.
 */
public final class TriggerBoardListSelection extends AbstractBusEvent {
    public final long boardId;
    public final long boardListId;
    /**
     * Stored as given with no range check, so receivers see whatever position the sender passed.
     */
    public final int boardPosition;
    public final boolean removeCalendarSelection;

    public TriggerBoardListSelection(final Context context, final long boardId,
                                     final long boardListId, final int boardPosition,
                                     final boolean removeCalendarSelection) {
        this.boardId = boardId;
        this.boardListId = boardListId;
        this.boardPosition = boardPosition;
        this.removeCalendarSelection = removeCalendarSelection;
    }
}
