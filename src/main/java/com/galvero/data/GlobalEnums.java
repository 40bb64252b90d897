/*
 * Groups the app's fixed string identifiers into nested enums. Action, Category and Screen each
 * pair every constant with a short string, set once in the constructor and read back through
 * getName; callers get that string, not the constant's Java name. SystemTags carries its strings
 * through a toString override on each constant instead. ErrorType and CloudProviderType are plain
 * constants with no extra data.
 */
package com.galvero.data;

/**
 * A container only: it has no fields or methods of its own, just the nested enum types.
 */
public class GlobalEnums {
    /**
     * Constants are grouped by the screen or feature named in the comments. Most strings start
     * with a prefix tied to their group, such as "log_" for login or "camstack_" for the camera
     * stack, but some groups use mixed-case prefixes such as "OnB_", "Backup_" or "UserProfile_".
     */
    public enum Action {
        //initial access screen
        INIT_FB("ini_fb"),
        /**
         * getName and name() differ: INIT_GOO.getName() returns "ini_google", while the built-in
         * INIT_GOO.name() and valueOf use "INIT_GOO". Finding a constant from its string therefore
         * means looping over values() and comparing getName.
         */
        INIT_GOO("ini_google"),
        INIT_NEW("ini_new"),
        INIT_LOGIN("ini_login"),
        //login screen
        LOG_EMAIL("log_email"),
        LOG_PASS("log_pass"),
        LOG_VIEWPASS("log_viewpass"),
        LOG_FORGOT("log_forgot"),
        LOG_LOGIN("log_login"),
        LOG_BACK("log_back"),
        //forgot screen
        FORGOT_EMAIL("for_email"),
        FORGOT_SEND("for_send"),
        FORGOT_BACK("for_back"),
        //create account screen
        CREATE_NAME("crea_name"),
        CREATE_NEXT("crea_next"),
        CREATE_EMAIL("crea_email"),
        CREATE_PASS("crea_pass"),
        CREATE_CONFPASS("crea_confpass"),
        /**
         * CREATE_BACK_BTN and CREATE_BACK are two distinct constants with the strings
         * "crea_back_2" and "crea_back"; one cannot stand in for the other.
         */
        CREATE_BACK_BTN("crea_back_2"),
        CREATE_BACK("crea_back"),
        CREATE_CREATE_BTN("crea_create"),
        //tag list screen
        HOME_SEARCH("li_search"),
        HOME_CAM("li_cam"),
        HOME_TRASH("li_trash"),
        HOME_SET("li_set"),
        HOME_TAG("li_tag"),
        HOME_STACK("li_stack"),
        //tag screen
        TAG_BACK("tag_back"),
        TAG_CAM("tag_cam"),
        TAG_LONGSEL("tag_longsel"),
        TAG_SELECT("tag_select"),
        TAG_EDIT("tag_edit"),
        TAG_COVER("tag_cover"),
        TAG_NAME("tag_name"),
        TAG_MENUDEL("tag_menudel"),
        TAG_DELTAG("tag_deltag"),
        TAG_CONFIRMDEL("tag_confirmdel"),
        TAG_CANCELDEL("tag_canceldel"),
        TAG_CANCEL_MENUDEL("tag_cancelmenudel"),
        TAG_PHOTO("tag_photo"),
        TAG_PHOTOSSEL("tag_photossel"),
        TAG_TAGCHANGE("tag_tagchange"),
        TAG_SHARE("tag_share"),
        TAG_TRASH("tag_trash"),
        TAG_MENUSEL("tag_menusel"),
        TAG_SELALL("tag_selall"),
        TAG_DESALL("tag_desall"),
        TAG_SELCANCEL("tag_selcancel"),
        TAG_CLOSE("tag_close"),
        TAG_UNDOTAG("tag_undotag"),
        TAG_UNDOTRASH("tag_undotrash"),

        //detail screen
        DETAIL_SHARE("det_share"),
        DETAIL_TRASH("det_trash"),
        DETAIL_CAM("det_cam"),
        DETAIL_TAG("det_tag"),
        DETAIL_CLOUD("det_cloud"),
        DETAIL_UNTAG("det_untag"),
        DETAIL_LEFT("det_left"),
        DETAIL_RIGHT("det_right"),
        DETAIL_BACK("det_back"),
        DETAIL_UNDOTAG("det_undotag"),
        DETAIL_UNDOTRASH("det_undotrash"),
        //unsorted stack screen
        UNSORTED_TRASH("uns_trash"),
        UNSORTED_CAM("uns_cam"),
        UNSORTED_UNDO("uns_undo"),
        UNSORTED_GRID("uns_grid"),
        UNSORTED_PREV("uns_prev"),
        UNSORTED_NEXT("uns_next"),
        UNSORTED_BACK("uns_back"),
        UNSORTED_SEARCH ("uns_search"),
        UNSORTED_TAG("uns_tag"),
        UNSORTED_SWIPEUP ("uns_swipeup"),
        UNSORTED_SWIPEDOWN ("uns_swipedown"),
        UNSORTED_PHOTO ("uns_photo"),
        //search for a tag screen
        SEARCH_TAG_RECENT ("searchtag_recent"),
        SEARCH_TAG_TYPE ("searchtag_type"),
        SEARCH_TAG_RESULT ("searchtag_result"),
        SEARCH_TAG_NEW ("searchtag_new"),
        SEARCH_TAG_BACK ("searchtag_back"),
        //stacked photos screen
        STACK_GRID_TRASH ("stackg_trash"),
        STACK_GRID_CAM ("stackg_cam"),
        STACK_GRID_TAG ("stackg_tag"),
        STACK_GRID_MENUSEL ("stackg_menusel"),
        STACK_GRID_SELALL ("stackg_selall"),
        STACK_GRID_DESALL ("stackg_desall"),
        STACK_GRID_SELCANCEL ("stackg_selcancel"),
        STACK_GRID_TAPSEL ("stackg_tapsel"),
        STACK_GRID_BACK ("stackg_back"),
        STACK_GRID_UNDOTAG ("stackg_undotag"),
        STACK_GRID_UNDOTRASH ("stackg_undotrash"),
        //search screen
        SEARCH_RECENT ("search_recent"),
        SEARCH_BACK ("search_back"),
        SEARCH_RETURN ("search_return"),
        SEARCH_TYPE ("search_type"),
        SEARCH_RESULT("search_result"),
        SEARCH_PICRESULT("search_picresult"),
        //camera screen
        CAM_CLOSE ("cam_close"),
        CAM_FLASH ("cam_flash"),
        CAM_SWITCH ("cam_switch"),
        CAM_TAG ("cam_tag"),
        CAM_STACK ("cam_stack"),
        CAM_SHUTTER ("cam_shutter"),
        CAM_NOTAG ("cam_notag"),
        //camera stacked photo screen
        CAM_STACK_BACK("camstack_back"),
        CAM_STACK_UNDO("camstack_undo"),
        CAM_STACK_GRID("camstack_grid"),
        CAM_STACK_TRASH("camstack_trash"),
        CAM_STACK_NEXT("camstack_next"),
        CAM_STACK_PREV("camstack_prev"),
        /**
         * Several strings in this group do not mirror their constant names: CAM_STACK_TAG gives
         * "camstack_taptag", CAM_STACK_SEARCH gives "camstack_tapsearch", and the two swipe
         * constants below give "camstack_swsearch" and "camstack_swtrash".
         */
        CAM_STACK_TAG("camstack_taptag"),
        CAM_STACK_SEARCH("camstack_tapsearch"),
        CAM_STACK_SWDOWN("camstack_swsearch"),
        CAM_STACK_SWUP("camstack_swtrash"),
        CAM_STACK_UNTAG("camstack_untag"),
        CAM_STACK_PHOTO("camstack_photo"),
        //camera stacked photo grid screen
        CAM_STACK_GRID_TRASH ("camstackg_trash"),
        CAM_STACK_GRID_TAG ("camstackg_tag"),
        CAM_STACK_GRID_MENUSEL ("camstackg_menusel"),
        CAM_STACK_GRID_SELALL ("camstackg_selall"),
        CAM_STACK_GRID_DESALL ("camstackg_desall"),
        CAM_STACK_GRID_SELCANCEL ("camstackg_selcancel"),
        CAM_STACK_GRID_TAPSEL ("camstackg_tapsel"),
        CAM_STACK_GRID_BACK ("camstackg_back"),
        CAM_STACK_GRID_UNDOTAG ("camstackg_undotag"),
        CAM_STACK_GRID_UNDOTRASH ("camstackg_undotrash"),

        //trash screen
        TRASH_BACK ("trash_back"),
        TRASH_RECOVER ("trash_recover"),
        TRASH_DELETE ("trash_delete"),
        TRASH_MENUSEL ("trash_menusel"),
        TRASH_RECOVERALL ("trash_recoverall"),
        TRASH_DELALL ("trash_delall"),
        TRASH_CANCELBULK ("trash_cancelbulk"),
        TRASH_TAPSEL ("trash_tapsel"),
        /**
         * TRASH_TRAS maps to "trash_trash", so searching the code for the string will not find the
         * constant by its name.
         */
        TRASH_TRAS ("trash_trash"),
        TRASH_CANCELDEL ("trash_canceldel"),
        TRASH_CONFIRMDEL ("trash_confirmdel"),

        //settings Screen
        SET_ST ("settings_st"),
        SET_SF ("settings_sf"),
        SET_OPENCAMERA ("settings_opencamera"),
        SET_FREESPACE ("settings_freespace"),
        SET_AUTOBACK ("settings_autoback"),
        SET_PRIVACY ("settings_privacy"),
        SET_TOS ("settings_tos"),
        SET_USER ("settings_user"),
        SET_LOGOUT ("settings_logout"),
        SET_FREESPACE_CANCEL1 ("settings_freespace_cancel1"),
        SET_FREESPACE_CANCEL2 ("settings_freespace_cancel2"),
        SET_FREESPACE_CONFIRM ("settings_freespace_confirm"),
        SET_BACK ("settings_back"),

        //backup
        BACKUP_ON ("Backup_On"),
        BACKUP_OFF ("Backup_Off"),
        BACKUP_LOGIN ("Backup_Login"),
        BACKUP_LOGOUT ("Backup_Logout"),
        BACKUP_LOGOUT_CONFIRM ("Backup_Logout_confirm"),
        BACKUP_LOGOUT_CANCEL ("Backup_Logout_cancel"),
        BACKUP_WIFI ("Backup_wifi"),
        BACKUP_BACK ("Backup_back"),
        BACKUP_RESET ("Backup_reset"),
        BACKUP_CANCEL_RESET ("Backup_cancel_reset"),

        //on boarding
        ONB_SKIP ("OnB_Skip"),
        ONB_NEXT_1 ("OnB_Next1"),
        ONB_PREV_1 ("OnB_Prev1"),
        ONB_NEXT_2 ("OnB_Next2"),
        ONB_PREV_2 ("OnB_Prev2"),
        ONB_NEXT_3 ("OnB_Next3"),
        ONB_PREV_3 ("OnB_Prev3"),
        ONB_GOTIT ("OnB_Gotit"),
        ONB_BACKUP_CONNECT ("OnB_Backup_Connect"),
        ONB_BACKUP_CONNECT_DB ("OnB_Backup_Connect_DB"),
        ONB_BACKUP_NOTNOW ("OnB_Backup_Notnow"),
        ONB_BACKUP_RESET ("OnB_Backup_reset"),
        ONB_BACKUP_CANCEL_RESET ("OnB_Backup_cancel_reset"),

        //User profile
        PROFILE_NAME_EDIT ("UserProfile_Nameedit"),
        PROFILE_EMAIL_EDIT ("UserProfile_Emailedit"),
        PROFILE_PASS_EDIT ("UserProfile_Passedit"),
        PROFILE_BACK ("UserProfile_Back"),

        //edit userP name
        USERP_NAME_OK ("UserP_Name_editok"),
        USERP_NAME_BACK ("UserP_Name_back"),
        //edit userP email
        USERP_EMAIL_OK ("UserP_Email_editok"),
        USERP_EMAIL_BACK ("UserP_Email_back"),
        //edit userP password
        USERP_PASS_OK ("UserP_Pass_editok"),
        USERP_PASS_BACK ("UserP_Pass_back"),

        //Notifications
        NOTI_NEW_PICS_RECEIVED ("newpics_received"),
        NOTI_NEW_PICS_TAP ("newpics_tap"),
        NOTI_NEW_PICS_DISMISS  ("newpics_dismiss"),
        NOTI_INACTIVE_RECEIVED ("inactive_received"),
        NOTI_INACTIVE_TAP ("inactive_tap"),
        NOTI_INACTIVE_DISMISS ("inactive_dismiss"),
        NOTI_HOLIDAY_RECEIVED ("holiday_received"),
        NOTI_HOLIDAY_TAP ("holiday_tap"),
        NOTI_HOLIDAY_DISMISS ("holiday_dismiss");


        /**
         * Assigned only in the constructor; despite its name, this field is separate from the
         * final name() method that every enum inherits.
         */
        private String name;

        /**
         * Enum constructors are implicitly private, so this string can come only from the constant
         * list above.
         */
        Action(String name){
            this.name=name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Follows the same pattern as Action, but these strings are title-style labels that can
     * contain spaces and a slash; for example, SEARCH_CREATE_TAG gives "Search/Create Tag".
     */
    public enum Category {
        //general
        SCREEN_VIEWS("Screen_views"),
        ACCESS("Access"),
        //screens
        LOGIN("Login"),
        FORGOT_PASS("Forgot pass"),
        CREATE_ACCOUNT("Create new account"),
        TAGS_LIST("Tags list"),
        TAG_GRID("Tag grid"),
        DETAIL("Detail"),
        UNSORTED_STACK("Unsorted stack"),
        SEARCH_CREATE_TAG("Search/Create Tag"),
        STACK_GRID("Stack grid"),
        SEARCH("Search"),
        CAMERA("Camera"),
        CAMERA_STACK("Camera stack"),
        CAMERA_STACK_GRID("Camera stack grid"),
        TRASH("Trash"),
        SETTINGS("Settings"),
        AUTO_BACKUP("Auto Backup"),
        ONBOARDING("On Boarding"),
        BACKUP("Backup"),
        USER_PROFILE("User Profile"),
        USERP_NAME("UserP_Name"),
        USERP_EMAIL("UserP_Email"),
        USERP_PASSWORD("UserP_Password"),
        NOTIFICATIONS("Notifications");

        private String name;

        Category(String name){
            this.name=name;
        }

        /**
         * Returns the label string, so FORGOT_PASS gives "Forgot pass" rather than the constant
         * name.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Follows the same pattern again; every string here starts with "pic_" except INITIAL_SCREEN,
     * whose string is "ini_access".
     */
    public enum Screen {
        //general
        INITIAL_SCREEN("ini_access"),
        //screens
        LOGIN_SCREEN("pic_login"),
        FORGOT_SCREEN("pic_forgot"),
        CREATE1_SCREEN("pic_create_1"),
        CREATE2_SCREEN("pic_create_2"),
        IMPORT_SCREEN("pic_photoimport"),
        TAGLIST_SCREEN("pic_tagslist"),
        TAG_SCREEN("pic_taggrid"),
        DETAIL_SCREEN("pic_detail"),
        STACK_SCREEN("pic_unstack"),
        SEARCHTAG_SCREEN("pic_searchtag"),
        STACKGRID_SCREEN("pic_stackgrid"),
        SEARCH_SCREEN("pic_search"),
        CAMERA_SCREEN("pic_camera"),
        CAMSTACK_SCREEN("pic_camstack"),
        CAMSTACKGRID_SCREEN("pic_camstackgrid"),
        TRASH_SCREEN("pic_trash"),
        SETTINGS_SCREEN("pic_settings"),
        BACKUPON_SCREEN("pic_backup_on"),
        /**
         * BACKUPOFF_SCREEN maps to "pic_backup_notlogged", not to a string ending in "off".
         */
        BACKUPOFF_SCREEN("pic_backup_notlogged"),
        ONB1_SCREEN("pic_OnB1"),
        ONB2_SCREEN("pic_OnB2"),
        ONB3_SCREEN("pic_OnB3"),
        ONB4_SCREEN("pic_OnB4"),
        ONBBACKUP_SCREEN("pic_OnB_Backup"),
        PROFILE_SCREEN("pic_userprofile"),
        USERP_NAME_SCREEN("pic_userp_nameedit"),
        USERP_EMAIL_SCREEN("pic_userp_emailedit"),
        USERP_PASS_SCREEN("pic_userp_passedit");

        private String name;

        Screen(String name){
            this.name=name;
        }

        /**
         * Returns the string set in the constructor; for example, TAG_SCREEN gives "pic_taggrid".
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Carries its strings through a toString override on each constant instead of a field, so
     * TRASH.toString() and string concatenation yield "_trash_", while TRASH.name() and valueOf
     * still use "TRASH".
     */
    public enum SystemTags {
        /**
         * Because this constant has a body overriding toString, TRASH is an anonymous subclass and
         * TRASH.getClass() is not SystemTags.class; getDeclaringClass() still returns SystemTags.
         */
        TRASH {
            @Override
            public String toString() {
                return "_trash_";
            }
        },
        /**
         * UNSORTED follows the same scheme: toString gives "_unsorted_" and name() gives
         * "UNSORTED".
         */
        UNSORTED {
            @Override
            public String toString() {
                return "_unsorted_";
            }
        }
    }

    /**
     * Plain constants with no data; the semicolon after the closing brace is an empty declaration
     * and has no effect.
     */
    public enum ErrorType{
        NO_INTERNET,
        NOT_BACKED_UP,
        NOT_FOUND;
    };

    /**
     * The constants are lowercase and valueOf is case-sensitive, so valueOf("db") works while
     * valueOf("DB") throws IllegalArgumentException; name() and toString() both return the same
     * lowercase text.
     */
    public enum CloudProviderType{
        none,db,gd;
    };

}
