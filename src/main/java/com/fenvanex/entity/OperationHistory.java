/*
 * Records one operation run as a mutable bean. It holds the kind of operation, its status and
 * progress, message and error text, start and end times with a duration, the source files read,
 * the output folder, the result files and a config string. No method here keeps these fields
 * consistent with each other. duration is stored as given and is not computed from startTime and
 * endTime, so whoever fills a record must set them together.
 */
package com.fenvanex.entity;

import java.util.Date;
import java.util.List;

/**
 * 操作历史记录
 */
public class OperationHistory {

    private String id;
    private String operationType;
    private String operationName;
    private String status;
    /**
     * Starts at 0 and is not clamped to any range here.
     */
    private int progress;
    private String message;
    private String error;
    /**
     * Date objects are stored and returned by reference, so changing one through a getter changes
     * the record.
     */
    private Date startTime;
    private Date endTime;
    private long duration;
    /**
     * Lists are kept by reference in both directions, so a caller that keeps the list it passed in
     * sees later changes, and the reverse.
     */
    private List<String> sourceFiles;
    private String outputPath;
    private List<String> resultFiles;
    /**
     * Kept as one String; any structure inside it is up to the code that writes and reads it.
     */
    private String config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<String> getSourceFiles() {
        return sourceFiles;
    }

    public void setSourceFiles(List<String> sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public List<String> getResultFiles() {
        return resultFiles;
    }

    public void setResultFiles(List<String> resultFiles) {
        this.resultFiles = resultFiles;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
