/*
 * Holds TemplateMenuConsumer, naming the two menus ACTION_BAR and QUICK_ADD.
 */
package com.dg.soda.model.enums;

public class TemplateEnum {

    public enum TemplateMenuConsumer{
        ACTION_BAR,
        QUICK_ADD;
    }
}
