/*
 * String keys grouped by prefix, FILE_, ACTION_ and PARAM_, followed by further field and result
 * keys. Every value is a compile-time constant, so Java copies it into each class that reads it;
 * after changing one, rebuild every caller or it keeps the old text. Some names share the same
 * text, such as FILE_LOGIN and PARAM_LOGIN, which are both "login", so the text alone cannot tell
 * which constant produced it.
 */
package net.zenvevan.ifamily.data;

public class PHP_Constants {

	/**
	 * Values are matched as exact, case-sensitive text; FILE_UPLOAD_DEVICE_DATA holds
	 * "uploadDeviceData2", with a suffix its name lacks, so search by value when tracing where it
	 * is used.
	 */
	public static final String FILE_GET_EKG = "getEKG";
	public static final String FILE_LOGIN = "login";
	public static final String FILE_DOCTOR = "doctor";
	public static final String FILE_USER_DATA = "userData";
	public static final String FILE_USER_DATA_V2 = "userDataV2";
	public static final String FILE_UPLOAD_DEVICE_DATA = "uploadDeviceData2";
	public static final String FILE_MESSAGE = "message";
	public static final String FILE_USER_DEVICE = "userDevice";
	public static final String FILE_MEDICAL_HISTORY = "medicalHistory";
	public static final String FILE_MEMBER = "member";
	public static final String FILE_REPORT = "report";
	public static final String FILE_VERSION = "version";
	public static final String FILE_DEVICE = "device";
	public static final String FILE_SERVICE = "service";
	public static final String FILE_PROMOTION = "promotion";

	/**
	 * Action values mix camelCase and snake_case, for example "getList" beside "get_detail", so
	 * keep each spelling exactly as written when adding or changing one.
	 */
	public static final String ACTION_ACTIVATE = "activate";
	public static final String ACTION_BIND = "bind";
	public static final String ACTION_GET = "get";
	public static final String ACTION_GET_BP_DATA = "getBpData";
	public static final String ACTION_GET_DYN_BP_DATA = "getDynBpData";
	/**
	 * The casing differs from ACTION_GET_DYN_BP_DATA: "getDynBpData" versus "getDynBPData3", so
	 * the two differ by more than the trailing 3.
	 */
	public static final String ACTION_GET_DYN_BP_DATA_3 = "getDynBPData3";
	public static final String ACTION_GET_USER_SUMMARY = "getUserSummary";
	public static final String ACTION_GET_SCREEN_DATA = "getScreenData";
	public static final String ACTION_GET_DATA_DETAIL = "get_data_detail";
	public static final String ACTION_GET_DETAIL = "get_detail";
	public static final String ACTION_GET_HISTORY_DATA = "get_history_data";
	public static final String ACTION_GET_EKG_DATA = "getEkgData";
	public static final String ACTION_GET_LIST = "getList";
	public static final String ACTION_GET_TYPE = "getType";
	public static final String ACTION_GET_LEVELS = "getLevels";
	public static final String ACTION_GET_TYPES = "getTypes";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_DELETE = "delete";
	/**
	 * The value carries a "patient_" prefix that the constant name omits.
	 */
	public static final String ACTION_GET_SOLUTION = "patient_get_solution";
	public static final String ACTION_UNLOCK_SOLUTION = "unlock_solution";
	public static final String ACTION_UNLOCK_REPORT = "unlock_report";
	public static final String ACTION_REGISTER_CONFIRMATION = "send_register_confirmation_number";
	public static final String ACTION_GET_USER_REPORT = "get_user_report";
	public static final String ACTION_GET_DYN_BP_LIST = "getDynBPList";
	public static final String ACTION_GET_SCORE_LIST = "getScoreList";
	public static final String ACTION_MEMBER_ADD = "member_add";
	public static final String ACTION_MEMBER_GET = "member_get";
	public static final String ACTION_GET_DESC = "get_desc";
	public static final String ACTION_GET_PROMO_URL = "get_promotional_url";
	public static final String ACTION_GET_RENEW_PERIODS = "get_renewal_period";
	public static final String ACTION_MEMBER_MODIFY = "member_modify";
	public static final String ACTION_SEND_RESET_CONFIRMATION = "send_reset_confirmation_number";
	public static final String ACTION_RESET_PASSWORD = "reset_password";
	public static final String ACTION_CREATE_WECHAT_ORDER = "create_wechat_order";


	/**
	 * A comparison with SUCCESS matches only the exact lowercase text "success".
	 */
	public static final String RET_TYPE = "ret_type";
	public static final String SUCCESS = "success";

	public static final String PARAM_LOGIN = "login";
	public static final String PARAM_MEMBER_ID = "memberId";
	public static final String PARAM_USER_ID = "userId";
	public static final String PARAM_BP_ID = "bpId";
	public static final String PARAM_EKG_ID = "ekgId";
	/**
	 * Same text as FILE_VERSION, just as PARAM_LOGIN shares "login" with FILE_LOGIN.
	 */
	public static final String PARAM_VERSION = "version";
	public static final String PARAM_START_DATE = "start_date";
	public static final String PARAM_END_DATE = "end_date";
	public static final String PARAM_DATA_TYPE = "dataType";
	public static final String PARAM_BP_DEVICE = "bp_device";
	public static final String PARAM_BP_MODEL = "bpModel";
	public static final String PARAM_EKG_MODEL = "ekgModel";
	public static final String PARAM_EKG_DEVICE = "ekg_device";
	public static final String PARAM_DATA = "data";
	/**
	 * From here the data-type keys are upper case with underscores, unlike the camelCase parameter
	 * keys above; for example, "EKG" versus "ekgId".
	 */
	public static final String PARAM_EKG = "EKG";
	public static final String PARAM_BP_SCREEN = "BP_SCREEN";
	public static final String PARAM_BP_SCREEN_V2 = "BP_SCREEN_V2";
	public static final String PARAM_BP_DYN = "BP_DYN";
	public static final String PARAM_BP_RISK_WARNING = "BP_RISK_WARNING";
	public static final String PARAM_BP_BASIC = "BP_BASIC";
	public static final String PARAM_BP_ALCOHOL = "BP_ALCOHOL" ;
	public static final String PARAM_BP_ALCOHOL_V2 = "BP_ALCOHOL_V2" ;
	public static final String PARAM_BP = "BP" ;
	public static final String PARAM_EKG_V2 = "EKG_V2" ;
	public static final String PARAM_MODIFY_BP_DYN = "MODIFY_BP_DYN" ;
    /**
     * These keys use snake_case, like "start_date", rather than the camelCase of "dataType".
     */
    public static final String PARAM_DEVICE_TYPE = "device_type";
    public static final String PARAM_MEASUREMENT_TYPE = "measurement_type";
    public static final String PARAM_FAMILY_VERSION = "family_version";

	public static final String PARAM_MEMBERS = "members";
	public static final String PARAM_USERS = "users";


    //alcohol model index
    public static final String ALCOHOL_INDEX = "alcohol_index";
    public static final String MEAN_ARTERIAL_PRESSURE = "mean_arterial_pressure";
    public static final String HEART_RATE = "heart_rate";
    public static final String O2_RATE_INDEX = "o2_rate_index";
    public static final String HEART_BURDEN = "heart_burden";
    /**
     * Holds "stroke_index", without the "risk" that appears in the constant name.
     */
    public static final String STROKE_RISK_INDEX = "stroke_index";

    public static final String BALANCE_PAY = "balance_pay";
    /**
     * Holds "balance_renew_service", which is longer than the constant name.
     */
    public static final String BALANCE_RENEW = "balance_renew_service";

    /**
     * Lowercase keys for the two blood-pressure readings.
     */
    public static final String SYSTOLIC = "systolic";
    public static final String DIASTOLIC = "diastolic";

    public static final String FINANCE = "finance";
}
