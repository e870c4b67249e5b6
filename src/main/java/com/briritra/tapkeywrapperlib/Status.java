/*
 * Defines int status codes grouped by hundreds, one band per area, and wraps a single code with a
 * message in an instance. The constants are plain ints, not an enum, so the constructor and public
 * fields accept any value, even one outside every band.
 */
package com.briritra.tapkeywrapperlib;

/**
 * Contains statuses
 */
public class Status {

    /**
     * SUCCESS is the sole zero value, so code == SUCCESS is the success check; every other
     * constant is nonzero.
     */
    public static final int SUCCESS = 0;
    public static final int INIT_FAILURE = 100;

    public static final int CHECK_APP_STATE_CLIENT_TOO_OLD = 200;
    public static final int CHECK_APP_STATE_CLIENT_UPDATE_SUGGESTED = 201;

    public static final int LOGIN_VERIFICATION_FAILED = 300;
    public static final int LOGIN_USER_ALREADY_LOGGED_IN = 301;
    public static final int LOGIN_TOO_MANY_ATTEMPTS = 302;
    public static final int LOGIN_EMAIL_ALREADY_EXISTS = 303;
    public static final int LOGIN_ERROR = 304;
    public static final int LOGIN_GENERIC_ERROR = 305;

    public static final int TRIGGER_LOCK_ERROR = 400;

    public static final int UPGRADE_FIRMWARE_ERROR = 500;

    /**
     * User command results take 700 to 708 and sit before the 600 block in the source; the numeric
     * value, not the order here, sets the band.
     */
    public static final int USER_COMMANDRESULT_UNAUTHORIZED = 700;
    public static final int USER_COMMANDRESULT_SERVER_COMMUNICATION_ERROR = 701;
    public static final int USER_COMMANDRESULT_NFC_COMMUNICATION_ERROR = 702;
    public static final int USER_COMMANDRESULT_BINDING_ERROR = 703;
    public static final int USER_COMMANDRESULT_UNAUTHORIZED_AT_THIS_TIME = 704;
    public static final int USER_COMMANDRESULT_LOCK_NOT_FULLY_ASSEMBLED = 705;
    public static final int USER_COMMANDRESULT_TECHNICAL_ERROR = 706;
    public static final int USER_COMMANDRESULT_REAUTHENTICATION_REQUIRED = 707;
    public static final int USER_COMMANDRESULT_LOCK_DATETIME_INVALID = 708;


    /**
     * Lock command results take 600 to 609; some names match ones in the 700 band, such as
     * UNAUTHORIZED (605 here, 700 there), so compare against the right band.
     */
    public static final int LOCK_COMMANDRESULT_WRONG_LOCK_MODE = 600;
    public static final int LOCK_COMMANDRESULT_LOCK_VERSION_TOO_OLD_OR_YOUNG = 601;
    public static final int LOCK_COMMANDRESULT_LOCK_NOT_WORKING = 602;
    public static final int LOCK_COMMANDRESULT_SERVER_COMMUNICATION_ERROR = 603;
    public static final int LOCK_COMMANDRESULT_LOCK_DATETIME_INVALID = 604;
    public static final int LOCK_COMMANDRESULT_UNAUTHORIZED = 605;
    public static final int LOCK_COMMANDRESULT_LOCK_COMMUNICATION_ERROR = 606;
    public static final int LOCK_COMMANDRESULT_UNKNOWN_TAG_TYPE = 607;
    public static final int LOCK_COMMANDRESULT_USER_SPECIFIC_ERROR = 608;
    public static final int LOCK_COMMANDRESULT_TECHNICAL_ERROR = 609;


    /**
     * Public and mutable, so any holder can change the code or message after construction.
     */
    public int code;
    public String message;

    /**
     * representing the status of the SDK.
     *
     * @param code a number describing the current status
     * @param message short description of the status
     */
    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
