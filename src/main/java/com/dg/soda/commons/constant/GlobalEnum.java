/*
 * Holds app-wide enums: conflict rules between a task and its template, and a completed-task
 * display filter stored as an int code.
 */
package com.dg.soda.commons.constant;

public class GlobalEnum {
    public enum TaskTemplateConflictRules {
        TASK_WINS,
        TEMPLATE_WINS,
        MERGE
    }

    public enum CompletedTaskFilterEnum {
        DONT_HIDE(0), HIDE(1), MOVE_TO_BOTTOM(2);

        int code = 0;
        CompletedTaskFilterEnum(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Maps a stored int back to its constant by scanning values(); e.g. 2 gives
         * MOVE_TO_BOTTOM, and an unmatched code such as 3 throws IllegalStateException.
         */
        public static CompletedTaskFilterEnum valueOf(int code) {
            for (CompletedTaskFilterEnum ctfe: CompletedTaskFilterEnum.values()) {
                if (ctfe.code == code) {
                    return ctfe;
                }
            }
            throw new IllegalStateException();
        }
    }

}
