/*
 * Holds analytics screen-name strings as public constants, with no state or methods, and several
 * values repeat Events values exactly.
 */
package com.elberen.walle.analytics;

public class Screens {
	
	public static final String INTRO_TOUR_SLIDE_1 = "Intro_Tour_Slide_1";
	public static final String INTRO_TOUR_SLIDE_2 = "Intro_Tour_Slide_2";
	public static final String INTRO_TOUR_SLIDE_3 = "Intro_Tour_Slide_3";
	public static final String INTRO_TOUR_VALIDATED = "Intro_Tour_Validation_Success";
	
	public static final String MAIN_ACTIVTY_HEADER = "Main_Activity_Conversation_Header";
	public static final String MAIN_ACITVITY_CAMERA = "Main_Activity_Camera";
	public static final String MAIN_ACTIVITY_SETTINGS = "Main_Activity_Settings";
	
	/**
	 * This value differs from Events.INTRO_TOUR_ENTER_MANUALLY, while INTRO_TOUR_NOT_MY_NUMBER
	 * matches its Events twin.
	 */
	public static final String INTRO_TOUR_ENTER_MANUALLY = "Intro_Tour_Enter_Manually";
	public static final String INTRO_TOUR_NOT_MY_NUMBER = "Intro_Tour_Not_My_Number";
	
	public static final String INTRO_TOUR_VALIDATION_FRAGMENT = "Intro_Tour_Validation_Fragment";
	public static final String CONTACT_PICKER = "Contact_Picker";
	public static final String CONVERSATION_DETAIL_VIEW = "Conversation_Detail_View";
	
}
