/*
 * Builds the query URLs for the app's server API, one getter per endpoint, and sets the shared
 * HTTP headers on a connection. Each getter starts with either the read or the write server
 * address from DeviceInfo and adds an endpoint file name from the constants below. It then calls
 * addBaseParams, which opens the query string, and appends further device fields and the caller's
 * optional arguments. All values come from DeviceInfo static fields at call time, so those fields
 * must be filled in before any URL is built. The single instance holds no state of its own.
 */
package com.valvivia.android.radar.manager;

import java.net.URLConnection;
import java.net.URLEncoder;

public class OpenApiHelper { 

	/**
	 * Holds the shared instance; getInstance creates it on the first call and returns the same
	 * object afterwards.
	 */
	static OpenApiHelper mOpenApiHelper = null;	

	public static OpenApiHelper getInstance() {
		if (mOpenApiHelper == null) {
			mOpenApiHelper = new OpenApiHelper();
		}
		return mOpenApiHelper; 
	}

	/**
	 * Endpoint file names are concatenated straight onto sReadServerAddr or sWriteServerAddr with
	 * no separator added, so those addresses must already end where a file name can follow. Each
	 * getter reads its constant when it is called.
	 */
	public static String OPEN_API_CATEGORY_LIST = "categorylist.jsp";
	public static String OPEN_API_APP_LIST = "applist.jsp";
	public static String OPEN_API_BANNER_LIST = "bannerlist.jsp";
	public static String OPEN_API_APP_DETAIL = "appdetail.jsp";
	public static String OPEN_API_PICK_LIST = "pickslist.jsp";
	public static String OPEN_API_PICK_LIST_MORE = "picklist-more.jsp";
	public static String OPEN_API_NATION_CHOICE = "nation_choice.jsp";
	public static String OPEN_API_SUPPORT_CHECK = "support_check.jsp";
	public static String OPEN_API_WIDGET_LIST = "widgetlist.jsp";
	public static String OPEN_API_SEND_DOWNLOAD_CNT = "app_download.jsp";
	public static String OPEN_API_COMMENT_LIST = "commentlist.jsp";
	public static String OPEN_API_FRIEND_LIST = "friendlist.jsp";
	public static String OPEN_API_NOTICE_LIST = "notice_list.jsp";
	public static String OPEN_API_NOTICE_CONTENT = "notice_content.jsp";
	public static String OPEN_API_INFO_LIST = "infolist.jsp";
	public static String OPEN_API_NEW_TERMS = "new_terms.jsp";
	public static String OPEN_API_SET_OUTLINK_CNT = "set_click_count.jsp";
	public static String OPEN_API_GET_INFO_DETAIL = "infodetail.jsp";
	public static String OPEN_API_COMMENT_WRITE = "commentwrite.jsp";
	public static String OPEN_API_COMMENT_MODIFY = "commentmodify.jsp";
	public static String OPEN_API_COMMENT_DELETE = "commentdelete.jsp";
	public static String OPEN_API_ADD_LIKE = "add_like.jsp";
	public static String OPEN_API_SET_ANONYMOUS_INFO = "set_anonymous_info.jsp";
	public static String OPEN_API_SET_SHARE_INFO = "set_share_info.jsp";
	

	/**
	 * Adds the headers every request carries: the app's version as User-Agent, and the device
	 * language as Accept-Language when it is known. _tag names the calling screen; NetBaseAsyncTask
	 * already logs it.
	 */
	public static void addHttpHeader(URLConnection _con, String _tag) {
		// The User-Agent is set on every call; because this is string concatenation, a null
		// sVersionname gives "Radar/null" rather than an exception.
		_con.setRequestProperty("User-Agent", "Radar/" + DeviceInfo.sVersionname);
		// Accept-Language is skipped when the language is null or empty, so the server then sees
		// no language header at all.
		if (DeviceInfo.sLanguage != null && DeviceInfo.sLanguage.length() > 0) {
			_con.setRequestProperty("Accept-Language", DeviceInfo.sLanguage);
		}
	}

	/** Add BaseParams
	 * @throws Exception
	 */
	public static void addBaseParams(StringBuffer _url, String _mcc ) throws Exception {
		// This is the only place that writes '?', so each getter must call addBaseParams once,
		// directly after the base address, and every later parameter starts with '&'. For example,
		// "<read address>applist.jsp" becomes "<read
		// address>applist.jsp?SSuggestVersion=<version>&mccmnc=...&os=...&resolution=...".
		_url.append("?SSuggestVersion="+ DeviceInfo.sVersionname);
		// A non-empty _mcc argument replaces the device's own value. Within this class only
		// getGetTypeSupportCheckUrl passes one; every other getter passes null and falls through
		// to DeviceInfo.sMccMnc, which is also left out when empty.
		if (_mcc != null && _mcc.length() > 0) {
			_url.append("&mccmnc=" + _mcc);	
		}else {
			if (DeviceInfo.sMccMnc != null && DeviceInfo.sMccMnc.length()>0) {
				_url.append("&mccmnc=" + DeviceInfo.sMccMnc);
			}
		}
		if (DeviceInfo.sModel != null && DeviceInfo.sModel.length()>0) {
			// The model is the only base value that is URL-encoded, because device model strings
			// can contain spaces. URLEncoder turns "Model X 2" into "Model+X+2".
			_url.append("&model=" + URLEncoder.encode(DeviceInfo.sModel, "utf-8"));
		}
		if (DeviceInfo.sIsCdmaPhoneType != null && DeviceInfo.sIsCdmaPhoneType.length()>0) {
			// isCdma is sent as the stored string and is omitted when null or empty.
			_url.append("&isCdma=" + DeviceInfo.sIsCdmaPhoneType);
		}
		// os and resolution are appended unconditionally.
		_url.append("&os=" + DeviceInfo.sSdkVersion);
		// os and resolution have no null check, so a missing value reaches the server as the text
		// "null".
		_url.append("&resolution=" + DeviceInfo.sResolution);
	}



	/** CategoryList Url
	 * @throws Exception
	 */
	public String getGetTypeCategoryListUrl(String _type) throws Exception {
		StringBuffer url = new StringBuffer();
		// List and detail reads go to sReadServerAddr. The comment, like and profile changes
		// further down use sWriteServerAddr.
		url.append (DeviceInfo.sReadServerAddr + OPEN_API_CATEGORY_LIST);	
		addBaseParams(url, null);

		// nation, language and uuid are appended with no null check, so an unset field becomes the
		// literal "null" in the query.
		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&uuid=" + DeviceInfo.sUuid);

		// Each optional argument follows the same rule: null or "" leaves the parameter out
		// entirely instead of sending an empty value.
		if (_type != null && !"".equals(_type) )
			url.append("&type=" + _type);

		return url.toString();
	}
	
	/** AppList Url
	 * @throws Exception
	 */
	public String getGetTypeAppListUrl(String _type, String _sortOption, String _categoryIdx, String _currentPage, String _priceType, String _keyword) throws Exception {
		StringBuffer url = new StringBuffer();
		// The app list adds imei and serial to the device identity, and then up to six optional
		// filters.
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_APP_LIST);	
		addBaseParams(url, null);

		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei);
		url.append("&uuid=" + DeviceInfo.sUuid); 
		url.append("&serial=" + DeviceInfo.sSerial);

		if (_sortOption != null && !"".equals(_sortOption))
		url.append("&sortoption="+_sortOption);

		if (_type != null && !"".equals(_type))
		url.append("&type="+_type);

		if (_categoryIdx != null && !"".equals(_categoryIdx))
		url.append("&categoryidx="+_categoryIdx);

		if(_currentPage != null && !"".equals(_currentPage))
		url.append("&currentpage="+_currentPage);

		if (_priceType != null && !"".equals(_priceType))
		url.append("&pricetype="+_priceType);

		// The keyword is free text, so it is encoded here; "a&b c" becomes "a%26b+c", which keeps
		// the '&' from starting a new parameter. The other filters are appended as given.
		if (_keyword != null && !"".equals(_keyword))
		 url.append("&stext="+URLEncoder.encode(_keyword, "utf-8"));
		
		return url.toString();
	}
	
	/** BannerList Url
	 * @throws Exception
	 */
	public String getGetTypeBannerListUrl(String _pageCode) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_BANNER_LIST);	
		addBaseParams(url, null);

		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&uuid=" + DeviceInfo.sUuid);
		
		if (_pageCode != null && !"".equals(_pageCode))
			url.append("&pagecode="+_pageCode);
		return url.toString();
	}
	
	/** AppDetail Url
	 * @throws Exception
	 */ 
	public String getGetTypeAppDetailUrl(String _type, String _pickIdx, String _tagIdx, String _snsCode, String _snsId, String _appIdx, String _friendCount, String _routeCode) throws Exception {
		// Only the arguments the caller fills in are sent, so one method can serve the different
		// routes that open an app's detail page.
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_APP_DETAIL);	
		addBaseParams(url, null);

		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei);
		url.append("&uuid=" + DeviceInfo.sUuid);
		url.append("&serial=" + DeviceInfo.sSerial);
		if (_pickIdx != null && !"".equals(_pickIdx))
		url.append("&pickidx="+_pickIdx);
		
		if (_tagIdx != null && !"".equals(_tagIdx))
		url.append("&tagidx="+_tagIdx);
		
		if (_snsCode != null && !"".equals(_snsCode))
		url.append("&sns="+_snsCode);
		
		if (_snsId != null && !"".equals(_snsId))
		url.append("&snsuserid="+_snsId);
		
		if (_type != null && !"".equals(_type))
		url.append("&type="+_type);
		
		if (_appIdx != null && !"".equals(_appIdx))
		url.append("&appidx="+_appIdx);
		
		if (_friendCount != null && !"".equals(_friendCount))
		url.append("&friendcount="+_friendCount);

		if (_routeCode != null && !"".equals(_routeCode))
			url.append("&routecode="+_routeCode);

		return url.toString();
	}

	/** PickList Url
	 * @throws Exception
	 */
	public String getGetTypePickListUrl() throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_PICK_LIST);	
		addBaseParams(url, null);

		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei);
		url.append("&uuid=" + DeviceInfo.sUuid);
		url.append("&serial=" + DeviceInfo.sSerial);
		return url.toString();
	}
	
	/** PickListMore Url
	 * @throws Exception
	 */
	public String getGetTypePickListMoreUrl(String _currentPage, String _pickIdx) throws Exception {
		// currentpage and pickidx are both optional and are appended only when non-empty.
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_PICK_LIST_MORE);	
		addBaseParams(url, null);

		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei); 
		url.append("&uuid=" + DeviceInfo.sUuid);
		url.append("&serial=" + DeviceInfo.sSerial);
		
		if (_currentPage != null && !"".equals(_currentPage))
		url.append("&currentpage="+_currentPage);
		
		if (_pickIdx != null && !"".equals(_pickIdx))
		url.append("&pickidx="+_pickIdx);
		
		return url.toString();
	}
	
	/** Nation Choice Url
	 * @throws Exception
	 */
	public String getGetTypeNationChoiceUrl() throws Exception {
		// The nation choice request carries only the base parameters, with no nation or language,
		// because those are what it is used to choose.
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_NATION_CHOICE);	
		addBaseParams(url, null);
		return url.toString();
	}
	
	/** Support Check Url
	 * @throws Exception
	 */
	public String getGetTypeSupportCheckUrl(String _mccmnc) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_SUPPORT_CHECK);	
		// The caller's mccmnc is passed through, so support can be checked for an operator code
		// other than the one DeviceInfo holds; an empty value falls back to the device's.
		addBaseParams(url, _mccmnc);
		return url.toString();
	}
	
	/** Widget List Url
	 * @throws Exception
	 */
	public String getGetTypeWidgetListUrl(String _pageCode) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_WIDGET_LIST);	
		addBaseParams(url, null);

		// The widget list sends the same identity fields as the app list, with only an optional
		// page code after them.
		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei);
		url.append("&uuid=" + DeviceInfo.sUuid);
		url.append("&serial=" + DeviceInfo.sSerial);
		
		 if (_pageCode != null && !"".equals(_pageCode))
		 url.append("&pagecode="+_pageCode);
		 
		return url.toString();
	}

	/** Send Download Cnt
	 * @throws Exception
	 */
	public String getGetTypeDownloadCntUrl(String _appIdx, String _pickIdx, String _marketUrl, String _routeCode) throws Exception {
		StringBuffer url = new StringBuffer();
		// The download count sends only uuid beyond the base parameters, with no nation, language,
		// imei or serial.
		url.append (DeviceInfo.sReadServerAddr +OPEN_API_SEND_DOWNLOAD_CNT);	
		addBaseParams(url, null);

		url.append("&uuid=" + DeviceInfo.sUuid);
		if (_marketUrl != null && !"".equals(_marketUrl))
		url.append("&market="+URLEncoder.encode(_marketUrl, "UTF-8"));
		if (_routeCode != null && !"".equals(_routeCode))
		url.append("&routecode="+_routeCode); 
		if (_pickIdx != null && !"".equals(_pickIdx))
		url.append("&pickidx="+_pickIdx);
		if (_appIdx != null && !"".equals(_appIdx))
		url.append("&appidx="+_appIdx);

		return url.toString();
	}
	
	/** Comment List Url
	 * @throws Exception
	 */
	public String getGetTypeCommentListUrl(String _appIdx, String _curPage) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr + OPEN_API_COMMENT_LIST);	
		addBaseParams(url, null);

		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei);
		url.append("&uuid=" + DeviceInfo.sUuid);
		url.append("&serial=" + DeviceInfo.sSerial );
		if (_appIdx != null && !"".equals(_appIdx)) 
		url.append("&appidx=" + URLEncoder.encode(_appIdx, "UTF-8"));
		if (_curPage != null && !"".equals(_curPage)) 
		url.append("&currentpage=" + _curPage);
		
		return url.toString();
	}
	
	/** Friend List Url
	 * @throws Exception
	 */
	public String getGetTypeFriendListUrl(String _appIdx, String _curPage, String _snsCode, String _snsId) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr + OPEN_API_FRIEND_LIST);	
		// The friend list sends uuid and the SNS identity, but no nation or language.
		addBaseParams(url, null);

		url.append("&uuid=" + DeviceInfo.sUuid); 
		
		if (_appIdx != null && !"".equals(_appIdx)) 
		url.append("&appidx=" + _appIdx);
		
		if (_curPage != null && !"".equals(_curPage)) 
		url.append("&currentpage=" + _curPage);
		
		if (_snsCode != null && !"".equals(_snsCode)) 
		url.append("&sns=" + _snsCode);
		
		if (_snsId != null && !"".equals(_snsId)) 
		url.append("&snsuserid=" + _snsId);
		
		return url.toString();
	}
	
	/** Notice List Url
	 * @throws Exception
	 */
	public String getGetTypeNoticeListUrl(String _curPage) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr + OPEN_API_NOTICE_LIST);	
		addBaseParams(url, null);
		
		// Notice requests send the language under the key "locale" instead of "language", with the
		// same DeviceInfo.sLanguage value.
		url.append("&locale=" + DeviceInfo.sLanguage);
		
		url.append("&uuid=" + DeviceInfo.sUuid);  
		
		if (_curPage != null && !"".equals(_curPage)) 
		url.append("&currentpage=" + _curPage);
		
		return url.toString();
	}
	
	/** Notice Content Url
	 * @throws Exception
	 */
	public String getGetTypeNoticeContentUrl(String _noticeIdx) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr + OPEN_API_NOTICE_CONTENT);	
		addBaseParams(url, null);
		
		url.append("&locale=" + DeviceInfo.sLanguage);
		url.append("&uuid=" + DeviceInfo.sUuid);  
		
		if (_noticeIdx != null && !"".equals(_noticeIdx)) 
		url.append("&idx=" + _noticeIdx);

		return url.toString();
	}
	
	/** Info List Url
	 * @throws Exception
	 */
	public String getGetTypeInfoListUrl(String _curPage) throws Exception {
		StringBuffer url = new StringBuffer();
		url.append (DeviceInfo.sReadServerAddr + OPEN_API_INFO_LIST);	
		addBaseParams(url, null);
		
		// The info list sends serial but no imei, alongside nation, language and uuid.
		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&serial=" + DeviceInfo.sSerial );
		url.append("&uuid=" + DeviceInfo.sUuid);  
		
		if (_curPage != null && !"".equals(_curPage)) 
		url.append("&currentpage=" + _curPage);
		
		return url.toString();
	}
	
	/** New Terms Url
	 * @throws Exception
	 */
	public String getGetTypeNewTermsUrl() throws Exception {
	  StringBuffer url = new StringBuffer();
	  url.append (DeviceInfo.sReadServerAddr + OPEN_API_NEW_TERMS);	
	  addBaseParams(url, null);
		
	  // New terms sends only nation and language after the base parameters, with no device
	  // identifiers.
	  url.append("&nation=" + DeviceInfo.sNation);
	  url.append("&language=" + DeviceInfo.sLanguage);

	  return url.toString();
  	}
	
	/** Set Item And Banner Click Cnt
	 * @throws Exception
	 */
	public String getGetTypeSetItemAndBannerClickCnt(String _eventName, String _Index) throws Exception {
	  StringBuffer url = new StringBuffer();
	  // Click counts for items and banners share one endpoint. The event name tells them apart,
	  // and the item or banner index travels under the generic key "param1".
	  url.append (DeviceInfo.sReadServerAddr + OPEN_API_SET_OUTLINK_CNT);	
	  addBaseParams(url, null);
		
	  url.append("&nation=" + DeviceInfo.sNation);
	  
	  if (_eventName != null && !"".equals(_eventName)) 
		url.append("&eventname=" + _eventName);
	  
	  if (_Index != null && !"".equals(_Index)) 
		url.append("&param1=" + _Index);
	  
	  return url.toString();
  }
	
	/** Get Info Detail Url
	 * @throws Exception
	 */
	public String getGetTypeGetInfoDetail(String _infoIndex) throws Exception {
	  StringBuffer url = new StringBuffer();
	  url.append (DeviceInfo.sReadServerAddr + OPEN_API_GET_INFO_DETAIL);	
	  addBaseParams(url, null);
		
	  url.append("&nation=" + DeviceInfo.sNation);
	  url.append("&language=" + DeviceInfo.sLanguage);
	  url.append("&uuid=" + DeviceInfo.sUuid);  
	  
	  if (_infoIndex != null && !"".equals(_infoIndex)) 
		url.append("&infoidx=" + _infoIndex);

	  return url.toString();
  	}
	
	/** Comment Write Url
	 * @throws Exception
	 */
	public String getGetTypeCommentWriteUrl(String _appIdx, String _snsCode, String _snsId, String _snsName , String _snsContent) throws Exception {
		StringBuffer url = new StringBuffer();
		// Comment writes go to the write server and repeat the full device identity of the read
		// requests.
		url.append (DeviceInfo.sWriteServerAddr + OPEN_API_COMMENT_WRITE);	
		addBaseParams(url, null);
		
		url.append("&nation=" + DeviceInfo.sNation);
		url.append("&language=" + DeviceInfo.sLanguage);
		url.append("&imei=" + DeviceInfo.sImei);
		url.append("&uuid=" + DeviceInfo.sUuid);  
		url.append("&serial=" + DeviceInfo.sSerial);
		
		if (_appIdx != null && !"".equals(_appIdx)) 
		url.append("&appidx=" + _appIdx);
		
		if (_snsCode != null && !"".equals(_snsCode)) 
		url.append("&sns=" + _snsCode);
		
		if (_snsId != null && !"".equals(_snsId)) 
		url.append("&snsuserid=" + _snsId);
		
		// name and content are appended exactly as given, unlike the keyword in
		// getGetTypeAppListUrl, so any encoding they need must already be applied by the caller.
		if (_snsName != null && !"".equals(_snsName)) 
		url.append("&name=" + _snsName);
		
		if (_snsContent != null && !"".equals(_snsContent)) 
		url.append("&content=" + _snsContent);
		
		return url.toString();
	}
	
	/** Comment Modify Url
	 * @throws Exception
	 */
	public String getGetTypeCommentModifyUrl(String _appIdx, String _snsCode, String _snsId, String _snsName , String _snsContent, String _commentId) throws Exception {
	  StringBuffer url = new StringBuffer();
	  url.append (DeviceInfo.sWriteServerAddr + OPEN_API_COMMENT_MODIFY);	
	  addBaseParams(url, null);	
	  url.append("&nation=" + DeviceInfo.sNation);
	  url.append("&language=" + DeviceInfo.sLanguage);
	  url.append("&imei=" + DeviceInfo.sImei);
	  url.append("&uuid=" + DeviceInfo.sUuid);  
	  url.append("&serial=" + DeviceInfo.sSerial);

	  // Modify sends the same fields as write and adds commentid to name the comment being
	  // changed.
	  if (_appIdx != null && !"".equals(_appIdx)) 
	  url.append("&appidx=" + _appIdx);  
	  
	  if (_snsCode != null && !"".equals(_snsCode)) 
	  url.append("&sns=" + _snsCode);
	  
	  if (_snsId != null && !"".equals(_snsId)) 
	  url.append("&snsuserid=" + _snsId);
	  
	  if (_snsName != null && !"".equals(_snsName)) 
	  url.append("&name=" + _snsName);
	  
	  if (_snsContent != null && !"".equals(_snsContent)) 
	  url.append("&content=" + _snsContent);
	  
	  if (_commentId != null && !"".equals(_commentId)) 
	  url.append("&commentid=" + _commentId);

	  return url.toString();
  }
	
	/** Add Like Url
	 * @throws Exception
	 */
	public String getGetTypeAddLikeUrl(String _packageName, String _snsId, String _appidx) throws Exception {
	  StringBuffer url = new StringBuffer();
	  // A like is identified by package name, SNS user and app index. Each is optional, so the
	  // server receives whichever the caller has.
	  url.append (DeviceInfo.sWriteServerAddr + OPEN_API_ADD_LIKE);	
	  addBaseParams(url, null);	
	  url.append("&nation=" + DeviceInfo.sNation);
	  url.append("&language=" + DeviceInfo.sLanguage);
	  url.append("&imei=" + DeviceInfo.sImei);
	  url.append("&uuid=" + DeviceInfo.sUuid);  
	  url.append("&serial=" + DeviceInfo.sSerial);

	  if (_packageName != null && !"".equals(_packageName)) 
	  url.append("&packagename=" + _packageName);  
	  
	  if (_snsId != null && !"".equals(_snsId)) 
	  url.append("&snsuserid=" + _snsId);
	  
	  if (_appidx != null && !"".equals(_appidx)) 
	  url.append("&appidx=" + _appidx);
	

	  return url.toString();
 }
	
	/** Comment Delete Url
	 * @throws Exception
	 */
	public String getGetTypeCommentDeleteUrl(String _snsId, String _commentId) throws Exception {
	  StringBuffer url = new StringBuffer();
	  // Delete needs only the device identity, the SNS user and the comment id; it sends no nation
	  // or language.
	  url.append (DeviceInfo.sWriteServerAddr + OPEN_API_COMMENT_DELETE);	
	  addBaseParams(url, null);
		
	  url.append("&imei=" + DeviceInfo.sImei);
	  url.append("&serial=" + DeviceInfo.sSerial);
	  url.append("&uuid=" + DeviceInfo.sUuid);  
		
	  if (_snsId != null && !"".equals(_snsId)) 
		url.append("&snsuserid=" + _snsId);
	  
	  if (_commentId != null && !"".equals(_commentId)) 
		url.append("&commentid=" + _commentId);

	  return url.toString();
	}
	
	/** Set Anonymous Info Url
	 * @throws Exception
	 */
	public String getGetTypeSetAnonymousInfoUrl(String _snsId, String _snsCode, String _isAnonyMous) throws Exception {
	  StringBuffer url = new StringBuffer();
	  // The anonymous flag is sent as whatever string the caller passes and is left out when
	  // empty.
	  url.append (DeviceInfo.sWriteServerAddr + OPEN_API_SET_ANONYMOUS_INFO);	
	  addBaseParams(url, null);
		
	  url.append("&uuid=" + DeviceInfo.sUuid); 
	  
	  if (_snsCode != null && !"".equals(_snsCode)) 
	  url.append("&sns=" + _snsCode);
	  
	  if (_snsId != null && !"".equals(_snsId)) 
	  url.append("&snsuserid=" + _snsId);
	  
	  if (_isAnonyMous != null && !"".equals(_isAnonyMous)) 
	  url.append("&anonymous=" + _isAnonyMous);

	  return url.toString();
	}
	
	/** Set Share Info Url
	 * @throws Exception
	 */
	public String getGetTypeSetShareInfoUrl(String _snsId, String _snsCode, String _isShare) throws Exception {
	  StringBuffer url = new StringBuffer();
	  // The share setting follows the same pattern as the anonymous setting: uuid, SNS code and
	  // user, then the flag under "share_yn".
	  url.append (DeviceInfo.sWriteServerAddr + OPEN_API_SET_SHARE_INFO);	
	  addBaseParams(url, null);
		
	  url.append("&uuid=" + DeviceInfo.sUuid); 
	  
	  if (_snsCode != null && !"".equals(_snsCode)) 
	  url.append("&sns=" + _snsCode);
	  
	  if (_snsId != null && !"".equals(_snsId)) 
	  url.append("&snsuserid=" + _snsId);
	  
	  // An empty _isShare leaves share_yn out of the query entirely rather than sending an empty
	  // value.
	  if (_isShare != null && !"".equals(_isShare)) 
	  url.append("&share_yn=" + _isShare);

	  return url.toString();
	}
}
