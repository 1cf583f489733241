/*
 * Wraps an API response as a numeric code, a message and an optional payload. The static factories
 * take the code from ResultCode so callers don't repeat it, and the no-argument constructor with
 * its setters lets a serializer build or read the object.
 */
package com.fenvanex.common;

/**
 * 统一API返回结果
 */
public class Result<T> {

    private int code;
    private String message;
    private T data;

    public Result() {
    }

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Uses the message of ResultCode.SUCCESS, so success(x) is the same as success(x,
     * ResultCode.SUCCESS.getMessage()).
     */
    public static <T> Result<T> success(T data) {
        return success(data, ResultCode.SUCCESS.getMessage());
    }

    public static <T> Result<T> success(T data, String message) {
        return new Result<>(ResultCode.SUCCESS.getCode(), message, data);
    }

    /**
     * Error results always carry null data; the ResultCode overload only unwraps the numeric code.
     */
    public static <T> Result<T> error(int code, String message) {
        return new Result<>(code, message, null);
    }

    public static <T> Result<T> error(ResultCode resultCode, String message) {
        return error(resultCode.getCode(), message);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
