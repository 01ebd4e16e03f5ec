/* Stand-in for xUtils 2's HttpException: the failure that HttpUtils hands to onFailure. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String detailMessage) {
        super(detailMessage);
    }
}
