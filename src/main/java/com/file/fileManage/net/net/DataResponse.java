package com.file.fileManage.net.net;

/**
 * Reply of every server call: code 200 means success and data holds the result.
 */
public class DataResponse<T> {
    private int code;
    private String msg;
    private T data;

    /**
     * Used for local failures; data stays null, so check success() before getData().
     */
    public DataResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean success() {
        // Only 200 counts as success; HTTP errors and -1 for local failures are not.
        return code == 200;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
