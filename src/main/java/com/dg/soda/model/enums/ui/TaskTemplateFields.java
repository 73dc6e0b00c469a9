/*
 * Names twenty task template fields and exposes their constant names as strings.
 */
package com.dg.soda.model.enums.ui;

import java.util.ArrayList;
import java.util.List;

public enum TaskTemplateFields {
    type,

    starred,

    parent,

    timezone,

    start_date,

    due_date,

    priority,

    urgency,

    importance,

    energy,

    duration,

    status,

    assignee,

    folder,

    context,

    tag,

    goal,

    repetition,

    reminder,

    retention_policy;


    /**
     * Builds a list of name() strings in declaration order, so "type" comes first and
     * "retention_policy" last; the list is sized up front to the constant count.
     */
    public static List<String> getResourceKeys() {
        TaskTemplateFields[] fields = values();
        List<String> result = new ArrayList<>(fields.length);
        for (TaskTemplateFields field : fields) {
            result.add(field.name());
        }
        return result;
    }
}
