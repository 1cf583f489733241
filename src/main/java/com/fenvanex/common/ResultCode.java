/*
 * Fixed set of API result codes, each pairing a number that matches the corresponding HTTP status
 * with a default Chinese message.
 */
package com.fenvanex.common;

/**
 * 枚举了一些常用API操作码
 */
public enum ResultCode {
    SUCCESS(200, "操作成功"),
    FAILURE(500, "服务器内部错误"),
    VALIDATE_FAILED(400, "参数检验失败"),
    NOT_FOUND(404, "未找到资源"),
    FORBIDDEN(403, "没有相关权限"),
    UNAUTHORIZED(401, "暂未登录或token已经过期");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
