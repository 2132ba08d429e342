package com.leo.analytics.internal.data;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * One request for SDKHttpUtil: the target URL and the body by type (1 string, 2 bytes, 4 form
 * pairs, 5 string sent gzip-compressed) or a file to post.
 */
public class ExchangeData {

    private final String mUrl;
    private final int mDataType;
    private final Object mData;

    public ExchangeData(String url, int dataType, Object data) {
        mUrl = url;
        mDataType = dataType;
        mData = data;
    }

    public String getURL() {
        return mUrl;
    }

    public int getDataType() {
        return mDataType;
    }

    public String getStringData() {
        return (String) mData;
    }

    public byte[] getByteArrayData() {
        return (byte[]) mData;
    }

    @SuppressWarnings("unchecked")
    public List<NameValuePair> getKVPairs() {
        return (List<NameValuePair>) mData;
    }

    public String getFileName() {
        return (String) mData;
    }
}
