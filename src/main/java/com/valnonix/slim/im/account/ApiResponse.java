/*
 * Base reply holding the numeric result code, which the typed responses here extend.
 */
package com.valnonix.slim.im.account;

public class ApiResponse {
    public long result;
}
