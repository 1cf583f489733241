/*
 * Holds one find-and-replace rule as a plain bean: the text to look for, the text to put in its
 * place, and two matching flags for case-insensitive and whole-cell matching, alongside an id,
 * name, type and description. Nothing here applies the rule or checks its values; it only carries
 * them between callers.
 */
package com.fenvanex.entity;

/**
 * 通用查找替换规则
 */
public class GeneralRule {

    private String id;
    private String name;
    private String type;
    private String find;
    private String replace;
    private String description;
    /**
     * Both flags are false unless set, so a rule built without them matches case-sensitively and
     * not only whole cells.
     */
    private boolean ignoreCase;
    private boolean matchWholeCell;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFind() {
        return find;
    }

    public void setFind(String find) {
        this.find = find;
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isMatchWholeCell() {
        return matchWholeCell;
    }

    public void setMatchWholeCell(boolean matchWholeCell) {
        this.matchWholeCell = matchWholeCell;
    }
}
