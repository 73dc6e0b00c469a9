/*
 * String keys and values for message payloads: parameter names, the pick-task operation, and two
 * client action names.
 */
package com.dg.soda.commons.constant;

public interface Gcm {
    // General
    String PARAMETER_DATA = "data";
    String PARAMETER_DATA_TYPE = "dataType";
    String PARAMETER_OPERATION = "operation";
    String PARAMETER_DEVICE_ID = "deviceId";
    String PARAMETER_USER_ID = "userId";
    String PARAMETER_REG_ID = "regId";
    String PARAMETER_RECIPIENT = "recipient";
    // Operations
    String PARAMETER_OP_PICK_TASK = "pickTask";
    /**
     * The collapse value reuses the operation name, so the two always match.
     */
    String SRV_COLLAPSE_VALUE_PICK_TASK = PARAMETER_OP_PICK_TASK;
    // Service actions
    String CLI_ACTION_DELEGATE_TASK = "delegateTask";
    String CLI_ACTION_SHARE_TASK = "shareTask";
}
