package com.dg.soda.model;

/**
 * Represents a boards metadata.
 */
public class BoardMetadata {
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, edit board's description.
     */
    private static transient final int BIX_BEM_EDIT_TEXT = 0;
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, board is deletable
     */
    private static transient final int BIX_BEM_DELETE = 1;
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, new lists can be added to
     * the board.
     */
    private static transient final int BIX_BEM_ADD_LIST = 2;
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, list query can be edited, else
     * consider read-only.
     */
    private static transient final int BIX_BEM_EDIT_CHILD_QUERY = 3;
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, board list description can be
     * edited.
     */
    private static transient final int BIX_BLEM_EDIT_TEXT = 0;
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, board list is deletable
     */
    private static transient final int BIX_BLEM_DELETE = 1;
    /**
     * Bit index for a board's metadata editMode flag. If set to 1, board list query can be edited.
     */
    private static transient final int BIX_BLEM_EDIT_QUERY = 2;
    /**
     * Index for the text fg colour.
     */
    private static transient final int BIX_MT_TEXT_FG = 0;
    /**
     * Index for the text bg colour.
     */
    private static transient final int BIX_MT_TEXT_BG = BIX_MT_TEXT_FG + 1;
    /**
     * Index for the text bg stroke and/or border.
     */
    private static transient final int BIX_MT_TEXT_BG_STROKE = BIX_MT_TEXT_BG + 1;
    /**
     * Index for the icon.
     */
    private static transient final int BIX_MT_ICON = BIX_MT_TEXT_BG_STROKE + 1;
    /**
     * Index for the shape colour.
     */
    private static transient final int BIX_MT_SHAPE_COLOR = BIX_MT_ICON + 1;
    /**
     * Index for the task title fg.
     */
    private static transient final int BIX_MT_TASK_TITLE_FG = BIX_MT_SHAPE_COLOR + 1;
    //-------------------
    // Serialized fields.
    //-------------------
    private String referenceEntity;
    private String enumName;
    /**
     * A string of 1 or 0 flags. The positions or columns set flags for:
     * <ol>
     *   <li> Is board text editable? </li>
     *   <li> Is board deletable? </li>
     *   <li> Are new board lists allowed? </li>
     *   <li> Is a board's list query editable? </li>
     * </ol>
     */
    private String editMode;
    /**
     * Indicates what is displayed as a board's identity. Can contain the following flags 1 or 0:
     *   <ol>
     *     <li> Text fg colour, applied to text board decoration. </li>
     *     <li> Text bg colour, applied to text board decoration. </li>
     *     <li> Text bg stroke colour, applied to text board decoration. </li>
     *     <li> An icon is to be displayed as board decoration. </li>
     *     <li> A shape will be used for board decoration. </li>
     *     <li> Task title (text) foreground color is used as board decoration as an alternative. </li>
     *   </ol>
     */
    private String markerType;
    /**
     * Indicates what is displayed as a board list's identity. Uses the same flags as
     * {@link #markerType}.
     */
    private String markerTypeForChildren;
    /**
     * If true, uses the same color for the task title as the board's text fg.
     * The default is false.
     */
    private Boolean flagTaskFg;
    /**
     * Describes board identity's foreground color for Text marker type.
     */
    private String fgColor;
    /**
     * Describes board identity's background color for Text marker type.
     */
    private String bgColor;
    /**
     * Describes board identity's stroke color for Text marker type.
     */
    private String strokeColor;
    /**
     * Default foreground color for Text marker type.
     */
    private String defaultFgColor;
    /**
     * Default background color for Text marker type.
     */
    private String defaultBgColor;
    /**
     * Default stroke color for Text marker type.
     */
    private String defaultStrokeColor;
    /**
     * The key of the icon, from the package packageName, if present.
     * The default is untitled.
     */
    private String iconKey;
    /**
     * The packageName of the icon.
     */
    private String packageName;
    /**
     * If set, the icon will be greyscale. The default is null (false).
     */
    private Boolean greyscaleIcon;
    /**
     * If set, the count for active tasks will be displayed. The default is false.
     */
    private Boolean activeBadgeCount;
    /**
     * If set, the count for overdue tasks will be displayed. The default is false.
     */
    private Boolean overdueBadgeCount;
    /**
     * If set, the count for completed tasks will be displayed. The default is false.
     */
    private Boolean completedBadgeCount;
    /**
     * If set, the time label on items in a board list will be displayed. The default is false.
     */
    private Boolean showReminderTime;

    /**
     * Creates a 4 bit string value which represents the metadata edit setting for a board
     * @param isBoardTextEditable a flag indicating whether the board text is editable
     * @param isBoardDeletable A flag indicating whether the board is deletable
     * @param isNewBoardListAllowed A flag indicating whether new board lists can be created.
     * @param isNewBoardListQueryEditableAllowed A flag indicating if new board list queries can
     *                                           edited.
     * @return 4 bit integer value in string format.
     */
    public static String newBoardEditMode(boolean isBoardTextEditable, boolean isBoardDeletable,
                                          boolean isNewBoardListAllowed,
                                          boolean isNewBoardListQueryEditableAllowed) {

        return (isBoardTextEditable ? "1" : "0") + (isBoardDeletable ? "1" : "0")
                + (isNewBoardListAllowed ? "1" : "0") + (isNewBoardListQueryEditableAllowed ? "1" : "0");
    }

    /**
     * Creates a 3 bit string value which represents the metadata edit setting for a board list.
     * @param isBoardListTextEditable a flag indicating whether the board list text is editable
     * @param isBoardListDeletable A flag indicating whether the board list is deletable.
     * @param isBoardListQueryEditable A flag indicating if the board list query can be edited.
     * @return 3 bit integer value in string format.
     */
    public static String newBoardListEditMode(boolean isBoardListTextEditable, boolean isBoardListDeletable,
                                          boolean isBoardListQueryEditable) {
        return (isBoardListTextEditable ? "1" : "0") + (isBoardListDeletable ? "1" : "0")
                + (isBoardListQueryEditable ? "1" : "0");
    }

    public String getEditMode() {
        return editMode;
    }

    public void setEditMode(String editMode) {
        this.editMode = editMode;
    }

    public String getMarkerType() {
        return markerType;
    }

    /**
     * If marker is set to icon, make sure that an icon key has a default value
     * @param markerType Type of marker.
     */
    public void setMarkerType(String markerType) {
        this.markerType = markerType;
        if(isMarkerTypeIcon() && iconKey == null) {
            iconKey = "untitled";
        }
    }

    public String getMarkerTypeForChildren() {
        return markerTypeForChildren;
    }

    public void setMarkerTypeForChildren(String markerTypeForChildren) {
        this.markerTypeForChildren = markerTypeForChildren;
    }

    public boolean isFlagTaskFg() {
        return flagTaskFg != null && flagTaskFg;
    }

    public void setFlagTaskFg(boolean flagTaskFg) {
        this.flagTaskFg = flagTaskFg ? true : null;
    }

    public String getFgColor() {
        return fgColor;
    }

    public void setFgColor(String fgColor) {
        this.fgColor = fgColor;
    }

    public String getDefaultFgColor() {
        return defaultFgColor;
    }

    public void setDefaultFgColor(String defaultFgColor) {
        this.defaultFgColor = defaultFgColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getDefaultBgColor() {
        return defaultBgColor;
    }

    public void setDefaultBgColor(String defaultBgColor) {
        this.defaultBgColor = defaultBgColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getDefaultStrokeColor() {
        return defaultStrokeColor;
    }

    public void setDefaultStrokeColor(String defaultStrokeColor) {
        this.defaultStrokeColor = defaultStrokeColor;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isGreyscaleIcon() {
        return greyscaleIcon != null && greyscaleIcon;
    }

    public void setGreyscaleIcon(boolean greyscaleIcon) {
        this.greyscaleIcon = greyscaleIcon ? Boolean.TRUE : null;
    }

    public String getReferenceEntity() {
        return referenceEntity;
    }

    public void setReferenceEntity(String referenceEntity) {
        this.referenceEntity = referenceEntity;
    }

    public boolean isActiveBadgeCount() {
        return activeBadgeCount != null && activeBadgeCount;
    }

    public void setActiveBadgeCount(boolean activeBadgeCount) {
        this.activeBadgeCount = activeBadgeCount ? true : null;
    }

    public boolean isOverdueBadgeCount() {
        return overdueBadgeCount != null && overdueBadgeCount;
    }

    public void setOverdueBadgeCount(boolean overdueBadgeCount) {
        this.overdueBadgeCount = overdueBadgeCount ? true : null;
    }

    public boolean isCompletedBadgeCount() {
        return completedBadgeCount != null && completedBadgeCount;
    }

    public void setCompletedBadgeCount(boolean completedBadgeCount) {
        this.completedBadgeCount = completedBadgeCount ? true : null;
    }

    public boolean isShowReminderTime() {
        return showReminderTime != null && showReminderTime;
    }

    public void setShowReminderTime(boolean showReminderTime) {
        this.showReminderTime = showReminderTime ? true : null;
    }

    //----------------------------
    // Board edit mode READERS.
    //----------------------------

    public boolean isBoardTextEditable() {
        return editMode == null || editMode.length() < 1 || editMode.charAt(BIX_BEM_EDIT_TEXT) == '1';
    }

    public boolean isBoardDeletable() {
        return editMode != null && editMode.length() >= 2 && editMode.charAt(BIX_BEM_DELETE) == '1';
    }

    public boolean isNewBoardListAllowed() {
        return editMode != null && editMode.length() >= 3 && editMode.charAt(BIX_BEM_ADD_LIST) == '1';
    }

    public boolean isNewBoardListQueryEditableAllowed() {
        return editMode != null && editMode.length() >= 4 && editMode.charAt(BIX_BEM_EDIT_CHILD_QUERY) == '1';
    }

    //--------------------------------
    // Board list edit mode READERS.
    //--------------------------------

    public boolean isBoardListTextEditable() {
        return editMode == null || editMode.length() < 1 || editMode.charAt(BIX_BLEM_EDIT_TEXT) == '1';
    }

    public boolean isBoardListDeletable() {
        return editMode != null && editMode.length() >= 2 && editMode.charAt(BIX_BLEM_DELETE) == '1';
    }

    public boolean isBoardListQueryEditable() {
        return editMode != null && editMode.length() >= 3 && editMode.charAt(BIX_BLEM_EDIT_QUERY) == '1';
    }

    /**
     * Indicates whether the marker type is of type task title foreground
     * @return true if marker type is of type task title foreground else false
     */
    public boolean isMarkerTypeTaskTitleFg() {
        return markerType != null && markerType.length() >= 6 && markerType.charAt(BIX_MT_TASK_TITLE_FG) == '1';
    }

    /**
     * Indicates whether marker type is of type foreground.
     * @return true if marker type is of type foreground else false
     */
    public boolean isMarkerTypeTextFg() {
        return markerType != null && markerType.length() >= 1 && markerType.charAt(BIX_MT_TEXT_FG) == '1';
    }

    /**
     * Indicates whether marker type is of type text background.
     * @return true if marker type is of type text background else false
     */
    public boolean isMarkerTypeTextBg() {
        return markerType != null && markerType.length() >= 2 && markerType.charAt(BIX_MT_TEXT_BG) == '1';
    }

    /**
     * Indicates whether marker type is of type text background stroke.
     * @return true if marker type is of type text background stroke else false
     */
    public boolean isMarkerTypeTextBgStroke() {
        return markerType != null && markerType.length() >= 3 && markerType.charAt(BIX_MT_TEXT_BG_STROKE) == '1';
    }

    /**
     * Indicates whether marker type is of icon.
     * @return true if marker type is of icon otherwise false
     */
    public boolean isMarkerTypeIcon() {
        return markerType != null && markerType.length() >= 4 && markerType.charAt(BIX_MT_ICON) == '1';
    }

    /**
     * Indicates whether marker type is of shape.
     * @return true if marker type is of shape otherwise false
     */
    public boolean isMarkerTypeShape() {
        return markerType != null && markerType.length() >= 5 && markerType.charAt(BIX_MT_SHAPE_COLOR) == '1';
    }

    @Override
    public int hashCode() {

        int result = 17;

        result = 37 * result + (fgColor == null ? 0 : fgColor.hashCode());
        result = 37 * result + (bgColor == null ? 0 : bgColor.hashCode());
        result = 37 * result + (strokeColor == null ? 0 : strokeColor.hashCode());
        result = 37 * result + (iconKey == null ? 0 : iconKey.hashCode());
        result = 37 * result + (!isGreyscaleIcon() ? 1 : 0);
        result = 37 * result + (referenceEntity == null ? 0 : referenceEntity.hashCode());
        result = 37 * result + (enumName == null ? 0 : enumName.hashCode());
        result = 37 * result + (!isActiveBadgeCount() ? 1 : 0);
        result = 37 * result + (!isOverdueBadgeCount() ? 1 : 0);
        result = 37 * result + (!isCompletedBadgeCount() ? 1 : 0);
        result = 37 * result + (!isShowReminderTime() ? 1 : 0);

        return result;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof BoardMetadata)) return false;

        BoardMetadata that = (BoardMetadata)o;

        if(that == null) return false;

        if (!(fgColor == null ? that.fgColor == null : fgColor.equals(that.fgColor))) {
            return false;
        }
        if (!(bgColor == null ? that.bgColor == null : bgColor.equals(that.bgColor))) {
            return false;
        }
        if (!(strokeColor == null ? that.strokeColor == null : strokeColor.equals(that.strokeColor))) {
            return false;
        }
        if (!(iconKey == null ? that.iconKey == null : iconKey.equals(that.iconKey))) {
            return false;
        }
        if (!(referenceEntity == null ? that.referenceEntity == null : referenceEntity.equals(that.referenceEntity))) {
            return false;
        }
        if (!(greyscaleIcon == null ? that.greyscaleIcon == null : greyscaleIcon.equals(that.greyscaleIcon))) {
            return false;
        }
        if (!(enumName == null ? that.enumName == null : enumName.equals(that.enumName))) {
            return false;
        }
        if (!(activeBadgeCount == null ? that.activeBadgeCount == null : activeBadgeCount.equals(that.activeBadgeCount))) {
            return false;
        }
        if (!(overdueBadgeCount == null ? that.overdueBadgeCount == null : overdueBadgeCount.equals(that.overdueBadgeCount))) {
            return false;
        }
        if (!(completedBadgeCount == null ? that.completedBadgeCount == null : completedBadgeCount.equals(that.completedBadgeCount))) {
            return false;
        }
        if (!(showReminderTime == null ? that.showReminderTime == null : showReminderTime.equals(that.showReminderTime))) {
            return false;
        }

        return true;
    }
}
