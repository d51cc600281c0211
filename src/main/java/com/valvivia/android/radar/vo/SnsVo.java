package com.valvivia.android.radar.vo;

/**
 * SNS 계정 정보 DTO
 *
 */
public class SnsVo {

    /** SNS 사용자 아이디 */
    public String snsuserid;
    
    /** SNS 종류 */
    public String snscode;
    
    /** SNS 성별 */
    public String gender;
    
    /** SNS 로케일 */
    public String locale;
    
    /** SNS 사용자 계정 명 */
    public String snsusername;
    
    
}
