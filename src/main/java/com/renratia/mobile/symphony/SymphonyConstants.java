/*
 * Holds the app's shared constants: a log tag, HTTP status codes plus two negative pseudo-codes,
 * server API thresholds, preference keys with their allowed values and defaults, usage-counter
 * keys, video overlay bit flags, layout and swipe tuning, and PTZ command codes. Every member is
 * static final and set from a constant expression. The compiler therefore inlines these values
 * into the classes that use them, so changing a value means rebuilding those classes too.
 */
package com.renratia.mobile.symphony;

public class SymphonyConstants
{
	public static final String TAG = "Symphony";

	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_ACCEPTED = 202;
	public static final int HTTP_NOT_MODIFIED = 304;
	public static final int HTTP_NO_RESOURCE = 404;
	/**
	 * Two refused-access codes exist, 401 and 403, so a check that tests only one of them misses
	 * the other.
	 */
	public static final int HTTP_NO_AUTH_401 = 401;
	public static final int HTTP_NO_AUTH_403 = 403;
	public static final int HTTP_BAD_VERSION = 510;
	public static final int HTTP_NO_SERVICE = 503;
	/**
	 * Timeout and unknown use negative values, so they can never equal a real HTTP status code,
	 * which is always positive.
	 */
	public static final int HTTP_TIMEOUT = -2;
	public static final int HTTP_ERROR = 500;
	public static final int HTTP_UNKNOWN = -1;

	public static final int FAILED_JPEG_BACKOFF_DURATION_IN_MS = 250;
	public static final int SERVER_DEFAULT_PORT = 8433;
	/**
	 * Rules need level 3 and DIO needs level 2. The minimum supported level below is also 2, so
	 * any accepted server meets the DIO requirement, while rules need one level more.
	 */
	public static final int API_REQUIRED_FOR_RULES = 3;
	public static final int API_REQUIRED_FOR_DIO = 2;
	/**
	 * These request codes, 0 and 1, and the activity code 6 further down are all different values.
	 */
	public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	public static final int PERMISSION_REQUEST_CAMERA = 1;
	public static final int MIN_SUPPORTED_VER = 2;

	public static final String CONNECTION_ID = "SymphonyConnectionId";
	public static final String ALARM_ID = "SymphonyAlarmId";
	/**
	 * 128 by 96 is a 4:3 ratio, the same as the 640x480 low video quality.
	 */
	public static final int ALARM_IMAGE_DEFAULT_WIDTH = 128;
	public static final int ALARM_IMAGE_DEFAULT_HEIGHT = 96;

	/**
	 * Each USAGE_ name key is paired with a default of 0.
	 */
	public static final long USAGE_ALARMS_DEFAULT = 0;

	public static final String USAGE_ALARMS = "Alarms";

	public static final String USAGE_CAMERAS = "Cameras";

	public static final long USAGE_CAMERAS_DEFAULT = 0;

	public static final long USAGE_VIDEO_H264_DEFAULT = 0;

	public static final String USAGE_VIDEO_H264 = "VideoH264";

	public static final long USAGE_VIDEO_JPEG_DEFAULT = 0;

	public static final String USAGE_VIDEO_JPEG = "VideoJPEG";

	public static final long USAGE_RULES_DEFAULT = 0;

	public static final String USAGE_RULES = "Rules";

	public static final long USAGE_DIO_DEFAULT = 0;

	public static final String USAGE_DIO = "DIO";

	public static final String SETTING_CAMERAS_REFRESH = "CamerasRefresh";
	/**
	 * Never, Always and WiFiOnly are the same strings in the camera, alarm, notify, image-load and
	 * image-refresh groups, so a stored value compares equal whichever group's constant is used.
	 */
	public static final String SETTING_CAMERAS_REFRESH_NEVER = "Never";
	public static final String SETTING_CAMERAS_REFRESH_ALWAYS = "Always";
	public static final String SETTING_CAMERAS_REFRESH_WIFI = "WiFiOnly";
	/**
	 * Camera refresh defaults to Never, while alarm refresh and notify default to WiFiOnly.
	 */
	public static final String SETTING_CAMERAS_REFRESH_DEFAULT = SETTING_CAMERAS_REFRESH_NEVER;

	public static final String SETTING_CAMERAS_REFRESH_TIME = "CamerasRefreshTime";
	/**
	 * Refresh times are plain ints with no unit in their names: cameras 300, DIO 60, alarms 60,
	 * images 30 and rules 60.
	 */
	public static final int SETTING_CAMERAS_REFRESH_TIME_DEFAULT = 300;

	public static final String SETTING_DIO_REFRESH_TIME = "DIORefreshTime";
	public static final int SETTING_DIO_REFRESH_TIME_DEFAULT = 60;

	public static final String SETTING_ALARMS_REFRESH = "AlarmsRefresh";
	public static final String SETTING_ALARMS_REFRESH_NEVER = "Never";
	public static final String SETTING_ALARMS_REFRESH_ALWAYS = "Always";
	public static final String SETTING_ALARMS_REFRESH_WIFI = "WiFiOnly";
	public static final String SETTING_ALARMS_REFRESH_DEFAULT = SETTING_ALARMS_REFRESH_WIFI;

	public static final String SETTING_ALARMS_REFRESH_TIME = "AlarmsRefreshTime";
	public static final int SETTING_ALARMS_REFRESH_TIME_DEFAULT = 60;
	/**
	 * Only the alarm refresh time declares a minimum, which is 1.
	 */
	public static final int SETTING_ALARMS_REFRESH_TIME_MIN = 1;

	public static final String SETTING_ALARMS_NOTIFY = "AlarmsNotify";
	public static final String SETTING_ALARMS_NOTIFY_NEVER = "Never";
	public static final String SETTING_ALARMS_NOTIFY_ALWAYS = "Always";
	public static final String SETTING_ALARMS_NOTIFY_WIFI = "WiFiOnly";
	public static final String SETTING_ALARMS_NOTIFY_DEFAULT = SETTING_ALARMS_NOTIFY_WIFI;

	/**
	 * This refers to a constant declared a few lines below. The forward reference compiles because
	 * it uses the qualified name of a constant variable, so the default resolves to 0, which is
	 * NONE.
	 */
	public static final int SETTING_ALARMS_NOTIFY_METHOD_DEFAULT = SymphonyConstants.SETTING_ALARMS_NOTIFY_METHOD_NONE;
	public static final String SETTING_ALARMS_NOTIFY_METHOD = "AlarmsNotifyMethod";
	/**
	 * Notify methods are stored as ints, unlike the string-valued settings around them.
	 */
	public static final int SETTING_ALARMS_NOTIFY_METHOD_NONE = 0;
	public static final int SETTING_ALARMS_NOTIFY_METHOD_SOUND = 1;
	public static final int SETTING_ALARMS_NOTIFY_METHOD_VIBRATE = 2;

	public static final String SETTING_ALARMS_LOAD_IMAGES = "LoadAlarmImages";
	public static final String SETTING_ALARMS_LOAD_IMAGES_NEVER = "Never";
	public static final String SETTING_ALARMS_LOAD_IMAGES_ALWAYS = "Always";
	public static final String SETTING_ALARMS_LOAD_IMAGES_WIFI = "WiFiOnly";
	public static final String SETTING_ALARMS_LOAD_IMAGES_DEFAULT = SETTING_ALARMS_LOAD_IMAGES_ALWAYS;

	public static final String SETTING_VIDEO_QUALITY = "VideoQuality";
	/**
	 * Quality values are width-by-height strings; the high option, for example, is 1920x1080.
	 */
	public static final String SETTING_VIDEO_QUALITY_LOW = "640x480";
	public static final String SETTING_VIDEO_QUALITY_HIGHEST = "3840x2160";
	public static final String SETTING_VIDEO_QUALITY_HIGH = "1920x1080";
	public static final String SETTING_VIDEO_QUALITY_DEFAULT = SETTING_VIDEO_QUALITY_LOW;

	public static final String SETTING_NUM_IMAGE_COLS_PORTRAIT = "NumImageColsPortrait";
	public static final int SETTING_NUM_IMAGE_COLS_PORTRAIT_DEFAULT = 2;

	public static final String SETTING_NUM_IMAGE_COLS_LANDSCAPE = "NumImageColsLandscape";
	public static final int SETTING_NUM_IMAGE_COLS_LANDSCAPE_DEFAULT = 2;

	public static final String SETTING_IMAGE_REFRESH = "ImageRefresh";
	public static final String SETTING_IMAGE_REFRESH_NEVER = "Never";
	public static final String SETTING_IMAGE_REFRESH_ALWAYS = "Always";
	public static final String SETTING_IMAGE_REFRESH_WIFI = "WiFiOnly";
	public static final String SETTING_IMAGE_REFRESH_DEFAULT = SETTING_IMAGE_REFRESH_WIFI;

	public static final String SETTING_IMAGE_LOAD_STARTUP = "LoadImagesOnStartup";
	public static final String SETTING_IMAGE_LOAD_STARTUP_NEVER = "Never";
	public static final String SETTING_IMAGE_LOAD_STARTUP_ALWAYS = "Always";
	public static final String SETTING_IMAGE_LOAD_STARTUP_WIFI = "WiFiOnly";
	public static final String SETTING_IMAGE_LOAD_STARTUP_DEFAULT = SETTING_IMAGE_LOAD_STARTUP_WIFI;

	public static final String SETTING_SERVER_TIMEOUT = "ServerTimeout";
	/**
	 * The server timeout default is 15, with no unit given in the name.
	 */
	public static final int SETTING_SERVER_TIMEOUT_DEFAULT = 15;

	public static final String SETTING_IMAGE_REFRESH_TIME = "ImageRefreshTime";
	public static final int SETTING_IMAGE_REFRESH_TIME_DEFAULT = 30;

	public static final String SETTING_LIVE_VIDEO_TYPE = "LiveVideoType";
	public static final String SETTING_LIVE_VIDEO_TYPE_JPEG = "JPEG";
	public static final String SETTING_LIVE_VIDEO_TYPE_RTSP = "RTSP";
	public static final String SETTING_LIVE_VIDEO_TYPE_DEFAULT = SETTING_LIVE_VIDEO_TYPE_JPEG;

	public static final String SETTING_LIVE_VIDEO_AUDIO = "LiveVideoAudio";
	public static final String SETTING_LIVE_VIDEO_AUDIO_ENABLED = "Enabled";
	public static final String SETTING_LIVE_VIDEO_AUDIO_DISABLED = "Disabled";
	public static final String SETTING_LIVE_VIDEO_AUDIO_DEFAULT = SETTING_LIVE_VIDEO_AUDIO_ENABLED;

	public static final String SETTING_VIDEO_DECORATION = "VideoDecoration";
	/**
	 * BIT_ALL, declared below, turns on every overlay flag; like the notify default, this is a
	 * forward reference resolved at compile time.
	 */
	public static final int SETTING_VIDEO_DECORATION_DEFAULT = SymphonyConstants.BIT_ALL;

	public static final String SETTING_RULES_REFRESH_TIME = "RulesRefreshTime";
	public static final int SETTING_RULES_REFRESH_TIME_DEFAULT = 60;

	/**
	 * BIT_OTHERS is the only multi-bit mask: 176 is 128 + 32 + 16. Adding the named masks, 1 + 2 +
	 * 4 + 8 + 64 + 176 = 255, so together they cover BIT_ALL with no bit shared.
	 */
	public static final int BIT_ALL = 255;
	public static final int BIT_BOXES = 1;
	public static final int BIT_MESSAGES = 2;
	public static final int BIT_PATHS = 8;
	public static final int BIT_TIME = 4;
	public static final int BIT_DATE = 64;
	public static final int BIT_OTHERS = 176;

	public static final int CAMERA_FULL_SCREEN_ERROR_THRESHOLD = 15;
	/**
	 * The scale values are fractions below 1, so applying one always shrinks the base value.
	 */
	public static final double IMAGE_HEIGHT_SCALE_SINGLE = 0.545;
	public static final double IMAGE_HEIGHT_SCALE_MULTIPLE = 0.75;
	public static final double IMAGE_HEIGHT_SCALE_FULL = 0.70;

	public static final int SWIPE_MIN_DISTANCE = 400;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final String SETTING_TRANSMIT_FPS = "TransmitFPS";
	public static final int SETTING_TRANSMIT_FPS_DEFAULT = 5;

	public static final String SETTING_TRANSMIT_RESOLUTION = "TransmitResolution";
	/**
	 * All transmit resolutions are 16:9 (640x360, 960x540, 1280x720), unlike the 4:3 low video
	 * quality. The declaration order is low, high, medium, so it does not follow size.
	 */
	public static final String SETTING_TRANSMIT_RESOLUTION_LOW = "640x360";
	public static final String SETTING_TRANSMIT_RESOLUTION_HIGH = "1280x720";
	public static final String SETTING_TRANSMIT_RESOLUTION_MEDIUM = "960x540";
	public static final String SETTING_TRANSMIT_RESOLUTION_DEFAULT = SETTING_TRANSMIT_RESOLUTION_LOW;
	/**
	 * PTZ commands run from 1 to 6, and none uses 0.
	 */
	public static final int PTZ_UP = 1;
	public static final int PTZ_DOWN = 2;
	public static final int PTZ_LEFT = 3;
	public static final int PTZ_RIGHT = 4;
	public static final int PTZ_ZOOM_IN = 5;
	public static final int PTZ_ZOOM_OUT = 6;

	/*
	 * LiveVideoCompleteActivity
	 */
	public static final int LIVE_VIDEO_COMPLETE_ACTIVITY_CODE = 6;

	/*
	 *  Load factor for the size of the queue used to load alarm images.
	 */
	public static final int ALARM_IMAGE_QUEUE_LOAD_FACTOR = 5;

	/*
	 *  Load factor for the size of the queue used to load camera grid images.
	 */
	public static final int CAMERA_GRID_QUEUE_LOAD_FACTOR = 5;
	public static final int MAX_IMAGE_REQUEST_TASKS = 4;
}
