/*
 * Holds the string keys under which the app's preference values are stored, grouped into nested
 * classes by feature so callers use a constant instead of retyping the key. WalleUtils reads and
 * writes HAS_SET_WALLPAPER through the default shared preferences. Only the string values reach
 * storage, so changing one makes entries already saved under the old string unreachable, while
 * renaming a constant changes nothing stored.
 */
package com.elberen.walle.utils;

/**
 * class that store constant values for all shared preferences keys used in the app
 */
public class SharedPrefsConfig {
    /**
     * Unlike the nested keys this one is not final, so any code can reassign it at runtime, and
     * later lookups then use the new string.
     */
    public static String HAS_SET_WALLPAPER = "hasSetWallpaper";

    public static class Validation {
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String VALIDATED = "validated";
        public static final String VALIDATION_CODE_SENT = "validationCodeSent";
        public static final String PASSED_INTRO_TOUR = "passedIntroTour";
    }

    public static class User {
        public static final String USERNAME = "userUsername";
        public static final String USER_ID = "userId";
        public static final String FIRST_NAME = "userFirstName";
        public static final String LAST_NAME = "userLastName";
        /**
         * Its stored string differs from IntroTour.HAS_SHOWN_INVITE_SCREEN, so the two constants
         * address separate entries and setting one leaves the other unchanged.
         */
        public static final String HAS_SHOWN_INVITE_SCREEN = "shownInviteScreen";
        public static final String CONTACTS_TIME = "userContactsTime";
        public static final String CONTACTS_FETCHED_TIME = "userContactsFetchedTime";
        public static final String RATING_PROMPT_SHOWN = "ratingPromptShown";
        public static final String FIRST_INSTALL_TIME = "firstInstallTime";
    }

    public static class Settings {
        public static final String AUTO_SCROLL_ENABLED = "autoScrollEnabled";
        public static final String HAS_RUN_INTRO_TOUR = "hasRunIntroTour";
    }

    public static class Gallery {
        /**
         * The constant name mentions a date but the stored key is the string shown, and that
         * string is what any existing saved entry is found under.
         */
        public static final String LAST_PHOTO_ADDED_DATE = "galleryLastId";
    }

    public static class Device {
        public static final String AUTH_TOKEN = "deviceAuthToken";
    }

    public static class Editor {
        public static final String KEY_GALLERY_IMAGE_URI = "it.trump.Editor.KEY_GALLERY_IMAGE_URI";
    }

    public static class Coachmarks {
        public static final String KEY_LPN_INTRO_TOUR = "keyLpnIntroTour";
        public static final String KEY_SMART_STICKERS = "keySmartStickers";
        public static final String KEY_SWIPE_LEFT_FOR_CONTACTS = "swipeLeftForContacts";
        public static final String KEY_SWIPE_DOWN_FOR_OLDER_PICS = "scrollUpForPreviousImage";
        public static final String LPN_SWIPE_DEMO = "LpnSwipeDemo";
    }

    public static class Camera {
        public static final String LAST_USED_CAMERA = "lastUsedCamera";
        public static final String NUMBER_OF_PHOTOS_TAKEN = "numberOfPhotosTaken";

        /**
         * Short codes, nested apart from the Camera key constants above.
         */
        public static class Values {
            public static final String FRONT_FACING_CAMERA = "ffc";
            public static final String REAR_FACING_CAMERA = "rfc";
        }
    }

    public static class Gcm {
        public static final String GCM_TOKEN = "gcmToken";
        public static final String SENT_TOKEN_TO_SERVER = "gcmSentTokenToServer";
        public static final String REGISTRATION_COMPLETE = "gcmRregistrationComplete";
    }

    public static class Version {
        public static final String CURRENT_VERSION = "currentVersion";
    }

    public static class IntroTour {
        public static final String HAS_GOT_INITIAL_MESSAGE = "hasReceivedInitialMessage";
        public static final String HAS_PRESSED_FAB_BUTTON = "hasPressedFabButton";
        public static final String NUMBER_OF_INVITES = "numberOfInvites";
        public static final String HAS_SEEN_INVITE_DIALOG = "hasSeenInviteDialog";
        public static final String HAS_SHOWN_INVITE_SCREEN = "hasShownInviteScreen";
        public static final String DELAYED_MESSAGE = "messageToSelf";
    }

    public static class Mms {
        /**
         * The Mms keys share a common prefix in their stored strings, which keeps them distinct
         * from similarly named keys elsewhere.
         */
        public static final String OVERLAY_DISPLAY = "mms_overlayDisplay";
        public static final String DB_COUNT = "mms_dBCount";
        public static final String DB_IDS = "mms_dBIds";
    }

    public static class Debug {
        public static final String DEBUG_SERVER = "debugServer";
    }

    /**
     * Like HAS_SET_WALLPAPER, this key is not final and sits at the top level rather than in a
     * feature group.
     */
    public static String HAS_POLLED_MESSAGES = "hasPolledMessages";
}
