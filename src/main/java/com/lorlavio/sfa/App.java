/*
 * Keeps the app's process-wide state and settings and hands them out through static methods.
 * onCreate loads the project list from the main database, restores the selected project, prepares
 * the storage folders, rebuilds the logged-in user and company from the default SharedPreferences,
 * and configures the image loader. Each static accessor reads the `instance` field that onCreate
 * assigns, so none may run before onCreate. Setters commit to SharedPreferences and, for values
 * mirrored in a field, update that field too. Location fixes from the GPS and network providers
 * reach one shared listener, which saves newer fixes to the GPS database and updates the last
 * location under a lock on the instance. The rest builds crash and debug reports, checks for mock
 * locations and offers small device helpers.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.GpsDBAdapter;
import com.lorlavio.sfa.datadefs.Company;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.Position;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.env.EnvParams;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nullwire.trace.ExceptionHandler;
import com.nullwire.trace.G;
import com.vdurmont.emoji.EmojiParser;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class App extends Application {

	/**
	 * Created and opened on first use by getDb, then reused for the life of the process.
	 */
	private DBAdapter dbAdapter;
	/**
	 * Created and opened on first use by getGpsDb, where the location listener stores each
	 * accepted fix.
	 */
	private GpsDBAdapter gpsDbAdapter;
	
	//user variables
	private LoginUser mUser;
	/**
	 * Null before any load and after clearProjects; getSelectedProject and getSelectedProjectIndex
	 * allow for that.
	 */
	private Project[] mProjects;
	/**
	 * Index into mProjects, 0 by default; it is not reset when the array shrinks or becomes null,
	 * so readers must check it against the array length.
	 */
	private int mSelectedProjectIndex;
	
	/**
	 * Set in onCreate to the app folder on external storage, or to the storage root when that
	 * folder can't be created; product images and the image cache live under it.
	 */
	private String mAppFolder;
	/**
	 * The app's private data directory from its ApplicationInfo.
	 */
	private String mAppInstallFolder;
	
	/**
	 * Mirrors PREF_PRINTER_MAC_ADDR; null when no printer is stored or after clearPrinter.
	 */
	private String mPrinterMACAddr;
	/**
	 * Read from PREF_PRINTER_HAS_FONTS in onCreate and reset to false by clearPrinter.
	 */
	private boolean mPrinterHasFonts;
	
	/**
	 * Kept in memory only, so it is false again each time the process starts.
	 */
	private boolean mCompanyLogoIsSet;
	
	//App instance
	private static App instance;

	//prevs
	public static final String PREF_SELECTED_PROJ_ID		= "pref_selected_proj_id";
	/**
	 * Each key below names an entry in the default SharedPreferences; changing a key string loses
	 * the value already stored under the old key.
	 */
	public static final String PREF_RECENT_LOGIN            = "pref_recent_login";
	public static final String PREF_USER_NAME               = "pref_user_name";
	public static final String PREF_USER_SURNAME            = "pref_user_surname";
	public static final String PREF_USER_ID                 = "pref_user_id";
	public static final String PREF_USER_PH                 = "pref_user_ph";
	public static final String PREF_USER_NO_INVOICE         = "pref_user_no_invoice";
	public static final String PREF_USER_NO_WZ              = "pref_user_no_wz";
	public static final String PREF_USER_NO_BILL            = "pref_user_no_bill";
	public static final String PREF_USER_DATE_INVOICE       = "pref_user_date_invoice";
	public static final String PREF_USER_DATE_BILL          = "pref_user_date_bill";
	public static final String PREF_USER_TIMESTAMP          = "pref_user_timestamp";
	/**
	 * The key text does not follow the constant's name, so always refer to the constant rather
	 * than the string.
	 */
	public static final String PREF_USER_NO_POS_WZ          = "pref_user_no_wz_pos";
    public static final String PREF_USER_NO_GRATIS_WZ       = "pref_user_no_wz_gratis";
    public static final String PREF_MIN_LOC_ID              = "pref_min_loc_id";

	public static final String PREF_COMPANY_NAME            = "pref_company_name";
	public static final String PREF_COMPANY_STREET          = "pref_company_street";
	public static final String PREF_COMPANY_POSTCODE        = "pref_company_postcode";
	public static final String PREF_COMPANY_TOWN            = "pref_company_town";
	public static final String PREF_COMPANY_TAXNO           = "pref_company_taxno";
	public static final String PREF_COMPANY_REGNO           = "pref_company_regno";
	public static final String PREF_COMPANY_PHONE           = "pref_company_phone";
	public static final String PREF_COMPANY_WWW             = "pref_company_www";
	public static final String PREF_COMPANY_BANKACC         = "pref_company_bankacc";
	public static final String PREF_COMPANY_EMAIL           = "pref_company_email";
    /**
     * getCompFlavFirstStart reads this with a default of true, so a missing entry counts as a
     * first start.
     */
    public static final String PREF_COMPANY_FLAVOUR_FIRST_START   = "pref_comp_flav_first_start";

    public static final String PREF_HELPDESK_EMAIL          = "pref_user_helpdesk_email";
    public static final String PREF_HELPDESK_PHONE          = "pref_user_helpdesk_phone";
    public static final String PREF_SEND_UNCOMPRESSED_PHOTOS = "pref_send_uncompressed_photos";

	public static final String PREF_SESSION_ID              = "pref_session_id";
	public static final String PREF_SHOULD_SEND_KM          = "pref_should_send_km";
	public static final String PREF_SHOULD_SEND_START_KM    = "pref_should_send_start_km";
    public static final String PREF_SEND_START_KM_DAY       = "pref_send_start_km_day";
    public static final String PREF_DISABLE_FORCE_LOC       = "pref_disable_force_loc";
    public static final String PREF_DISABLE_SSL             = "pref_disable_ssl";
    public static final String PREF_ENABLE_CAMERA_TILT      = "pref_enable_camera_tilt";
    public static final String PREF_PRINTER_MAC_ADDR        = "pref_printer_MAC_addr";
    public static final String PREF_PRINTER_HAS_FONTS       = "pref_printer_has_fonts";

	public static final String PREF_LOCALIZATION_PRIORITY   = "pref_localization_priority";
	public static final String PREF_LOCALIZATION_VIEW_MODE  = "pref_localization_view_mode";

	/**
	 * File names for the company logo as PNG and PCX.
	 */
	public static final String COMPANY_LOGO_FILENAME		= "company_logo.png";
	public static final String COMPANY_LOGO_PCX_FILENAME	= "company_logo.pcx";
		
	/**
	 * Not final, so it can be changed at run time; deleteAllUserCreatedFiles removes every file in
	 * the app folder whose name starts with it.
	 */
	public static String APP_CREATED_FILES_PREFIX		= "Companion_";
	
	/**
	 * Subfolder of mAppFolder, created in onCreate.
	 */
	public static final String IMG_FOLDER       			= "products_images";
    /**
     * Subfolder of mAppFolder that the image loader uses as its disk cache.
     */
    public static final String IMG_CACHE_FOLDER             = "image_cache";

    /**
     * In seconds; it is multiplied by 1000 before being passed on, so updates are asked for at
     * most every 300000 ms.
     */
    private static final int LOCATION_UPDATES_FREQ          = 300; //s
    /**
     * Minimum distance moved, in meters, before a new update is delivered.
     */
    private static final int LOCATION_UPDATES_DISTANCE      = 20; // meters
    /**
     * Set only after both provider requests succeed and cleared by turnLocationCheckingOff;
     * isSendingTurnedOff reports its inverse.
     */
    private boolean locationCollectingOn;

    /**
     * Mirrors PREF_SESSION_ID; null until a session is stored.
     */
    private String mSessionId = null;

    /**
     * Read and written only while holding the lock on the instance, so a fix is saved and recorded
     * in one step.
     */
    private Location mLastLocation;
    /**
     * Mirrors PREF_SHOULD_SEND_KM.
     */
    private boolean mShouldSendKm = false;

    private LocationManager mLocationManager;
    /**
     * One listener serves both providers, so one removeUpdates call stops both.
     */
    private LocationListener mLocationListener = new MyLocationListener();

	@Override
	public void onCreate() {
		super.onCreate();
        // Crash reporting is started before any other setup, so failures in the steps below are
        // reported.
        Fabric.with(this, new Crashlytics());
		// Must be assigned before the calls below, because setProjects and setSelectedProject
		// reach the state through this static field.
		instance = this;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//get data
		DBAdapter db = getDb();
		// setProjects leaves index 0 selected, since nothing was selected before.
		setProjects(db.getProjects());
        // Restores the saved project by id; with no saved id (default 0), or an id no longer in
        // the list, the first project stays selected. A match also writes the id back to the
        // preferences.
        setSelectedProject(prefs.getInt(PREF_SELECTED_PROJ_ID, 0));
        db.deleteOldLogEntries();

		//get app folder paths
		mAppFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName();
		
		// If the folder exists, or mkdirs succeeds, success stays true; only a failed mkdirs
		// switches to the storage root.
		File dir = new File(mAppFolder);
		boolean success = true;
		if(!dir.exists())
			success = dir.mkdirs();
		//if for some reason can't create folders there - use another path
		if(!success)
			mAppFolder = "" + Environment.getExternalStorageDirectory();
		
		mAppInstallFolder = this.getApplicationInfo().dataDir;
		
		//folders
		dir = new File(mAppFolder + "/" + IMG_FOLDER);
		// The mkdirs result is not checked; a missing folder shows up only when images are
		// written.
		if(!dir.exists())
			dir.mkdirs();

		//user data
		mUser = new LoginUser();
		// Each field falls back to 0, false or null when absent, which is the same state clearUser
		// writes, so a device with no stored login gets an empty user.
		mUser.id = prefs.getInt(PREF_USER_ID, 0);
		mUser.name = prefs.getString(PREF_USER_NAME, null);
		mUser.surname = prefs.getString(PREF_USER_SURNAME, null);
		mUser.no_ph = prefs.getString(PREF_USER_PH, null);
		mUser.no_invoice = prefs.getInt(PREF_USER_NO_INVOICE, 0);
		mUser.no_wz = prefs.getInt(PREF_USER_NO_WZ, 0);
		mUser.no_pos_wz = prefs.getInt(PREF_USER_NO_POS_WZ, 0);
        mUser.no_gratis_wz = prefs.getInt(PREF_USER_NO_GRATIS_WZ, 0);
		mUser.no_bill = prefs.getInt(PREF_USER_NO_BILL, 0);
		mUser.date_invoice = prefs.getString(PREF_USER_DATE_INVOICE, null);
		mUser.date_bill = prefs.getString(PREF_USER_DATE_BILL, null);
		mUser.timestamp = prefs.getLong(PREF_USER_TIMESTAMP, 0);
        mUser.helpdesk_email = prefs.getString(PREF_HELPDESK_EMAIL, null);
        mUser.helpdesk_phone = prefs.getString(PREF_HELPDESK_PHONE, null);
		mUser.localization_priority = prefs.getBoolean(PREF_LOCALIZATION_PRIORITY, false);
		mUser.localization_view_mode = prefs.getInt(PREF_LOCALIZATION_VIEW_MODE, 0);

        // Session and printer values are read into their cached fields here, while the getters for
        // other flags read the preferences on each call.
        mSessionId = prefs.getString(PREF_SESSION_ID, null);
        mPrinterMACAddr = prefs.getString(PREF_PRINTER_MAC_ADDR, null);
        mPrinterHasFonts = prefs.getBoolean(PREF_PRINTER_HAS_FONTS, false);

		//create company too
		mUser.invoice_data = new Company();
		// Company data is always created, so getCompany is non-null right after start even when
		// every field is null.
		mUser.invoice_data.nazwa = prefs.getString(PREF_COMPANY_NAME, null);
		mUser.invoice_data.ulica = prefs.getString(PREF_COMPANY_STREET, null);
		mUser.invoice_data.kod = prefs.getString(PREF_COMPANY_POSTCODE, null);
		mUser.invoice_data.miasto = prefs.getString(PREF_COMPANY_TOWN, null);
		mUser.invoice_data.nip = prefs.getString(PREF_COMPANY_TAXNO, null);
		mUser.invoice_data.regon = prefs.getString(PREF_COMPANY_REGNO, null);
		mUser.invoice_data.telefon = prefs.getString(PREF_COMPANY_PHONE, null);
		mUser.invoice_data.www = prefs.getString(PREF_COMPANY_WWW, null);
		mUser.invoice_data.email = prefs.getString(PREF_COMPANY_EMAIL, null);
		mUser.invoice_data.konto = prefs.getString(PREF_COMPANY_BANKACC, null);

        mShouldSendKm = prefs.getBoolean(PREF_SHOULD_SEND_KM, false);

        // turnLocationCheckingOn and turnLocationCheckingOff depend on this manager being set.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //UIL
        final int diskCacheSize = 1024 * 1024 * 30;

        // Stays null if the cache can't be built in the cache folder; then disk caching is left
        // off both in the display options and in the loader configuration.
        LruDiskCache diskCache = null;
        File folder = new File(getAppImageCacheFolder());
        try {
            diskCache = new LruDiskCache(folder, new HashCodeFileNameGenerator(), diskCacheSize);
        } catch (IOException e) {}

        // Default display options: keep bitmaps in memory, downscale by whole-number sample sizes,
        // fade in over 250 ms, follow EXIF orientation, and show a placeholder while loading.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                                              .cacheInMemory(true)
                                              .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                              .displayer(new FadeInBitmapDisplayer(250, true, true, false))
                                              .considerExifParams(true)
                                              .showImageOnLoading(R.drawable.image_placeholder);
        if (diskCache != null) builder.cacheOnDisk(true);
        DisplayImageOptions options = builder.build();

        // LIFO order starts the newest requests first, so images just scrolled into view come
        // before older queued ones; the memory cache takes 25% of available app memory and three
        // threads load images.
        ImageLoaderConfiguration.Builder luBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCacheSizePercentage(25)
                .threadPoolSize(3);

        if (diskCache != null) luBuilder.diskCache(diskCache);

        ImageLoaderConfiguration config = luBuilder.build();
        // The loader is initialised once per process; removeImageFromCache works on the caches set
        // up here.
        ImageLoader.getInstance().init(config);
	}
	
	public static App getInstance() {
		// Null until onCreate has run.
		return instance;
	}

    public static String getSessionId()
    {
        // Returns the cached copy, so no preferences read is needed on each call.
        return instance.mSessionId;
    }

    public static void setSessionId(String session_id)
    {
        // commit writes synchronously before the cached field changes, so the stored and cached
        // values match once this returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SESSION_ID, session_id);
        editor.commit();
        instance.mSessionId = session_id;
    }

    public static String getMainUrl()
    {
        String main_url = EnvParams.MAIN_URL;

        if (getDisableSsl())
        {
            main_url = main_url.replace("https://", "http://");
        }

        return main_url;
    }

    public static String getUrlGet()
    {
        // The read endpoint: the base URL plus "/api/get.php"; getUrlSet does the same with
        // "/api/set.php".
        return getMainUrl() + "/api/get.php";
    }

    public static String getUrlSet()
    {
        return getMainUrl() + "/api/set.php";
    }

    public static boolean shouldSendKm()
    {
        // Returns the field loaded in onCreate and kept in step by setShouldSendKm.
        return instance.mShouldSendKm;
    }

    public static void setShouldSendKm(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_SHOULD_SEND_KM, on);
        editor.commit();
        instance.mShouldSendKm = on;
    }

    public static boolean shouldSendStartKm()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        // Unlike shouldSendKm, this flag has no field and is read from the preferences on each
        // call, defaulting to false.
        return prefs.getBoolean(PREF_SHOULD_SEND_START_KM, false);
    }

    public static void setSendStartKm(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_SHOULD_SEND_START_KM, on);
        editor.commit();
    }

    public static boolean isSendStartKmDay()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        // The stored day is written by setSendStartKmDay as an eight-digit year, month, day
        // string.
        String last_day = prefs.getString(PREF_SEND_START_KM_DAY, null);

        // With no day stored yet, the answer is false.
        if (last_day == null) return false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Today is formatted in the device's default time zone, so the answer turns false at local
        // midnight once the stored day no longer matches.
        String today = sdf.format(new Date());


        if (last_day != null && last_day.equals(today))
        {
            return true;
        }
        return false;
    }

    public static void setSendStartKmDay()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Stores today's date in the same format that isSendStartKmDay compares against.
        String today = sdf.format(new Date());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SEND_START_KM_DAY, today);
        editor.commit();
    }

    public static boolean getSendUncompressedPhotos()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        // This getter and the similar ones below read the preference on each call and default to
        // false, except getCompFlavFirstStart; their setters commit at once.
        return prefs.getBoolean(PREF_SEND_UNCOMPRESSED_PHOTOS, false);
    }

    public static void setSendUncompressedPhotos(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_SEND_UNCOMPRESSED_PHOTOS, on);
        editor.commit();
    }

    public static boolean getDisableForceLoc()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        return prefs.getBoolean(PREF_DISABLE_FORCE_LOC, false);
    }

    public static void setDisableForceLoc(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_DISABLE_FORCE_LOC, on);
        editor.commit();
    }

    public static boolean getDisableSsl()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        return prefs.getBoolean(PREF_DISABLE_SSL, false);
    }

    public static void setDisableSsl(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_DISABLE_SSL, on);
        editor.commit();
    }

    public static boolean getCameraTilt()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        return prefs.getBoolean(PREF_ENABLE_CAMERA_TILT, false);
    }

    public static void setCameraTilt(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ENABLE_CAMERA_TILT, on);
        editor.commit();
    }

    public static boolean getCompFlavFirstStart()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        // Defaults to true so a fresh install counts as a first start until
        // setCompFlavFirstStart(false) is called.
        return prefs.getBoolean(PREF_COMPANY_FLAVOUR_FIRST_START, true);
    }

    public static void setCompFlavFirstStart(boolean on)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_COMPANY_FLAVOUR_FIRST_START, on);
        editor.commit();
    }

	public static Project[] getProjects() {
		// May be null; callers must check before iterating.
		return instance.mProjects;
	}

	public static void setProjects(Project[] projs) {
		// The selected project is kept when the new list still has it; otherwise the first is taken.
		Project selected = getSelectedProject();
		instance.mProjects = projs;
		// Resetting to 0 first keeps the index in range for the new array and makes the first
		// project the fallback when the old id is gone.
		instance.mSelectedProjectIndex = 0;
		if (selected != null)
			App.setSelectedProject(selected.id);
	}
	
	public static Project getSelectedProject() {
		// Null when there is no array or the index is past its end, e.g. index 3 with only 2
		// projects.
		if (instance.mProjects == null || instance.mSelectedProjectIndex >= instance.mProjects.length) {
			return null;
		} else {
			return instance.mProjects[instance.mSelectedProjectIndex];
		}
	}

    public static ProjectOptions getSelectedProjectOptions() {
        // Null when no project is selected; otherwise the selected project's options, which may
        // themselves be null.
        return getSelectedProject() != null ? getSelectedProject().options : null;
    }

	public static int getSelectedProjectId() {
		Project proj = getSelectedProject();
		// 0 stands for no selection.
		return proj != null ? proj.id : 0;
	}

	public static void setSelectedProject(int proj_id) {
		// Linear search that selects the first project with a matching id; with no array, an empty
		// array or no match, the selection and stored id are left unchanged.
		if (instance.mProjects != null && instance.mProjects.length > 0) {
			for (int i = 0; i < instance.mProjects.length; ++i) {
				if (instance.mProjects[i].id == proj_id) {
					setSelectedProjectIndex(i);
					return;
				}
			}
		}
	}
	
	public static void setSelectedProjectIndex(int proj_index) {
		// Ignored when there are no projects or the index is not below the array length; otherwise
		// the new project's id is saved so onCreate can restore it.
		if (instance.mProjects != null && instance.mProjects.length > 0 && proj_index < instance.mProjects.length) {
			instance.mSelectedProjectIndex = proj_index;
			
			//save selected project
			Project proj = getSelectedProject();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PREF_SELECTED_PROJ_ID, proj.id);
			editor.commit();
		}
	}
	
	public static int getSelectedProjectIndex() {
		// The raw index, returned even when mProjects is null or the index is out of range.
		return instance.mSelectedProjectIndex;
	}
	
	public static Project getProject(int id) {
		// Returns the first project with the given id, or null when none matches; mProjects must
		// not be null here.
		for (int i = 0; i < instance.mProjects.length; ++i) {
			if (instance.mProjects[i].id == id)
				return instance.mProjects[i];
		}
		return null;
	}
	
	public static void clearProjects() {
		// setSelectedProject finds no array and does nothing, so the stored project id stays as it
		// was; getSelectedProject returns null because the array is gone.
		instance.mProjects = null;
		App.setSelectedProject(0);
	}

    public static void setMinimalLocalizationId(int id)
    {
        // Stored as-is; getMinimalLocalizationId returns 0 when nothing was stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_MIN_LOC_ID, id);
        editor.commit();
    }

    public static int getMinimalLocalizationId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        return prefs.getInt(PREF_MIN_LOC_ID, 0);
    }

	public static void clearUser() {
		//clear user data from prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes zeros, false and nulls rather than removing the keys; onCreate reads those back
		// as the same empty user.
		editor.putInt(PREF_USER_ID, 0);
		editor.putString(PREF_USER_NAME, null);
		editor.putString(PREF_USER_SURNAME, null);
		editor.putString(PREF_USER_PH, null);
		editor.putInt(PREF_USER_NO_INVOICE, 0);
		editor.putInt(PREF_USER_NO_BILL, 0);
		editor.putInt(PREF_USER_NO_WZ, 0);
        editor.putInt(PREF_USER_NO_GRATIS_WZ, 0);
        editor.putInt(PREF_USER_NO_POS_WZ, 0);
		editor.putString(PREF_USER_DATE_INVOICE, null);
		editor.putString(PREF_USER_DATE_BILL, null);
		editor.putLong(PREF_USER_TIMESTAMP, 0);

		editor.putBoolean(PREF_LOCALIZATION_PRIORITY, false);
		editor.putInt(PREF_LOCALIZATION_VIEW_MODE, 0);
		
		editor.putString(PREF_COMPANY_NAME, null);
		editor.putString(PREF_COMPANY_STREET, null);
		editor.putString(PREF_COMPANY_POSTCODE, null);
		editor.putString(PREF_COMPANY_TOWN, null);
		editor.putString(PREF_COMPANY_TAXNO, null);
		editor.putString(PREF_COMPANY_REGNO, null);
		editor.putString(PREF_COMPANY_PHONE, null);
		editor.putString(PREF_COMPANY_WWW, null);
		editor.putString(PREF_COMPANY_EMAIL, null);
		editor.putString(PREF_COMPANY_BANKACC, null);
		
		// Preferences are committed before the in-memory user is reset.
		editor.commit();
		//clear user
		if (instance.mUser == null)
			instance.mUser = new LoginUser();

		instance.mUser.id = 0;
		instance.mUser.name = null;
		instance.mUser.surname = null;
		instance.mUser.no_ph = null;
		instance.mUser.no_invoice = 0;
		instance.mUser.no_wz = 0;
		instance.mUser.no_bill = 0;
		instance.mUser.no_pos_wz = 0;
        instance.mUser.no_gratis_wz = 0;
		instance.mUser.date_invoice = null;
		instance.mUser.date_bill = null;
		instance.mUser.timestamp = 0;
		instance.mUser.localization_priority = false;
		instance.mUser.localization_view_mode = 0;
		// A fresh empty Company keeps getCompany non-null after logout.
		instance.mUser.invoice_data = new Company();
	}

    public static void clearAllSharedVisitsOpenTime()
    {
        // Removes every preference whose key contains "VISIT_OPEN" anywhere in it, then commits
        // all removals at once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry: prefs.getAll().entrySet())
        {
            if (entry.getKey().contains("VISIT_OPEN"))
            {
                editor.remove(entry.getKey());
                // Each removed key is logged at error level with tag "sd".
                Log.e("sd", "DELETE: " + entry.getKey());
            }
        }
        editor.commit();
    }

	public static LoginUser getLoginUser() {
		return instance.mUser;
	}

	public static void setUser(LoginUser user) {
		// Persists each user field, so onCreate can rebuild the same user after a restart.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_USER_ID, user.id);
		editor.putString(PREF_USER_NAME, user.name);
		editor.putString(PREF_USER_SURNAME, user.surname);
		editor.putString(PREF_USER_PH, user.no_ph);
		editor.putInt(PREF_USER_NO_INVOICE, user.no_invoice);
		editor.putInt(PREF_USER_NO_WZ, user.no_wz);
        editor.putInt(PREF_USER_NO_GRATIS_WZ, user.no_gratis_wz);
        editor.putInt(PREF_USER_NO_POS_WZ, user.no_pos_wz);
		editor.putInt(PREF_USER_NO_BILL, user.no_bill);
		editor.putString(PREF_USER_DATE_INVOICE, user.date_invoice);
		editor.putString(PREF_USER_DATE_BILL, user.date_bill);
		editor.putLong(PREF_USER_TIMESTAMP, user.timestamp);
        editor.putString(PREF_HELPDESK_EMAIL, user.helpdesk_email);
        editor.putString(PREF_HELPDESK_PHONE, user.helpdesk_phone);
		editor.putBoolean(PREF_LOCALIZATION_PRIORITY, user.localization_priority);
		editor.putInt(PREF_LOCALIZATION_VIEW_MODE, user.localization_view_mode);
		// With no company data, the previously stored company values stay in the preferences while
		// the in-memory user has none.
		if (user.invoice_data != null) {
			editor.putString(PREF_COMPANY_NAME, user.invoice_data.nazwa);
			editor.putString(PREF_COMPANY_STREET, user.invoice_data.ulica);
			editor.putString(PREF_COMPANY_POSTCODE, user.invoice_data.kod);
			editor.putString(PREF_COMPANY_TOWN, user.invoice_data.miasto);
			editor.putString(PREF_COMPANY_TAXNO, user.invoice_data.nip);
			editor.putString(PREF_COMPANY_REGNO, user.invoice_data.regon);
			editor.putString(PREF_COMPANY_PHONE, user.invoice_data.telefon);
			editor.putString(PREF_COMPANY_WWW, user.invoice_data.www);
			editor.putString(PREF_COMPANY_EMAIL, user.invoice_data.email);
			editor.putString(PREF_COMPANY_BANKACC, user.invoice_data.konto);
		}
		editor.commit();
		// The caller's object itself becomes the held user; later changes to it are seen in memory
		// but reach the preferences only through another setUser call.
		instance.mUser = user;
	}

	public static void setRecentlyUsedLogin(String login) {
		// The last login stored here is also put into crash report URLs by getExceptionsUrl.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_RECENT_LOGIN, login);
		editor.commit();
	}

	public static String getRecentlyUsedLogin() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		return prefs.getString(PREF_RECENT_LOGIN, null);
	}
	
	public static void deleteAllUserCreatedFiles() {
		File dir = new File(App.getAppFolder());
		// Only files directly inside the app folder are examined; subfolders such as the image
		// folders are not entered.
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String fname) {
				return fname.startsWith(APP_CREATED_FILES_PREFIX);
			}
		});
		// listFiles returns null when the folder is missing or can't be read, and then nothing is
		// deleted; failed deletions are ignored.
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
	
	public static String getAppFolder() {
		return instance.mAppFolder;
	}
	
	public static String getAppInstallFolder() {
		return instance.mAppInstallFolder;
	}
	
	public static String getAppProdImgFolder() {
		// Same path onCreate creates, built from the current app folder.
		return instance.mAppFolder + "/" + IMG_FOLDER;
	}

    public static String getAppImageCacheFolder() {
        // Same path that onCreate passes to the disk cache.
        return instance.mAppFolder + "/" + IMG_CACHE_FOLDER;
    }
	
	//company logo
	public static void companyLogoIsSet(boolean is) {
		// Not persisted; see mCompanyLogoIsSet.
		instance.mCompanyLogoIsSet = is;
	}
	
	public static boolean isCompanyLogoSet() {
		return instance.mCompanyLogoIsSet;
	}

    public static void setPrinterMACAddr(String mac_addr)
    {
        // Field first, then the preference, so getPrinterMACAddr reflects the new value at once.
        instance.mPrinterMACAddr = mac_addr;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PRINTER_MAC_ADDR, mac_addr);
        editor.commit();
    }

    public static String getPrinterMACAddr()
    {
        return instance.mPrinterMACAddr;
    }

    public static void clearPrinter()
    {
        // Both the cached fields and their preferences are reset together.
        instance.mPrinterMACAddr = null;
        instance.mPrinterHasFonts = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PRINTER_MAC_ADDR, null);
        editor.putBoolean(PREF_PRINTER_HAS_FONTS, false);
        editor.commit();
    }

    public static Company getCompany()
    {
        // Null only if setUser was given a user without company data.
        return instance.mUser.invoice_data;
    }
	
	public DBAdapter getDb() {
		// Lazily opens the main database on first call; if the integrity check fails, the database
		// is cleared before it is returned.
		if (dbAdapter == null) {
			dbAdapter = new DBAdapter(this);
			dbAdapter.open();
			if (!dbAdapter.checkIntegrity())
				dbAdapter.clearDatabase();
		}
		return dbAdapter;
	}
	
	public GpsDBAdapter getGpsDb() {
		// Lazily opens the GPS database on first call and keeps the same adapter afterwards.
		if (gpsDbAdapter == null) {
			gpsDbAdapter = new GpsDBAdapter(this);
			gpsDbAdapter.open();
		}
		return gpsDbAdapter;
	}

    //collecting gps data
    public static boolean isSendingTurnedOff()
    {
        // Reports whether location collecting is off; it is true until turnLocationCheckingOn has
        // fully succeeded.
        return !instance.locationCollectingOn;
    }

    public static void turnLocationCheckingOn()
    {
        // Asks both providers for updates every 300000 ms or 20 m; if either request throws, for
        // example without location permission or without that provider, the error is swallowed and
        // the flag stays unchanged, though a GPS request made before a network failure stays
        // registered.
        try
        {
            //turn on GPS
            instance.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATES_FREQ * 1000, LOCATION_UPDATES_DISTANCE, instance.mLocationListener);
            //and Network location
            instance.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATES_FREQ * 1000, LOCATION_UPDATES_DISTANCE, instance.mLocationListener);
            instance.locationCollectingOn = true;
        }
        catch (Exception e) {}
    }

    public static void turnLocationCheckingOff()
    {
        // The listener is shared by both providers, so this one call stops both.
        instance.mLocationManager.removeUpdates(instance.mLocationListener);
        instance.locationCollectingOn = false;
    }

    /**
     * Inner class, so each callback forwards to the App instance that created it.
     */
    private class MyLocationListener implements LocationListener
    {
        public void onLocationChanged(final Location location)
        {
            updateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider)
        {
            locProviderDisabled(provider);
        }

        public void onProviderEnabled(String provider)
        {
            locProviderEnabled(provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    private void updateWithNewLocation(Location location)
    {
        // A fix is saved only if it is newer by fix time than the last one; equal times are
        // ignored, so a last fix at 5000 ms makes another at 5000 ms a no-op.
        if (location != null)
        {
            //synchronized to other previous locations - makes sure setLastLocation
            //will be done in critical section
            synchronized (instance)
            {
                boolean is_gps = false;
                // Fixes from the network provider are saved with from_gps false.
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
                    is_gps = true;

                if (instance.mLastLocation != null)
                {
                    if (location.getTime() > instance.mLastLocation.getTime())
                    {
                        //it's a newer location
                        saveLocation(location, is_gps);
                        setLastLocation(location);
                    }
                }
                else
                {
                    // With no last location, which is also the case after its provider was
                    // disabled, any fix is accepted.
                    saveLocation(location, is_gps);
                    setLastLocation(location);
                }
            }
        }
    }

    private void locProviderDisabled(String provider)
    {
        // Holds the same lock as updateWithNewLocation, so a clear can't interleave with saving a
        // fix.
        synchronized (instance)
        {
            if (mLastLocation != null)
            {
                // Only a last location from the disabled provider is dropped, so a newer fix from
                // the other provider is not required to beat its time.
                if (mLastLocation.getProvider().equals(provider))
                {
                    //if last location was from disabled provider - clear it
                    setLastLocation(null);
                }
            }
        }
    }

    private void locProviderEnabled(String provider)
    {
        //disable and re-enable location updates
        turnLocationCheckingOff();
        turnLocationCheckingOn();
    }

    private void saveLocation(Location location, boolean from_gps)
    {
        Position pos = new Position();
        // Coordinates are stored as decimal strings built by string concatenation.
        pos.pos_lat = "" + location.getLatitude();
        pos.pos_lon = "" + location.getLongitude();
        // Milliseconds become whole seconds, e.g. 5999 ms gives 5.
        pos.timestamp = (int)(location.getTime() / 1000);
        pos.from_gps = from_gps;
        pos.pos_acc = location.getAccuracy();
        App.getInstance().getGpsDb().insertPosition(pos);
    }

    //remove an image from UIL caches
    public void removeImageFromCache(String image_path)
    {
        image_path = "file://" + image_path;

        ImageLoader il = ImageLoader.getInstance();
        // Removes the image from memory and then from disk, so the next display reloads it from
        // the file.
        MemoryCacheUtils.removeFromCache(image_path, il.getMemoryCache());

        DiskCacheUtils.removeFromCache(image_path, il.getDiskCache());
    }

    public static boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)
                instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = cm.getActiveNetworkInfo();
        // True while a network is connected or still connecting; false when there is no active
        // network.
        return net_info != null && net_info.isConnectedOrConnecting();
    }

    public static void registerExceptionHandler(Activity activity)
    {
        // The report URL is built at this call, so it carries the login and memory figures as they
        // are at registration.
        ExceptionHandler.register(activity, App.getExceptionsUrl());
    }

    public static void sendDebugData(Context context, String debug_data)
    {
        // Two independent steps: the first saves a report file, the second posts the same data; a
        // failure in one does not stop the other.
        try {
            Random num = new Random();
            int value = num.nextInt(99999);
            // The name is the app version, a dash and a random number from 0 to 99998, e.g.
            // "version-4312" with the ".stacktrace" suffix.
            String filename = G.APP_VERSION + "-" + Integer.toString(value);
            BufferedWriter bos = new BufferedWriter(new FileWriter(
                    G.FILES_PATH + "/" + filename + ".stacktrace"));
            bos.write(G.ANDROID_VERSION + "\n");
            bos.write(G.PHONE_MODEL + "\n");
            bos.write(debug_data);
            bos.flush();
            bos.close();
        } catch (Exception e) {
        }

        // The post runs on the calling thread and waits for the server, so calling this from the
        // UI thread blocks it.
        try
        {
            String app_version = "";
            String app_package_name = "";

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Version and package name stay empty strings if no package info is returned.
            if (packageInfo != null) {
                app_version = packageInfo.versionName;
                app_package_name = packageInfo.packageName;
            }

            String exceptions_url = App.getExceptionsUrl();
            List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
            parameters.add(new BasicNameValuePair("package_name", app_package_name));
            parameters.add(new BasicNameValuePair("package_version", app_version));
            // The stacktrace field is sent empty; the text travels in the "debug" field.
            parameters.add(new BasicNameValuePair("stacktrace", ""));
            parameters.add(new BasicNameValuePair("debug", debug_data));

            HttpPost httpPost = new HttpPost(exceptions_url);
            final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
            httpPost.setEntity(formEntity);
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.execute(httpPost);
            httpClient.getConnectionManager().shutdown();
        }
        catch (Exception e) {}
    }

    private static String getExceptionsUrl()
    {
        // Each value is URL-encoded before being added to the query, e.g. "10 | 3.18 | abc"
        // becomes "10+%7C+3.18+%7C+abc".
        String version = EnvParams.CLIENT_STR;
        String login = App.getRecentlyUsedLogin();
        // Without a stored login, "unknown_login" is sent instead.
        if (login == null)
            login = "unknown_login";

        String memory_str = getDebugMemoryString();
        String device_str = getDebugDeviceString();
        String android_str = Build.VERSION.RELEASE + " | " + System.getProperty("os.version") + " | " + Build.VERSION.INCREMENTAL;

        //and prepare url
        try {
            version = URLEncoder.encode(version, "utf-8");
            login = URLEncoder.encode(login, "utf-8");
            memory_str = URLEncoder.encode(memory_str, "utf-8");
            device_str = URLEncoder.encode(device_str, "utf-8");
            android_str = URLEncoder.encode(android_str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        // All five values go into the query string of a fixed report endpoint.
        return "https://exceptions.dev.vendor.example/server.php?version=" + version +
                "&login=" + login +
                "&memory=" + memory_str +
                "&device=" + device_str +
                "&android=" + android_str;
    }

    private static void setLastLocation(Location loc)
    {
        // Not locked here; both callers already hold the lock on the instance.
        instance.mLastLocation = loc;
    }

    public static Location getLastLocation()
    {
        // Locks on the instance so a reader never sees a location while a new fix is being saved
        // and recorded.
        synchronized (instance)
        {
            return instance.mLastLocation;
        }
    }

    //mem functions
    public static long getAvailableMemory()
    {
        //call GC to free up what can be freed before measuring
        System.gc();

        // Available bytes are the heap limit minus the used heap; e.g. a 256 MiB limit, 100 MiB
        // total and 40 MiB free give 256 − 60 = 196 MiB.
        return Runtime.getRuntime().maxMemory() -
                (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    public static void logCurrentMemory()
    {
        DecimalFormat format = new DecimalFormat("#.##");
        // Figures are logged in MiB with at most two decimals, e.g. 268435456 bytes prints as
        // "256".
        double divider = 1024 * 1024;

        double max_mem = Runtime.getRuntime().maxMemory() / divider;
        double free_mem = Runtime.getRuntime().freeMemory() / divider;
        double total_mem = Runtime.getRuntime().totalMemory() / divider;

        Log.d("bogus", "--current mem--");
        Log.d("bogus", "max: " + format.format(max_mem));
        Log.d("bogus", "free: " + format.format(free_mem));
        Log.d("bogus", "total: " + format.format(total_mem));
        // Used memory is total heap minus its free part.
        Log.d("bogus", "used: " + format.format(total_mem - free_mem));
    }

    private static String getDebugMemoryString()
    {
        DecimalFormat format = new DecimalFormat("#.##");
        double divider = 1024 * 1024;

        double max_mem = Runtime.getRuntime().maxMemory() / divider;

        // Only the heap limit in MiB goes into crash report URLs.
        return "max memory: " + format.format(max_mem);
    }

    private static String getDebugDeviceString()
    {
        // Manufacturer, product and model separated by spaces, as sent in crash reports.
        return "" + Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL;
    }

    //mock location
    public static boolean isMockSettingsON(Context context)
    {
        String secure = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // The setting value "0" means mock locations are off; any other value makes this return
        // true.
        if (!secure.equals("0"))
            return true;

        return false;
    }

    public static ArrayList<String> areThereMockPermissionApps(Context context)
    {
        //results array
        ArrayList<String> mock_apps = new ArrayList<String>();

        PackageManager pm = context.getPackageManager();
        // Every installed package is inspected, so this call can take noticeable time on devices
        // with many apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages)
        {
            try
            {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                // Packages that request no permissions return null here and are skipped.
                if (requestedPermissions != null)
                {
                    for (int i = 0; i < requestedPermissions.length; i++)
                    {
                        // The app's own package is excluded, so only other apps asking for mock
                        // location permission are reported.
                        if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION") && !applicationInfo.packageName.equals(context.getPackageName()))
                        {
                            mock_apps.add(applicationInfo.packageName);
                        }

                    }
                }
            } catch (PackageManager.NameNotFoundException e)
            {
                // A package removed during the scan is logged and skipped rather than ending the
                // scan.
                Log.e("tag", "Got exception " + e.getMessage());
            }
        }

        return mock_apps;
    }

    public static String clearEmoji(String desc_str)
    {
        // Null and empty input are returned unchanged.
        if (desc_str != null && desc_str.length() > 0)
        {
            try {
                // If emoji removal throws, the original text is returned.
                desc_str = EmojiParser.removeAllEmojis(desc_str);
            } catch (Exception e) {}
        }

        return desc_str;
    }

    public static void vibrate(Context context, int miliseconds)
    {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The duration is in milliseconds; a missing vibrator service is skipped and any other
            // error is printed rather than thrown.
            if (v != null)
                v.vibrate(miliseconds);
        } catch (Exception e) {e.printStackTrace(); }
    }
}
