package com.valvivia.android.radar.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.vo.ExclusiveVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

public class DeviceInfo {

	private static String TAG = "DeviceInfo";

	// 정보들을 얻어오기 위한 클래스
	private static DeviceInfo instance = new DeviceInfo();

	private DeviceInfo() {}

	public static DeviceInfo getInstance() {
		return instance;
	}

	// 설정 파일: 앱 전용 폴더 안 (setDeviceInfo 에서 정해진다)
	private static String PROPERTY_FILE = "";

	// 버전 정보
	public static String sVersionname = "";

	// 국가 코드 - 수동설정
	public static String sNation = "";

	// 언어 코드 - 수동설정
	public static String sLanguage = "";

	// 디바이스의 화면 해상도 - 자동설정 - 수동설정
	public static int sResolution = 0;

	// 디바이스의 화면 dpi - 자동설정 - 수동설정
	public static int sLcdDensity = 0;

	// 디바이스의 SDK version - 자동설정 - 수동설정
	public static int sSdkVersion = 0;

	// 디바이스의 MCC/MNC
	public static String sMccMnc = "";

	// 디바이스 IMEI
	public static String sImei = "";

	// 디바이스의 UUID(Universally Unique Identifier)
	public static String sUuid = "";

	// 디바이스의 화면 사이즈(inch) - 자동설정 - 수동설정
	public static double sScreenSize = 0;

	// 디바이스 모델
	public static String sModel = "";

	// 디바이스의 serial 번호
	public static String sSerial = "";

	public static ExclusiveVo sExclusive = null;

	// 디바이스의 App Icon 라운드 처리 - 기본 : 20
	public static int sAppIconRoundConner = 20;

	// 디바이스의 read 서버 정보
	public static String sReadServerAddr = "";

	// 디바이스의 write 서버 정보
	public static String sWriteServerAddr = "";

	// 이미지 파일 루트 서버 정보
	public static String sImgRootServerAddr = "";

	// APK 파일 서버 정보
	public static String sApkFileServerAddr = "";

	// 업데이트 테스트 서버
	public static String sTestSelfupgrade = "";

	public static int sUpgrade_INIT = 0;
	public static int sUpgrade_PROGRESS = 1;
	public static int sUpgrade_END = 2;
	public static int sIsCheckUpgrade = sUpgrade_INIT;

	/**
	 * 디바이스가 wifionly 에코 시스템인지 체크
	 */
	public static boolean sIsWifiOnlyDevice = false;

	/**
	 * 디버그 모드 여부 (설정 파일이 있으면 true).
	 */
	public static boolean sIsDebugMode = false;

	public static String sPhoneGid ="";		// get GID
	public static String sSalesCode ="";	// Sales Code (ro.csc.sales_code)
	public static String sIsCdmaPhoneType ="false";	// 외부 설정 값에서 CDMA 폰 여부

	public static boolean sUseProtocolCaching = true;

	public static void setUpgradeStatus(int status) {
		sIsCheckUpgrade = status;
	}

	public static int getUpgradeStatus() {
		return sIsCheckUpgrade;
	}

	/**
	 * sVersionname, sNation, sLanguage, sResolution, sLcdDensity, sSdkVersion,
	 * sMccMnc, sImei, sUuid, sScreenSize, sModel, sSerial, sReadServerAddr,
	 * sWriteServerAddr, sImgRootServerAddr, sApkFileServerAddr, sTestSelfupgrade
	 * 초기화
	 * @param context
	 */
	public static void setDeviceInfo(Context context) {
		String useProtocolCachingStr = "";

		// 앱 아이콘 라운드 값
		sAppIconRoundConner = context.getResources().getInteger(R.integer.app_icon_roundConner);

		// Locale
		FileInputStream fis = null;
		Locale lc = context.getResources().getConfiguration().locale;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();


		try {
			PROPERTY_FILE = new File(context.getFilesDir(), "ssuggest.properties").getAbsolutePath();
			File propertyFile = new File(PROPERTY_FILE);
			if (propertyFile.exists()) {
				Properties properties = new Properties();
				fis = new FileInputStream(propertyFile);
				properties.load(fis);


				// MCC/MNC 결정
				sMccMnc = properties.getProperty("mccmnc");
				sModel = properties.getProperty("model");

				// 국가코드 (String)
				sNation = properties.getProperty("nation");
				// 언어코드 (String)
				sLanguage = properties.getProperty("language");

				sTestSelfupgrade = properties.getProperty("selfupgrade");

				try{
					// 화면 해상도 (Min)(int)
					sResolution = Integer.parseInt(properties.getProperty("resolution","0"));
					// LCD 밀도 (int)
					sLcdDensity = Integer.parseInt(properties.getProperty("lcdDensity","0"));
					// SDK 버전 코드 (int)
					sSdkVersion = Integer.parseInt(properties.getProperty("sdkVersion","0"));
					// 화면 사이즈(inch) (String)
					sScreenSize = Double.parseDouble(properties.getProperty("screenSize","0"));
				} catch (Exception e) {
					Log.d("DeviceInfo setDeviceInfo", "Parsed error because porperties is not found");
				}
				// 사용자 IMEI(String)
				sImei = properties.getProperty("imei");
				// uuid(String)
				sUuid = properties.getProperty("uuid");
				// Android 고유 id(Build.SERIAL)(String)
				sSerial = properties.getProperty("serial");
				// 읽기 서버(String)
				sReadServerAddr = properties.getProperty("readServerAddr");
				// 쓰기 서버(String)
				sWriteServerAddr = properties.getProperty("writeServerAddr");
				// 이미지 루트 서버(String)
				sImgRootServerAddr = properties.getProperty("imgRootServerAddr");
				// APK 파일 서버(String)
				sApkFileServerAddr = properties.getProperty("apkFileServerAddr");

				sPhoneGid = properties.getProperty("phoneGid","");

				sSalesCode = properties.getProperty("salesCode","");

				sIsCdmaPhoneType = properties.getProperty("isCdmaPhoneType","");

				useProtocolCachingStr = properties.getProperty("useProtocolCaching", "true");

				sIsDebugMode = true;
			}

			// Model
			if(sModel == null || "".equals(sModel)) {
				sModel = Build.MODEL;
			}

			// Nation
			if(lc != null && (sNation == null || "".equals(sNation))) {
				sNation = lc.getCountry();
			}

			// Language
			if(lc != null && (sLanguage == null || "".equals(sLanguage))) {
				sLanguage = lc.getLanguage();
			}

			// Resolution
			if(sResolution==0 && dm !=null) {
				sResolution = Math.min(dm.widthPixels, dm.heightPixels);
			}
			if(sResolution==552) {
				sResolution = 600;
			}
			if(sResolution==752) {
				sResolution = 800;
			}
			if(sResolution==736) {
				sResolution = 800;
			}

			// LcdDensity
			if(sLcdDensity==0 && dm !=null) {
				sLcdDensity = dm.densityDpi;
			}

			// SdkVersion
			if(sSdkVersion==0) {
				sSdkVersion = Build.VERSION.SDK_INT;
			}

			// ScreenSize
			if(sScreenSize == 0 && dm != null) {
				sScreenSize = Math.sqrt(Math.pow(dm.widthPixels, 2) + Math.pow(dm.heightPixels, 2)) / sLcdDensity;
			}

			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			// IMEI - hashCode 사용
			if(tm != null && (sImei == null || "".equals(sImei))) {
				try {
					sImei = tm.getDeviceId().hashCode()+"";
				} catch (Exception e) {
					// imei가 null인 경우 error가 발생한다.
					Log.w("Deviceinfo", "imei is null");
				}
			}


			// Serial
			if(sSerial == null || "".equals(sSerial)) {
				sSerial = Build.SERIAL;
			}
			// ReadServer
			if(sReadServerAddr == null || "".equals(sReadServerAddr)) {
				sReadServerAddr = context.getString(R.string.base_url_read);
			}
			// WriteServer
			if(sWriteServerAddr == null || "".equals(sWriteServerAddr)) {
				sWriteServerAddr = context.getString(R.string.base_url_write);
			}
			// ImgRoot
			if(sImgRootServerAddr == null || "".equals(sImgRootServerAddr)) {
				sImgRootServerAddr = context.getString(R.string.file_root);
			}
			// ApkFile
			if(sApkFileServerAddr == null || "".equals(sApkFileServerAddr)) {
				sApkFileServerAddr = context.getString(R.string.apk_download_url);
			}


			// version name 설정
			try {
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				if(version !=null ) {
					sVersionname = version;
				}
			} catch (Exception e) {
			}


			// mccmnc 설정 - 수동 설정 값 우선, 없으면 SIM/시스템 속성 값, 그래도 없으면 저장된 값을 사용한다.
			do {
				if(sMccMnc != null && sMccMnc.length() >= 3) {
					setPreferenceMccMnc(context, sMccMnc);
					break;
				}

				if(tm != null) {
					sMccMnc = tm.getSimOperator();

		            // SIM 운영자 정보가 없는 경우 시스템 속성에서 검색 해 본다
		            if (sMccMnc == null || "".equals(sMccMnc) || "00000".equals(sMccMnc)) {
		            	sMccMnc = SystemProperties.get("gsm.sim.operator.numeric", "");
		            	SSLog.seci(TAG, "gsm.sim.operator.numeric : " + sMccMnc);
		            }
		            
		            // 해당 정보를 못 가져오는 경우 Cdma 정보를 한 번 더 검색 해 본다
		            if (sMccMnc == null || "".equals(sMccMnc) || "00000".equals(sMccMnc)) {
		            	sMccMnc = SystemProperties.get("gsm.operator.numeric.cdma", "");
		            	SSLog.seci(TAG, "gsm.operator.numeric.cdma : " + sMccMnc);
		            }

		            // 해당 정보를 못 가져오는 경우 Ruim 정보를 한 번 더 검색 해 본다
		            if (sMccMnc == null || "".equals(sMccMnc) || "00000".equals(sMccMnc)) {
		            	sMccMnc = SystemProperties.get("gsm.ruim.operator.numeric", "");
		            	SSLog.seci(TAG, "gsm.ruim.operator.numeric : " + sMccMnc);
		            }

		           	// 해당 정보를 못 가져오는 경우 Sim 1번째 정보를 한 번 더 검색 해 본다
		            if (sMccMnc == null || "".equals(sMccMnc) || "00000".equals(sMccMnc)) {
		            	sMccMnc = SystemProperties.get("gsm.sim.operator.numeric_1", "");
		            	SSLog.seci(TAG, "gsm.sim.operator.numeric_1 : " + sMccMnc);
		            }
		            
					if(sMccMnc != null && sMccMnc.length() >= 3) {
						setPreferenceMccMnc(context, sMccMnc);
						break;
					}
				}

				// 저장 된 값을 사용하고 sNation 에 세팅 한다.
				SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				if (pref != null) {
					sMccMnc = pref.getString("mccmnc", "");
					if (sMccMnc != null && sMccMnc.length() >= 3)
						sNation = sMccMnc.substring(0, 3);
				}
			} while(false);

			// uuid(Android)
			if(sUuid == null || "".equals(sUuid)) {
				sUuid = DeviceInfo.GetDevicesUUID(context);
			}

			// isWifiOnlyDevice
			if(tm != null) {
				if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && tm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
					sIsWifiOnlyDevice = true;
				} else {
					sIsWifiOnlyDevice = false;
				}
			}
			
			if(sPhoneGid == null || "".equals(sPhoneGid)) {
				// GID gets from Phone Application
				sPhoneGid = getGID(context);
			}
			
			if(sSalesCode == null || "".equals(sSalesCode)) {
				// ro.csc.sales_code (Sales code : CHN / CHU)
				sSalesCode = SystemProperties.get("ro.csc.sales_code", "");
			}
			
			if(sIsCdmaPhoneType == null || "".equals(sIsCdmaPhoneType)) {
				// CDMA 폰 여부
				if(isCdmaPhoneType()) {
					sIsCdmaPhoneType = "true";
				} else {
					sIsCdmaPhoneType = "false";
				}				
			}
			
			if(useProtocolCachingStr != null && "false".equals(useProtocolCachingStr)){
				sUseProtocolCaching = false;
			}else{
				sUseProtocolCaching = true;
			}

			SSLog.seci(TAG, "===============================================");
			SSLog.seci(TAG, "mccmnc : " + sMccMnc);
			SSLog.seci(TAG, "gid    : " + sPhoneGid);
			SSLog.seci(TAG, "nation : " + sNation);
			SSLog.seci(TAG, "sales_code : " + sSalesCode);
			SSLog.seci(TAG, "model : " + sModel);
			SSLog.seci(TAG, "nation : " + sNation);
			SSLog.seci(TAG, "language : " + sLanguage);
			SSLog.seci(TAG, "Selfupgrade : " + sTestSelfupgrade);
			SSLog.seci(TAG, "resolution : " + sResolution);
			SSLog.seci(TAG, "lcdDensity : " + sLcdDensity);
			SSLog.seci(TAG, "sdkVersion : " + sSdkVersion);
			SSLog.seci(TAG, "screenSize : " + sScreenSize);
			SSLog.seci(TAG, "imei : " + sImei);
			SSLog.seci(TAG, "uuid : " + sUuid);
			SSLog.seci(TAG, "serial : " + sSerial);
			SSLog.seci(TAG, "readServerAddr : " + sReadServerAddr);
			SSLog.seci(TAG, "writeServerAddr : " + sWriteServerAddr);
			SSLog.seci(TAG, "imgRootServerAddr : " + sImgRootServerAddr);
			SSLog.seci(TAG, "apkFileServerAddr : " + sApkFileServerAddr);
			SSLog.seci(TAG, "isDebugMode : " + sIsDebugMode);
			SSLog.seci(TAG, "isCdmaPhoneType : " + sIsCdmaPhoneType);
			SSLog.seci(TAG, "useProtocolCaching : " + sUseProtocolCaching);

			SSLog.seci(TAG, "================================================");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Debug 모드 여부 설정 파일 존재 여부 체크
	 */
	public static boolean isTestConfigFileExists() {
		File propertyFile = new File(PROPERTY_FILE);
		return propertyFile.exists();
	}
	
	private static void setPreferenceMccMnc(Context context, String mccmnc) {
		if(mccmnc != null && mccmnc.length() >= 3 ) {
			// 선 저장
			SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("mccmnc", mccmnc);
			sNation = mccmnc.substring(0, 3);
			edit.commit();
		}
	}

	public static void setMccMnc(Context context, String mccmnc) {
		if(context != null && mccmnc != null && mccmnc.length() >= 3) {
			sMccMnc = mccmnc;
			setPreferenceMccMnc(context, sMccMnc);
		}
	}

	static public boolean isTablet() {
		if(DeviceInfo.sScreenSize > 6.0) {
			return true;
		} else {
			return false;
		}
	}

	static public boolean isMccChina() {
		try {
			if(sNation.startsWith("460")||sMccMnc.startsWith("460")){
				return true;
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return false;
	}

	static public boolean isSalesCodeChina() {
		try {
			return "CHN".equals(sSalesCode) || "CHU".equals(sSalesCode) || "CHM".equals(sSalesCode) || "CTC".equals(sSalesCode) || isMccChina();
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return false;
	}

	public static boolean isFullHDDevice(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if(Math.min(dm.widthPixels, dm.heightPixels) >= 1080){
			return true;
		}
		return false;
	}

	/**
	 * 검은색 아이콘을 사용하는 기기인지 모델명으로 체크
	 */
	public static boolean isUsingBlackIconDevice(Context context){
		String[] listOfUsingBlackIconDevice = {
			"SHW-M250",
			"SHV-E270"
		};

		if (sModel.length() <= 0) {
			sModel = Build.MODEL;
		}
		
		for(int i=0; i<listOfUsingBlackIconDevice.length; i++){
			if(sModel.contains(listOfUsingBlackIconDevice[i]))
				return true;
		}
		return false;
	}

	/**
	 * uuid 생성
	 * 
	 * @param context
	 * @return
	 */
	static public String GetDevicesUUID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
	
	// GID gets from Phone Application
	public static String getGID(Context context){
		String gid = "";
		Context phoneContext;
		try {
			phoneContext = context.createPackageContext(
					"com.android.phone",
					Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);

			if(phoneContext == null){
				SSLog.d(TAG, "Unable to get phone context");
			}
			else{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(phoneContext);

				if(preferences != null){
					SSLog.d(TAG, "get phone shared preference");
					gid = preferences.getString("key_gid1","");
				}
				
				SSLog.d(TAG, "get GID : "+gid);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gid;
	}
	
	/**
	 * 해당 기기가 CDMA 폰인지 검색 (ril.ICC_TYPE 값 사용)
	 */
	public static boolean isCdmaPhoneType(){
		boolean result = false;
		try{
			String phoneTypeStr = SystemProperties.get("ril.ICC_TYPE", "0");

			int phoneType = Integer.parseInt(phoneTypeStr);
			SSLog.i(TAG, "Phone Type : "+phoneType);
			SSLog.i(TAG, "getPhoneType() : "+TelephonyManager.getDefault().getPhoneType());
			if(phoneType == 4 || phoneType == 5 || phoneType == 6 ){
				result = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Navigation bar 여부 체크 (태블릿만 판단)
	 * @param context
	 * @return
	 */
	public static boolean hasNavigationBar(Context context){

		boolean result = false;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int height = dm.heightPixels;

		/**
		 * LCD 사이즈에 따라 Navigation bar 차지 공간이 틀린 경우 고려
		 */
		if(DeviceInfo.isTablet()){
			if(height == 800){
				// Navigation bar 없음
			} else if(height == 1280){
				// Navigation bar 없음
			} else {
				result = true;
			}
		} else {
			// 폰의 경우 항상 false
			if(dm.heightPixels == 1184){
			}else if(dm.widthPixels == 1196){
			}
		}

		return result;
	}
}
