/*
 * Holds a country's code, its name and its English name as strings, each starting empty, so a
 * getter returns null only after a setter has stored one.
 */
package com.valvivia.android.radar.vo;

/**
 * 국가 정보
 *
 */
public class NationVo {
    /** 국가 코드 */
    private String code     = "";
    /** 국가 이름 */
    private String name     = "";
    /** English name */
    private String engName  = "";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEngName() {
        return engName;
    }

    public void setEngName(String engName) {
        this.engName = engName;
    }
}
