/*
 * Forwards each line that OkHttp's logging interceptor produces, unchanged, to the static
 * GobalLogger as one message.
 */
package com.talleto.skin.biz.api;

import com.pelbero.kernel.goballog.GobalLogger;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLog implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String s) {
        GobalLogger.M_GOBAL_LOGGER.logMessage(s);
    }
}
