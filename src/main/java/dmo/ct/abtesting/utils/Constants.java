/*
 * Shared string keys, test-case values, log tags and integer status codes, with no behaviour of
 * its own.
 */
package dmo.ct.abtesting.utils;

public class Constants {

    //KEYS
    public static final String BI_TESTCASE_KEY = "test";
    public static final String BI_TESTCASE_CONTROL = "control";
    public static final String BI_TESTCASE_VARIANT = "variant";
    //TESTCASE VALUES
    public static final String TESTCASE_CONTROL = "__control__";
    public static final String TESTCASE_VARIANT = "__variant__";

    // TAGS
    public static String TAG_ABTestingAPI = "ABTesting-ABTestingAPI";
    public static String TAG_ABTestingEndPointEnvironment = "ABTesting-ABTestingEndPointEnvironment";

    //RESPONSE_STATUS
    public static int RESPONSE_STATUS_PENDING = -1;
    public static int RESPONSE_STATUS_FINISHED = 1;
    public static int TESTCASE_VARIANT_ERROR = -1;
    public static int TESTCASE_CONTROL_ERROR = -1;


}
