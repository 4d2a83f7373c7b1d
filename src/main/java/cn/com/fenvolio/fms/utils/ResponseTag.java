/*
 * Response field keys for result, code and message.
 */
package cn.com.fenvolio.fms.utils;

public class ResponseTag {
    public static final String RESULT = "Result";
    public static final String CODE = "Code";
    public static final String MESSAGE = "Msg";
}
