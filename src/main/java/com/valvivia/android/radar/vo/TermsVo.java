package com.valvivia.android.radar.vo;

import java.io.Serializable;

/**
 * One term of the terms and conditions. Serializable because the screens save the list in
 * their instance state.
 */
public class TermsVo implements Serializable {
    /** term type, compared against the requested type, so never null by default */
    private String type             = "";
    /** Title */
    private String title            = "";
    /** content type */
    private String content_type     = "";
    /** Content */
    private String content          = "";
    /** whether the user ticked this term */
    public boolean isChecked        = false;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
