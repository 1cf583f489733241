/*
 * Turns exceptions that escape controllers into a Result body with an HTTP status. Spring picks
 * the handler declared for the closest matching exception type. So FileNotFoundException,
 * AccessDeniedException and NoSuchFileException reach the first handler, other
 * FileSystemExceptions the second, and the remaining IOExceptions the third. Upload problems and
 * IllegalArgumentException become 400s, and everything else becomes 500. File-lock cases are
 * detected only by searching the exception message for fixed phrases.
 */
package com.fenvanex.config;

import com.fenvanex.common.Result;
import com.fenvanex.common.ResultCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;

/**
 * 全局异常处理器
 */
@ControllerAdvice
public class GlobalExceptionHandler {

    /**
     * 处理文件访问异常（文件占用、权限、不存在等）
     */
    @ExceptionHandler({FileNotFoundException.class, AccessDeniedException.class, NoSuchFileException.class})
    @ResponseBody
    public ResponseEntity<Result<Object>> handleFileAccessExceptions(Exception e) {
        // A null or blank message gets a default hint that the file may be held open; any other
        // message is kept after a fixed prefix, e.g. a NoSuchFileException whose message is a path
        // shows that path.
        String msg = e.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = "文件无法访问：可能正被其他程序占用，请关闭占用该文件的程序后重试";
        } else {
            msg = "文件无法访问：" + msg;
        }
        Result<Object> result = Result.error(ResultCode.FAILURE, msg);
        // All three exception types share status 409.
        return new ResponseEntity<>(result, HttpStatus.CONFLICT); // 409 表示资源冲突
    }

    /**
     * 处理文件系统异常（FileSystemException）
     */
    @ExceptionHandler(FileSystemException.class)
    @ResponseBody
    public ResponseEntity<Result<Object>> handleFileSystemException(FileSystemException e) {
        String msg = e.getMessage();
        String userMsg;
        // Plain substring matches, so a message ending in "is being used by another process"
        // selects the file-in-use hint however the file path before it reads.
        if (msg != null && (msg.contains("being used by another process") 
                          || msg.contains("used by another process")
                          || msg.contains("被另一个进程使用")
                          || msg.contains("being used"))) {
            userMsg = "文件被其他程序占用，请关闭占用该文件的程序（如Excel、WPS等）后重试";
        } else if (msg != null && msg.contains("access denied")) {
            userMsg = "文件访问被拒绝，请检查文件权限或关闭占用该文件的程序后重试";
        } else {
            // Only null is replaced by the placeholder here; a blank message yields the prefix
            // alone.
            userMsg = "文件系统错误：" + (msg != null ? msg : "未知错误");
        }
        Result<Object> result = Result.error(ResultCode.FAILURE, userMsg);
        return new ResponseEntity<>(result, HttpStatus.CONFLICT);
    }

    /**
     * 处理文件操作相关的IO异常
     */
    @ExceptionHandler(IOException.class)
    @ResponseBody
    public ResponseEntity<Result<Object>> handleIOException(IOException e) {
        String msg = e.getMessage();
        String userMsg;
        // Checks the same phrases as the FileSystemException handler plus two more Chinese ones,
        // but answers with 500 rather than 409.
        if (msg != null && (msg.contains("being used by another process") 
                          || msg.contains("used by another process")
                          || msg.contains("被另一个进程使用")
                          || msg.contains("being used")
                          || msg.contains("另一个程序")
                          || msg.contains("共享冲突"))) {
            userMsg = "文件被其他程序占用，请关闭占用该文件的程序（如Excel、WPS等）后重试";
        } else {
            // Unlike the FileSystemException branch, a blank message is replaced here too.
            userMsg = "文件操作失败：" + (msg != null && !msg.isBlank() ? msg : "请检查文件是否存在或被占用");
        }
        Result<Object> result = Result.error(ResultCode.FAILURE, userMsg);
        return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * 处理文件上传大小超过限制的异常
     */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    @ResponseBody
    public ResponseEntity<Result<Object>> handleMaxUploadSizeExceededException(MaxUploadSizeExceededException e) {
        // This exception is a MultipartException subclass, so this more specific handler wins over
        // handleMultipartException. The size in the text is fixed and not read from the exception.
        Result<Object> result = Result.error(ResultCode.VALIDATE_FAILED, "文件大小超过限制，请上传小于100MB的文件");
        return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
    }

    /**
     * 处理multipart异常
     */
    @ExceptionHandler({MultipartException.class, MissingServletRequestPartException.class})
    @ResponseBody
    public ResponseEntity<Result<Object>> handleMultipartException(Exception e) {
        // The response is identical for every cause; the exception itself is not inspected.
        Result<Object> result = Result.error(ResultCode.VALIDATE_FAILED, "请上传有效文件并使用 multipart/form-data 请求");
        return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
    }

    /**
     * 处理IllegalArgumentException
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    public ResponseEntity<Result<Object>> handleIllegalArgumentException(IllegalArgumentException e) {
        // The exception message goes to the client unchanged and may be null.
        Result<Object> result = Result.error(ResultCode.VALIDATE_FAILED, e.getMessage());
        return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
    }

    /**
     * 处理RuntimeException
     */
    @ExceptionHandler(RuntimeException.class)
    @ResponseBody
    public ResponseEntity<Result<Object>> handleRuntimeException(RuntimeException e) {
        // IllegalArgumentException and the multipart exceptions never reach here because their own
        // handlers are more specific. Any other runtime message is shown to the client and the
        // stack trace goes to standard error.
        Result<Object> result = Result.error(ResultCode.FAILURE, e.getMessage() != null ? e.getMessage() : "系统内部错误");
        e.printStackTrace();
        return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * 处理一般异常
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<Result<Object>> handleException(Exception e) {
        // Catches checked and other exceptions not matched above and hides their details behind a
        // fixed message.
        Result<Object> result = Result.error(ResultCode.FAILURE, "系统未知错误，请联系管理员");
        e.printStackTrace();
        return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
