/*
 * Describes a reading plan as a BaseInfo of type PLAN, carrying the plan kind, progress and daily
 * notification settings. Validity and location differ from the base: user plans are accepted by id
 * prefix alone, and the resource location is stored exactly as passed.
 */
package com.fennoria.BibleReader.System;

public class PlanInfo extends BaseInfo {
    public static final String ANNUAL_PLAN = "annual";
    public static final String DEFINED_PLAN = "defined";
    public static final String USER_PLAN = "user";

    public static final String NOTIFICATION_ENABLED = "Y";
    public static final String NOTIFICATION_DISABLED = "N";
    public static final String DEFAULT_NOTIFICATION_TIME = "08:00";
    public static final boolean DEFAULT_NOTIFICATION_DISABLED = false;

    public float completed;
    public String contentType;
    public String notificationTime = DEFAULT_NOTIFICATION_TIME;
    public boolean notificationEnabled = DEFAULT_NOTIFICATION_DISABLED;
    public boolean header = false;
    public String plantype;

    public PlanInfo(String id, String plantype) {
        super(id);
        this.type = BaseInfo.PLAN;
        this.plantype = plantype;
    }

    @Override
    public boolean isValid() {
        // user plans are valid when their id starts with "user"
        if (plantype.equals(USER_PLAN) && id.startsWith("user")) {
            return true;
        } else {
            // Any other plan, including a user plan whose id lacks the prefix, uses the BaseInfo
            // checks.
            return super.isValid();
        }
    }

    @Override
    public void setResourceDirectory(String location) {
        this.location = location;
    }
}
