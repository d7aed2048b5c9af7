/*
 * Reads the response body as raw UTF-8 text instead of JSON and stores it in a new result object,
 * while requests are still sent through the inherited gzip form encoding.
 */
package com.cyrenex.android.net.connector;

import java.lang.reflect.Method;

public class OriginalFormatSupport extends RestFormatSupport {

    @Override
    public Object deserialize(Class<?> resultType, byte[] input) throws Exception {

        String result = new String(input, "UTF-8");
        // resultType needs a public no-argument constructor and a public setData(Object) method;
        // the error_code check of the parent is skipped.
        Object obj = resultType.newInstance();
        Method setter = resultType.getMethod("setData", Object.class);
        setter.invoke(obj, result);
        return obj;
    }
}
