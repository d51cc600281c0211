package com.valvivia.android.radar.vo;

/**
 * 국가 언어
 *
 */
public class LanguageVo{
    
    /** 언어 코드 */
    private String language_code = "";
    
    /** 언어 이름 */
    private String display_language = "";
    
    /**
     * @return language_code
     */
    public String getLanguage_code() {
        // Defaults to an empty string; a setter may replace it with null.
        return language_code;
    }
    
    /**
     * @param language_code
     *            the language_code to set
     */
    public void setLanguage_code(String language_code) {
        // No check on the value; null is stored as given.
        this.language_code = language_code;
    }
    
    /**
     * @return 언어 이름
     */
    public String getDisplay_language() {
        return display_language;
    }
    
    /**
     * @param display_language
     *            the display_language to set
     */
    public void setDisplay_language(String display_language) {
        this.display_language = display_language;
    }

}
