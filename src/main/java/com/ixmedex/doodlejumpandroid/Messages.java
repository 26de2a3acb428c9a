package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.nio.Buffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * This class contains message definitions used for communication between native
 * and java worlds.
 * 
 */
public class Messages {

	/**
	 * Negative ids are used by lifecycle and control messages; ids from 0 upward are used by the
	 * other requests and events.
	 */
	public static final int Msg_Initialize_Native_Environment = -1;
	public static final int Msg_Native_Environment_Ready = -3;
	public static final int Msg_Show_Alert_Dialog = 25;
	public static final int Msg_Submit_Highscore = 24;
	public static final int Msg_Highscores = 23;
	public static final int Msg_Get_Highscores = 22;

	/**
	 * Msg sent from native to java to generate highscore texture in different language
	 */
	public static final int Msg_Generate_Scoremarker_Texture = 21;
	
	/**
	 * Msg from native to Java reporting funnel event to Flurry.
	 */
	public static final int Msg_Flurry_Log_Event = 20;

	public static final int Msg_Vibrate = 19;

	public static final int Msg_Load_Text_File = 18;

	public static final int Msg_Save_Text_File = 17;

	public static final int Msg_Pause_All_Sound = 12;

	public static final int Msg_Stop_All_Sound = 14;

	public static final int Msg_Resume_All_Sound = 13;

	/**
	 * This id is written in hexadecimal, unlike the other ids, which are decimal.
	 */
	public static final int Msg_Audio_Status = 0x43;

	public static final int Msg_Stop_Sound = 9;

	public static final int Msg_Resume_Sound = 11;

	public static final int Msg_Pause_Sound = 10;

	public static final int Msg_Set_Sound_Volume = 15;

	/**
	 * Swap buffers message is sent by native platform after native engine
	 * finished rendering next frame and it is ready to swap buffers.
	 */
	public static final int Msg_Swap_Buffer = 45;

	/**
	 * Rebuild graphics data when environment context has been recreated.
	 * All gl context data (textures, framebuffers) has to be created from scratch at that time.
	 */
	public static final int Msg_Rebuild_Graphics_Data = 39;

	/**
	 * Play sound message is sent by native platform to java platform to initiate playing
	 * given sound.
	 */
	public static final int Msg_Play_Sound = 8;

	/**
	 * Unload sound message is sent by native platform to java platform to initiate unloading
	 * resources for given sound
	 */
	public static final int Msg_Unload_Sound = 7;

	/**
	 * Load sound message is sent by native platform to java platform to initiate loading
	 * resources for given sound
	 */
	public static final int Msg_Load_Sound = 6;

	public static final int Msg_TouchEvent_TouchMove = 4;

	public static final int Msg_TouchEvent_TouchUp = 5;

	public static final int Msg_TouchEvent_TouchDown = 3;

	public static final int Msg_Map_File_To_Memory = 1;

	public static final int Msg_Accel = 16;

	public static final int Msg_System_Configuration = 0;

	public static final int Msg_Preserve_State = 30;

	public static final int Msg_Resume = 29;

	public static final int Msg_Pause = 28;

	public static final int Msg_Does_File_Exist = 27;

	public static final int Msg_Alert_Dialog_Result = 26;

	public static final int Msg_Request_Ad_Status = 32;

	public static final int Msg_Restore_State = 31;

	public static final int Msg_Ad_Rewarded = 37;

	public static final int Msg_Ad_Failed = 36;

	public static final int Msg_Ad_DidDisappear = 35;

	public static final int Msg_Ad_WillAppear = 34;

	public static final int Msg_Show_Ad = 33;

	public static final int Msg_Close_Mapped_File = 2;

	public static final int Msg_Terminate = 38;

	public static final int Msg_IAP_QueryProductSkus = 40;

	public static final int Msg_IAP_ProductSkuStatus = 41;

	public static final int Msg_IAP_PurchaseItem = 42;

	public static final int Msg_IAP_Transaction = 43;

	public static final int Msg_IAP_RestorePurchases = 44;

	public static final int Msg_NewsPanel_Request = 46;

	public static final int Msg_NewsPanel_Result = 47;

	public static final int Msg_Navigate_Url = 48;

	public static final int Msg_Achievements_Read = 49;

	public static final int Msg_Achievements_Write = 50;

	public static final int Msg_Achievements_Update = 51;

	public static final int Msg_Sync_Properties_Read = 52;

	public static final int Msg_Sync_Properties_Write = 53;

	public static final int Msg_Sync_Properties_Update = 54;

	public static final int Msg_Icon_Badge_Update = 55;

	public static final int Msg_Load_News_Image = 56;

	public static final int Msg_Get_Sound_State = 57;

	public static final int Msg_Share_Message = 58;

	public static final int Msg_Generate_ScreenShot = 59;

	public static final int Msg_Take_ScreenShot = 60;

	public static final int Msg_Generate_LevelUpImage = 61;

	public static final int Msg_On_Start = -4;

	public static final int Msg_On_Stop = -5;

	public static final int Msg_On_Destroy = -6;

	public static final int Msg_On_Back_Pressed = -7;

	public static final int Msg_Show_Ad_Delayed = -8;

	public static final int Msg_Launch_Android_Settings = -9;

	// Used to notify the game that cloud sync failed so that it can display
	// the appropriate dialog.
	public static final int Msg_Cloud_Sync_Failed = -10;

	public static final int Msg_Services_Login = 62;

	public static final int Msg_Services_Logout = 63;

	public static final int Msg_Services_Status = 64;

	public static final int Msg_Services_GetStatus = 65;

	public static final int Msg_Services_ShowAchievementsUI = 66;

	/**
	 * Highscores status result message from jni to native
	 */
	public static class MsgHighscoresData {
		/**
		 * highscores request status
		 */
		public int status;
		/**
		 * Request id is provided in submit and read requests to assist the caller
		 * to determine which call the api is processing now.
		 */
		public int requestId;
		/**
		 * Names of entries retrieved from server.
		 */
		public String[] names;
		/**
		 * Scores of entries retrieved from server.
		 */
		public int[] scores;
	}

	/**
	 * AlertDialog message sent from native to java to view AlertDialog
	 * with provided parameters.
	 */
	public static class MsgShowAlertDialogData {
		public long user_data;
		public int alert_dialog_id;
		public String positive_button_text;
		public String negative_button_text;
		public String neutral_button_text;
		public String title;
		public String message;
	}

	/**
	 * Url to be opened on request of the native platform.
	 */
	public static class MsgNavigateUrlData {
		public String url;
	}

	/**
	 * News panel result message delivering news data to native.
	 */
	public static class MsgNewsPanelResultData {
		public int status;
		public int news_id;
		public String news_link;
		public Buffer image;
		public int image_length;
	}

	/**
	 * News panel request message used to generate News panel result messages.
	 */
	public static class MsgNewsPanelRequestData {
		/**
		 * Metadata only indicates that received message data must not contain news image.
		 */
		public boolean metadata_only;
	}

	/**
	 * Message that is generated by java to send data to native platform about
	 * service status.
	 */
	public static class MsgServicesStatusData {

		/** true if currently connecting to the service. */
		public boolean connecting;

		/** true if the user has permanently indicated they don't want to log in. */
		public boolean user_declined;

		/** true if the user is currently logged into the service. */
		public boolean connected;
	};

	/**
	 * Message that is generated by java to send requested data to native
	 * platform.
	 */
	public static class MsgQueryProductSkusData {
		/**
		 * Represents set of skus that application requests information about.
		 */
		public String[] skus;
	}

	/**
	 * Message contains information about product sku details.
	 */
	public static class MsgProductSkuStatusData {
		/**
		 * Status of query.
		 */
		public int status;
		/**
		 * Contains list of reported sku details.
		 */
		public SkuData[] skus;
	}

	/**
	 * Message is sent by native platform to java to initiate billing service.
	 */
	public static class MsgIAPPurchaseItemData {
		public String sku;
		public int status;
	}

	/**
	 * Message is sent by java platform to native platform to notify about
	 * transaction information.
	 */
	public static class MsgIAPTransactionData {
		public String sku;
		public int status;
	}

	/**
	 * Delivers status for showing add to the native application.
	 */
	public static class MsgShowAdData {
		/**
		 * type of add to show.
		 */
		public int adType;
		/**
		 * Status of attempt to show add.
		 */
		public int status;
	}

	/**
	 * AdStatus message is sent by java platform to native to deliver information about
	 * currently enabled ads on device.
	 */
	public static class MsgAdStatusData {
		/**
		 * Ad types available on the device.
		 */
		public int adTypesAvailable;
		/**
		 * Identifies ad type currently selected.
		 */
		public int adTypeSelected;
		/**
		 * status of ad-request, used to request latest information about ad-status
		 * from HW.
		 */
		public int status;
	}

	/**
	 * DoesFileExist message is sent by native to java to ask if particular
	 * resource exist
	 */
	public static class MsgDoesFileExistData {
		public String filename;
		public boolean file_exists;
	}

	/**
	 * FlurryLogEvent message is sent by native to java to report a funnel event
	 * to Flurry.
	 */
	public static class MsgFlurryLogEventData {
		/**
		 * String parameters for the event.
		 */
		public String params[];
		/**
		 * event name.
		 */
		public String event;
	}

	/**
	 * ScoremarkerTextureMessage is sent by native to java to generate highscore textures in different language.
	 * It contains name highscore leader board 
	 */
	public static class MsgGenerateScoremarkerTextureData {

		/**
		 * Recent names participating in fetching highscores.
		 */
		public String[] recent_names;
		/**
		 * Local names participating in fetching highscores.
		 */
		public String[] local_names;
		/**
		 * Result status of the message.
		 */
		public int status;

		/**
		 * Width of the resulting bitmap
		 */
		public int width;
		/**
		 * Height of the resulting bitmap
		 */
		public int height;
		
		public int texture_id;
		
		/** In order to provide upscaled textures, Java will multiply font sizes by the texture_multiplier enabling native
		 *  to render at a higher resolution than geometry size.
		 */
		public float texture_multiplier;

	}
	
	/**
	 * HighscoresData message is sent by native to java and contains parameters required to get leaderboard highscores
	 */
	public static class MsgGetHighscoresData {
		/** Leaderboard id from where to download scores */
		public int leaderboard_id;
		/** Request id for associated highscores request. */
		public int request_id;
	}
	
	public static class MsgSubmitHighscoreData {

		public int theme_mode;
		public String player_name;

		public String dev_id;
		public String fault_code_hash;

		/** score to submit to server. */
		public int score;
		public int average_fps;
		public int game_duration;
		public int this_version;

	}

	public static class MsgPlaySoundData {
		/**
		 * unique identifier associated with requested sound
		 */
		public long identifier;
		/**
		 * Sound looping is 0 == no looping, positive value is number of loops.
		 */
		public int loop;
		/**
		 * Sound volume is value set at this point
		 */
		public float volume;
	}

	/**
	 * Sound volume message contains parameters for setting sound volume levels
	 * associated with platform.
	 */
	public static class MsgSoundVolumeData {
		/**
		 * unique identifier associated with requested sound
		 */
		public long identifier;
		/**
		 * Sound volume is value set at this point
		 */
		public float volume;
	}

	/**
	 * Sound ID message contains sound identifier that is target for next
	 * request.
	 */
	public static class MsgSoundIdData {
		/**
		 * unique identifier associated with requested sound
		 */
		public long identifier;
	}

	/**
	 * Load sound message contains parameters for creating sound resource for
	 * java code. Identifier is sound resource handler.
	 */
	public static class MsgLoadSoundData {
		public long identifier;
		public boolean isLooping;
		public String filename;
	}

	public static class MsgCloseMappedFileData {
		/**
		 * Handle identifying a previously mapped file whose mapping is to be closed.
		 */
		public int handle;
	}

	public static class MsgMapFileToMemoryData {
		public int status;

		public String filename;

		public long offset;

		public int length;

		public int handle;

		/**
		 * Starts as null and stays null until a buffer is assigned to the message.
		 */
		public Buffer buffer = null;
	}

	public static class MsgSystemConfigurationData {

		public int numCpuCores;
		public int screenWidth;
		public int screenHeight;
		public int totalMemSize;
		/** string uniquely identifying language code */
		public String languageCode;
		/** string uniquely identifying locale */
		public String locale;
		public boolean ifga;
		public static int randomSeed;
		public int version;
		public boolean areAllThemesAvailable;
		public boolean enableSlowAppAlert;

		private MsgSystemConfigurationData() {
			Random random = new Random(System.currentTimeMillis());
			// randomSeed is static, so every construction overwrites the one value shared by all
			// instances; the seed comes from a Random seeded with the current time in
			// milliseconds.
			randomSeed = random.nextInt();
		}

		/**
		 * Provide static factory method to create system configuration data
		 * instance.
		 * 
		 * @return system configuration data message to be delivered to native
		 *         platform.
		 */
		public static MsgSystemConfigurationData createSystemConfigurationMessage(
				Context context, int screenWidth, int screenHeight) {
			// Constructing the instance also reseeds the shared static randomSeed before any field
			// is filled in.
			MsgSystemConfigurationData result = new MsgSystemConfigurationData();
			result.screenWidth = screenWidth;
			result.screenHeight = screenHeight;
			result.locale = Locale.getDefault().toString();
			/*
			 * Only the language part of the locale string (the text before
			 * the first underscore) is used as the language code.
			 */
			final String localeString = Locale.getDefault().toString()
					.toLowerCase();
			int index = localeString.indexOf("_");
			// An index of 0 (string starts with an underscore) or -1 (no underscore) keeps the
			// whole lowercased locale string, so "en_US" gives "en" while "en" stays "en".
			if ( index > 0) {
			    result.languageCode = localeString.substring( 0, index);
			} else {
			    result.languageCode = localeString;
			}

			result.ifga = Util
					.ifga(context);

			result.areAllThemesAvailable = true;

			int numCores = 1;
	        try {
	            // Cores are counted from the per-core entries the kernel exposes under this
	            // directory; if the directory can't be listed, the count stays at the default of
	            // 1.
	            File dir = new File("/sys/devices/system/cpu/");
	            File[] files = dir.listFiles(new FileFilter() {
	                 public boolean accept(File pathname) {
	                   // The pattern matches a single digit only, so "cpu0" through "cpu9" are
	                   // counted and "cpu10" or higher are not; entries such as "cpufreq" do not
	                   // match either.
	                   return Pattern.matches("cpu[0-9]", pathname.getName());
	                 }
	            });
	            // listFiles returns null when the directory is missing or unreadable; the
	            // resulting exception is swallowed by the catch below, which keeps numCores at 1.
	            numCores = files.length;
	        } catch (Exception e) {
	        }
	        result.numCpuCores = numCores;
	        result.totalMemSize = Util.deviceRamSize();
	        
			// Enable the slow app alert on the listed S3 and S4 model numbers.
			String model = Build.MODEL.toLowerCase(java.util.Locale.ENGLISH);
	        Log.i("INFO", "Model Number: " + model);
			String phoneModelS3[] = { "gt-i9300", "gt-i9305", "shv-e210", "sgh-t999",
					"sgh-i747", "sgh-i747", "sgh-n064", "sc-06d",
					"sgh-n035", "sc-03e", "sch-j021", "scl21", "sch-r530", "sch-i535", "sph-l710", "gt-i9308", "sch-i939",
					};
			String phoneModelS4[] = { "gt-i9500", "shv-e300k", "gt-i9505", "sgh-i337",
					"sgh-m919", "sch-i545", "sph-l720", "sch-r970", "gt-i9508",
					"sch-i959", "gt-i9502", "sgh-n045", "sc-04e"};

			// The alert is enabled if the model matches any entry in either list; matches in both
			// lists give the same result.
			boolean enableSlowAppAlert = false;
			
			for (String m : phoneModelS3){
				// indexOf matches a substring, so any model name that contains a listed number,
				// such as one with a carrier suffix, also enables the alert.
				if (model.indexOf(m) != -1) {
					enableSlowAppAlert = true;
					break;
				}
			}
			for (String m : phoneModelS4){
				if (model.indexOf(m) != -1) {
					enableSlowAppAlert = true;
					break;
				}
			}
			result.enableSlowAppAlert = enableSlowAppAlert;

			int version = 0;
			try {
				// If the package can't be found, version stays 0, so native code receives 0 rather
				// than failing.
				version = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			result.version = version;

			return result;
		}
	}

	public static class MsgVibrateData {
		public long milliseconds;
	}

	public static class MsgLoadTextFileData {
		/** Identifier of the file to load */
		public String filename;
		public int status;
		/** Loaded and allocated data. */
		public String text;
		public int text_size;
	}

	public static class MsgSaveTextFileData {
		/** Identifier of the file to save */
		public String filename;
		public int status;
		/** Text to save. */
		public String text;
	}

	public static class MsgAudioStatusData {
		public boolean isAllAudioLoaded;
	}

	/**
	 * IconBadge update message contains parameters for setting the new status
	 * on badge icons located in the notification area. Identifier is status id.
	 */

	public static class MsgIconBadgeData {
		public int numericInfo;
	}

	public static class MsgSyncPropertiesData {
		
		/**
		 * Empty arrays rather than null, so native code and toMap always see arrays of equal
		 * length.
		 */
		public MsgSyncPropertiesData() {
			keys = new String[0];
			values = new SyncVariant[0];
		}
		
		public MsgSyncPropertiesData(Map<String, SyncVariant> data) {
			super();
			// keys and values are filled in the same iteration order, so the entry at a given
			// index in keys pairs with the entry at the same index in values.
			int count = data.size();
			keys = new String[count];
			values = new SyncVariant[count];
			
			count = 0;
			Iterator<String> iterator = data.keySet().iterator();
			while( iterator.hasNext()) {
				keys[count] = iterator.next();
				// A key mapped to null yields a null entry in values at the same index.
				values[count] = data.get( keys[count]);
				count++;
			}
		}
		
		Map<String, SyncVariant> toMap() {
			Map<String, SyncVariant> result = new HashMap<String, SyncVariant>();
			// If either array is null or their lengths differ, an empty map is returned instead of
			// a partial one; for duplicate keys the later index wins.
			if (keys != null && values != null && keys.length == values.length) {
				final int count = keys.length;
				for (int index = 0; index < count; index++) {
					result.put(keys[index], values[index]);
				}
			}
			return result;
		}
		
		public String[] keys;
		public SyncVariant[] values;
		/**
		 * Package-private, unlike the public arrays, so code outside this package cannot read or
		 * set it directly.
		 */
		boolean executeWriteOperation;
	}

	public static class MsgAchievementsStatusData {
		public AchievementData[] achievements;
	}
	
	public static class MsgShareMessageData {
		public String image;
		public String value;
		public int shareType;
		/**
		 * These constants give the allowed values of shareType; being static and non-final, they
		 * can be reassigned at runtime.
		 */
		public static int typeScore = 0;
		public static int typeLevelUp = 1;
	}
	
	/**
	 * Screen shot data exchanged with native code for sharing.
	 */
	public static class MsgScreenShotData {
		public int x;
		public int y;
		public int width;
		public int height;
		public int value;
		public ScreenShotPieceData[] screen_pieces;
		public String path;
	}

	/**
	 * Generate level up image
	 */
	public static class MsgLevelUpImageData {
		public int level;
		public String path;
	}
	
	/**
	 * Server time response.
	 */
	public static class MsgServerTimeResponseData{		
		/**
		 * Fields are package-private, so only code in this package can read or set them directly.
		 */
		int status;
		long serverTime;
	}
};
