/*
 * Collects analytics event names as public string constants, grouped by feature: received content,
 * LPN items, sending, contacts and invites, camera, editor, intro tour, settings, sharing, the
 * main screen, and debug checkpoints. The class holds no state and no methods, so only the string
 * values matter. Each field is a compile-time constant, so Java copies its literal into every
 * class that reads it, and a changed value takes effect in a caller only once that caller is
 * recompiled.
 */
package com.elberen.walle.analytics;

public class Events {

	/**
	 * Values are capitalised words joined by underscores, but the field names do not always mirror
	 * them, so search by value when matching recorded events.
	 */
	public static final String TAPPED_NOTIFICATION = "Tapped_Notification";

	public static final String IN_APP_LOVED_PICTURE = "In_App_Loved_Picture";
	/**
	 * Trumpit_Received is the base value, and the four values below append Like, Message,
	 * Set_Wallpaper or Privacy_On to it, so a prefix match on the base also catches every variant.
	 */
	public static final String TRUMPIT_RECEIVED = "Trumpit_Received";
	public static final String TRUMPIT_RECEIVED_LIKE= "Trumpit_Received_Like";
	public static final String TRUMPIT_RECEIVED_MESSAGE= "Trumpit_Received_Message";
	public static final String TRUMPIT_RECEIVED_SET= "Trumpit_Received_Set_Wallpaper";
	public static final String TRUMPIT_RECEIVED_PRIVACY_ON= "Trumpit_Received_Privacy_On";
	public static final String NOTIFICATION_RECEIVED_TRUMPIT = "Notification_Received_Trumpit";
    /**
     * The MMS values form a family apart from the Trumpit ones, with a plain, a privacy-on and a
     * reply variant.
     */
    public static final String MMS_RECEIVED = "MMS_Received";
    public static final String MMS_RECEIVED_PRIVACY_ON = "MMS_Received_Privacy_On";
    public static final String MMS_REPLY = "MMS_Reply";
	public static final String IN_APP_EDIT_PHOTO_BUTTON = "In_App_Edit_Photo";
	public static final String TEXT_IN_APP_REPLY = "In_App_Text_Reply";
	public static final String PICTURE_IN_APP_REPLY = "In_App_Picture_Reply";
	
	/**
	 * Most values in this group start with LPN_, but MMS_LPN_LOVE and MMS_IN_APP_LOVE start with
	 * MMS_, so a filter on the LPN_ prefix skips them.
	 */
	public static final String LPN_LOVED_PICTURE = "LPN_Loved_Picture";
	public static final String MMS_LPN_LOVE = "MMS_LPN_Loved_Picture";
	public static final String MMS_IN_APP_LOVE = "MMS_In_App_Loved_Picture";
	public static final String LPN_RECEIVED_TRUMPIT = "LPN_Received_Trumpit";
    public static final String LPN_RECEIVED_MMS = "LPN_Received_MMS";
	/**
	 * This value spells TrumpIt with a capital I, and Java string comparison is case-sensitive.
	 */
	public static final String LPN_SEND = "LPN_Send_TrumpIt";
    public static final String LPN_SEND_MMS = "LPN_Send_MMS";
	public static final String LPN_PRIVACY = "LPN_Privacy";
	public static final String LPN_PRIVACY_ON = "LPN_Privacy_On";
	public static final String LPN_PRIVACY_OFF = "LPN_Privacy_Off";
    /**
     * The two reply values put Reply before Text or Photo, the reverse of the field names.
     */
    public static final String LPN_TEXT_REPLY = "LPN_Reply_Text";
    public static final String LPN_PHOTO_REPLY = "LPN_Reply_Photo";
	
	public static final String LPN_SET_WALLPAPER = "LPN_Set_Wallpaper";
	public static final String LPN_PEEL = "LPN_Peel";

	public static final String MESSAGE_SENT = "Message_Sent";
	public static final String PICTURE_SENT = "Picture_Sent";
	/**
	 * This value extends the PICTURE_SENT value, so a prefix match on Picture_Sent counts both.
	 */
	public static final String PICTURE_SENT_WITH_TEXT = "Picture_Sent_With_Text";
	public static final String PICTURE_TAKEN = "Picture_Taken";
	public static final String MESSAGE_SET = "Message_Set_As_Wallpaper";
	public static final String MESSAGE_LIKED = "Message_Liked";
	public static final String CONTACT_INVITE_FRIENDS = "Contact_Invite_Friends";
	public static final String CONTACT_INVITE_ADDRESS_BOOK = "Contact_Invite_Address_Book";
	/**
	 * Contact_Invited is the base value, and the four variants after it each append a channel
	 * name.
	 */
	public static final String CONTACT_INVITED = "Contact_Invited";
	public static final String CONTACT_INVITED_SMS = "Contact_Invited_SMS";
	public static final String CONTACT_INVITED_FB = "Contact_Invited_Facebook_Messenger";
	public static final String CONTACT_INVITED_WHATSAPP = "Contact_Invited_Whatsapp";
	public static final String CONTACT_INVITED_GENERIC = "Contact_Invited_Generic";
	/**
	 * This value ends in the plural Contacts, while the single and multiple variants below end in
	 * Contact.
	 */
	public static final String CONTACT_PICKER_SELECTED_CONTACT = "Contact_Picker_Selected_Contacts";
	public static final String CONTACT_PICKER_SINGLE_SELECTED_CONTACT = "Contact_Picker_Single_Selected_Contact";
	public static final String CONTACT_PICKER_MULTIPLE_SELECTED_CONTACT = "Contact_Picker_Multiple_Selected_Contact";
	

	public static final String CAMERA_FLASH = "Camera_Flash_Pressed";
	public static final String CAMERA_GALLERY = "Camera_Gallery_Pressed";
	public static final String CAMERA_SETTINGS = "Camera_Settings_Pressed";
	public static final String CAMERA_SHUTTER = "Camera_Shutter_Pressed";
	public static final String CAMERA_HEADER = "Camera_Header_Pressed";
	public static final String CAMERA_SWITCH_CAMERA = "Camera_Switch_Camera";
	
	public static final String EDITOR_ADD_TEXT= "Editor_Add_Text";
	public static final String EDITOR_RESET= "Editor_Reset";
	public static final String EDITOR_SUBMIT= "Editor_Submit";
	public static final String EDITOR_STICKER= "Editor_Sticker";
	public static final String EDITOR_FILTER = "Editor_Filter";
	public static final String EDITOR_DRAW = "Editor_Draw";
	
	/**
	 * The value here is Intro_Tour_Enter_Validation_Code_Manually, while the Screens field with
	 * the same name holds Intro_Tour_Enter_Manually, so the two look alike but record different
	 * strings.
	 */
	public static final String INTRO_TOUR_ENTER_MANUALLY = "Intro_Tour_Enter_Validation_Code_Manually";
	public static final String INTRO_TOUR_CONFIRMATION_INVALID = "Intro_Tour_Invalid_Code";
	public static final String INTRO_TOUR_FINISHED = "Intro_Tour_Finished";
	public static final String INTRO_TOUR_CONFIRMED = "Intro_Tour_Confirmed";
	public static final String INTRO_TOUR_WELCOME = "Intro_Tour_Welcome";
	public static final String INTRO_TOUR_ENTER_NUMBER_SCREEN = "Intro_Tour_Enter_Number_Screen";
	public static final String INTRO_TOUR_ENTERED_MALFORMED_NUMBER = "Intro_Tour_Entered_Malformed_Number";
	public static final String INTRO_TOUR_NOT_MY_NUMBER = "Intro_Tour_Not_My_Number";
	public static final String INTRO_TOUR_VALIDATION_FRAGMENT = "Intro_Tour_Validation_Fragment";
	/**
	 * The value drops the word Fragment that both the field name and
	 * INTRO_TOUR_VALIDATION_FRAGMENT carry.
	 */
	public static final String INTRO_TOUR_VALIDATION_FRAGMENT_COMPLETED = "Intro_Tour_Validation_Completed";
	public static final String INTRO_TOUR_MANUAL_NUMBER = "Intro_Tour_Manually_Entered_Phone_Number";
	public static final String INTRO_TOUR_STARTED = "Intro_Tour_Started";
	
	/**
	 * Settings values come in on/off pairs. The MMS and auto-scroll off values end in Disables
	 * while the privacy one ends in Disabled, so match the literal strings.
	 */
	public static final String SETTINGS_MMS_ON = "Settings_MMS_Enabled";
	public static final String SETTINGS_MMS_OFF = "Settings_MMS_Disables";
	public static final String SETTINGS_PRIVACY_ON = "Settings_Privacy_Enabled";
	public static final String SETTINGS_PRIVACY_OFF = "Settings_Privacy_Disabled";
	public static final String SETTINGS_AUTO_SCROLL_ON = "Settings_Auto_Scroll_Enabled";
	public static final String SETTINGS_AUTO_SCROLL_OFF = "Settings_Auto_Scroll_Disables";
	
	public static final String SHARE_SMS = "Share_SMS";
	public static final String SHARE_FB_MSG = "Share_FB_Messenger";
	public static final String SHARE_WHATSAPP = "Share_Whatapp";
	public static final String SHARE_OTHER = "Share_Other";
	public static final String SHARE_GMAIL = "Share_Gmail";
	public static final String SHARE_TWITTER = "Share_Twitter";
	public static final String SHARE_INSTAGRAM = "Share_Instagram";
	
	/**
	 * These three values equal the Screens constants of the same names, so one string can appear
	 * both as an event and as a screen.
	 */
	public static final String MAIN_ACITVITY_CAMERA = "Main_Activity_Camera";
	public static final String MAIN_ACTIVTY_HEADER = "Main_Activity_Conversation_Header";
	public static final String MAIN_ACTIVITY_SETTINGS = "Main_Activity_Settings";
	
	/**
	 * This value is the same as Screens.CONVERSATION_DETAIL_VIEW, and CONTACT_PICKER below
	 * likewise matches Screens.CONTACT_PICKER.
	 */
	public static final String CONVERSATION_DETAIL_VIEW = "Conversation_Detail_View";
	public static final String GALLERY_NEW_PHOTO_SELECTED = "Gallery_New_Photo_Selected";
	
	public static final String SHARED_IMAGE_INTO_APP = "Shared_Image_Into_App";
	public static final String CONTACT_PICKER = "Contact_Picker";
	
	public static final String APP_LAUNCHED = "App_Launched";
    /**
     * The value, Opened_From_Sticker_Notification, does not begin with the words of the field
     * name.
     */
    public static final String STICKER_NOTIFICATION_TAPPED = "Opened_From_Sticker_Notification";
	
	// Debug
	public static final String DEBUG_TRIGGER_USER_CREATE_REQUEST= "Debug_TriggerUserCreateRequest";
	/**
	 * These four values use camel-case words after Debug_ and trace one request as trigger, start,
	 * then finish or failure.
	 */
	public static final String DEBUG_START_USER_CREATE_REQUEST= "Debug_StartingUserCreateRequest";
	public static final String DEBUG_FINISHED_USER_CREATE_REQUEST= "Debug_FinishedUserCreateRequest";
	public static final String DEBUG_FAILED_USER_CREATE_REQUEST= "Debug_FailedUserCreateRequest";
	public static final String DEBUG_AUTO_PHONE_NUMBER = "Debug_AutoPhoneNumber";
	public static final String DEBUG_FAILED_AUTO_PHONE_NUMBER = "Debug_FailedAutoPhoneNumber";
	
	public static final String DEBUG_WALLE_APPLICATION_STARTED = "Debug_WalleApplicationStarted";
	public static final String DEBUG_INTRO_TOUR_ACTIVITY = "Debug_IntroTourActivity";
	
	public static final String RATING_DIALOG_SHOWN = "Rating_Dialog_Shown";
	/**
	 * This value and the next form an edited/not-edited pair with a shared prefix.
	 */
	public static final String AVIARY_EDITED_PHOTO = "Aviary_Edited_Photo";
	public static final String AVIARY_NOT_EDITED = "Aviary_Not_Edited";
    
}
