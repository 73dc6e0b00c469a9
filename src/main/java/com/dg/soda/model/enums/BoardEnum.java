/*
 * Groups three board enums: BoardName pairs each board kind with a fixed code from 1 to 14 and can
 * map a code back, NavigationNodeState pairs Collapsed and Expanded with 0 and 1, and
 * DashboardType offers Expandable as its default.
 */
package com.dg.soda.model.enums;

public class BoardEnum {

    public enum BoardName {
        Main(1),
        StartDate(2),
        DueDate(3),
        Calendar(4),
        UrgentImportantMatrix(5),
        Status(6),
        Priority(7),
        Folder(8),
        Context(9),
        Tag(10),
        Goal(11),
        Location(12),
        Assignee(13),
        Custom(14);

        private BoardName(int code) {
            this.code = code;
        }

        /**
         * Searches every constant in turn; for example, code 5 returns UrgentImportantMatrix,
         * while 0 or 15 find no match and throw.
         */
        public static BoardName findByCode(int code) {
            for (BoardName sortType : BoardName.values()) {
                if (sortType.code == code) {
                    return sortType;
                }
            }

            throw new IllegalStateException("Unexpected BoardName.code:" + code);
        }

        public final int code;
    }


    public enum NavigationNodeState {
        Collapsed(0),
        Expanded(1);

        private NavigationNodeState(int code) {
            this.state = code;
        }

        public int state;
    }

    public enum DashboardType {
        Tabbed,
        Expandable;

        public static DashboardType getDefaultValue() {
            return Expandable;
        }
    }
}
