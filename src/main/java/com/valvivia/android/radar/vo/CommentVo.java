/*
 * Carries one comment (its id, writer, writer picture, text, SNS user id and a total count) and
 * moves it across an Android Parcel. writeToParcel and createFromParcel use the same field order,
 * ending with totalCount and then snsuser_id, so both must change together.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentVo  implements Parcelable{
    /** 코멘트 항목 */
    private String comment_id       = "";
    /** 작성 항목 */
    private String writer        = "";
    /** 유져 아이콘 */
    private String writer_pic    = "";
    /** 코멘트 내용 */
    private String content      = "";
    /** SNS 사용자 .. SNS 사용자의 고유 정보  */
    private String snsuser_id = "";
    /** 토탈 카운트 */
    private int totalCount = 0;
    
    /**
     * Unlike the other fields it has no "" default, so it stays null until set.
     */
    private String anonymous;

    public String getSnsuserId() {
        return snsuser_id;
    }

    public void setSnsuserId(String snsuser_id) {
        this.snsuser_id = snsuser_id;
    }
    
    public String getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(String anonymous) {
		this.anonymous = anonymous;
	}

	public String getComment_id() {
        return comment_id;
    }


    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    
    public String getWriter() {
        return writer;
    }

    
    public void setWriter(String writer) {
        this.writer = writer;
    }

    
    public String getWriter_pic() {
        return writer_pic;
    }

    
    public void setWriter_pic(String writer_pic) {
        this.writer_pic = writer_pic;
    }

    
    public String getContent() {
        return content;
    }

    
    public void setContent(String content) {
        this.content = content;
    }
    
    /**
     * Returns only what was set or read from a Parcel; nothing in this class computes the count.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire format matched by createFromParcel is four strings, the int count, then
        // snsuser_id; the int sits before the last string, so reordering either side shifts the
        // reads.
        dest.writeString(comment_id);
        dest.writeString(writer);
        dest.writeString(writer_pic);
        dest.writeString(content);
        dest.writeInt(totalCount);
        dest.writeString(snsuser_id);        
    }

    public static final Parcelable.Creator<CommentVo> CREATOR = new Creator<CommentVo>()
    {

        public CommentVo[] newArray(int size)
        {
            return null;
        }

        public CommentVo createFromParcel(Parcel source)
        {
            // Reads in the same order as writeToParcel. A string written as null comes back as
            // null and overrides the "" default.
            CommentVo vo = new CommentVo();
            vo.setComment_id(source.readString());
            vo.setWriter(source.readString());
            vo.setWriter_pic(source.readString());
            vo.setContent(source.readString());
            vo.setTotalCount(source.readInt());
            vo.setSnsuserId(source.readString());
            return vo;
        }
    };
}
