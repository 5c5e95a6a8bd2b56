/*
 * String constants for the key-value store and cloud-session protocol. They cover JSON field names
 * and values for results, sync triggers and ids, and the endpoint paths with their query
 * fragments. The nested API interface holds a table of numeric code strings, one per server API.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

public interface KVSConstants {

    // Result
    public static final String RESULT = "result";
    public static final String RESULT_ERROR = "e";
    public static final String RESULT_RCODE = "r";
    /**
     * Success is the string "0", not an int, so compare it with equals against the "r" field's
     * string value.
     */
    public static final String RESULT_RCODE_SUC = "0";

    /**
     * These are the accepted values of the trigger field; ICloudServiceManager.serviceStart takes
     * its trigger as a String.
     */
    public static final String TRIGGER = "trigger";
    public static final String TRIGGER_BACKUP_AUTO = "backup_auto";
    public static final String TRIGGER_BACKUP_MANUAL = "backup_manual";
    public static final String TRIGGER_CLEAR = "clear";
    public static final String TRIGGER_RESTORE = "restore";

    /**
     * Field names under which the id values are sent or read.
     */
    public static final String CTID = "ctid";
    public static final String DID = "did";
    public static final String CDID = "cdid";

    
    /**
     * Paths ending in "?" take a query string, while DELETE and SET already carry their action
     * parameter. COUNT, START and START_TIMESTAMP begin with "&", so they can follow either form.
     */
    public static final String CLOUD_PREPARE = "/cloud/prepare?";
    public static final String CLOUD_START = "/cloud/start?";
    public static final String CLOUD_END = "/cloud/end?";
    public static final String GETKEY = "/kvs/key?";
    public static final String GETKEYS = "/kvs/keys?";
    public static final String UPDATE = "/kvs/updates?";
    public static final String TIMESTAMP = "/kvs/timestamp?";
    public static final String ITEM = "/kvs/item?";
    public static final String ITEMS = "/kvs/items?";
    public static final String DELETE = "/kvs/?action=delete";
    public static final String SET = "/kvs/?action=set";
    public static final String COUNT = "&count=";
    public static final String START = "&start=";
    public static final String START_TIMESTAMP = "&start_timestamp=";

   
    /**
     * The codes are grouped by family, and each family shares its leading digits: cloud_* 81x,
     * kvs_* 21x, user_quota_* 71x, service_* 51x, auth_* 41x and ors_* 31x. They are strings, so
     * compare them with equals rather than parsing them.
     */
    public interface API {
        public static final String cloud_prepare = "810";
        public static final String cloud_start = "811";
        public static final String cloud_end = "812";
        public static final String kvs_key = "210";
        public static final String kvs_keys = "211";
        public static final String kvs_updates = "212";
        public static final String kvs_item = "213";
        public static final String kvs_items = "214";
        public static final String kvs_timestamp = "215";
        public static final String kvs_set = "216";
        public static final String kvs_delete = "217";
        
        public static final String user_quota_total = "710";
        public static final String user_quota_appid = "711";
        public static final String user_quota_user = "712";
        public static final String user_quota_cid = "713";
        public static final String user_quota_device = "714";
        public static final String user_quota_all = "715";
        
        public static final String service_activate = "510";
        public static final String service_activateon = "511";
        public static final String service_deactivate = "512";
        public static final String service_getdevicelist = "513";
        
        public static final String auth_oauth2_getuserinfo = "410";
        public static final String auth_oauth2_getuserinfoweb = "411_";
        
        public static final String ors_create = "310";
        public static final String ors_delete = "311";
        public static final String ors_rename = "312";
        public static final String ors_move = "313";
        public static final String ors_list = "314";
        public static final String ors_upload = "315";
        public static final String ors_download = "316";
        public static final String ors_copy = "317";
        public static final String ors_get = "318";
        public static final String ors_set = "319";
 
        /**
         * The bnr codes run on from 610 through 622, so 620 to 622 belong to bnr rather than
         * forming a separate family.
         */
        public static final String bnr_backupready = "610";
        public static final String bnr_set = "611";
        public static final String bnr_delete = "612";
        public static final String bnr_commit = "613";
        public static final String bnr_rollback = "614";
        public static final String bnr_details = "615";
        public static final String bnr_restoreready = "616";
        public static final String bnr_restorekeys = "617";
        public static final String bnr_restoreitem = "618";
        public static final String bnr_restoreitems = "619";
        public static final String bnr_clear = "620";
        public static final String bnr_clearall = "621";
        public static final String bnr_releasecleared = "622";
        

       
    }
}
