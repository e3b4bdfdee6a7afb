/*
 * Runs the app's full download from the server into the local database as a chain of numbered
 * steps, and sends progress, status text and the final result to a caller's Handler. run() walks
 * the steps in order: login, dictionaries, clients, projects, then per-project lists, questions,
 * answers, localizations, store levels, reports, targets, logo, promotions, messages, files and
 * reports to correct. Each step is guarded by the static sCurrOp and moves it to the next step
 * only after its data is saved. Because sCurrOp, sLastDownloadedPage, sCurrentUser, sProjects and
 * sCookie are static, a run that fails part way can be started again and resumes at the failed
 * step. Every request goes through loadFromServer, which adds the session id and cookie, and each
 * JSON body passes through checkError before Gson parses it.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Client;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Gratis;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.NewMessage;
import com.lorlavio.sfa.datadefs.PagesAnswers;
import com.lorlavio.sfa.datadefs.PagesCities;
import com.lorlavio.sfa.datadefs.PagesLocalizations;
import com.lorlavio.sfa.datadefs.Photo;
import com.lorlavio.sfa.datadefs.Pos;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.Promo;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.QuestionInitialAnswer;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.sfa.datadefs.ReportAnswer;
import com.lorlavio.sfa.datadefs.ReportGratis;
import com.lorlavio.sfa.datadefs.ReportPOS;
import com.lorlavio.sfa.datadefs.ReportPhoto;
import com.lorlavio.sfa.datadefs.ReportProduct;
import com.lorlavio.sfa.datadefs.ReportQuestion;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.lorlavio.sfa.datadefs.SimpleMessage;
import com.lorlavio.sfa.datadefs.Store;
import com.lorlavio.sfa.datadefs.Subprovince;
import com.lorlavio.sfa.datadefs.TargetsPack;
import com.lorlavio.sfa.datadefs.UserFile;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.datadefs.Worktime;
import com.lorlavio.util.ExceptionHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;

/**
 * The result is never returned; callers learn of success or failure only through the Handler
 * messages.
 */
public class DataLoader implements Runnable {
	
	private static final String TAG = "DataLoader";
	/**
	 * checkError looks for this word only within the first 10 characters of a response.
	 */
	public static final String ERROR = "error";
	/**
	 * Values placed in Message.what. MSG_PROGRESS carries the step index, MSG_TEXT a status
	 * string, and MSG_ERROR one of the error codes below.
	 */
	public static final int MSG_ERROR = 0;
	public static final int MSG_OK = 1;
	public static final int MSG_TEXT = 2;
	public static final int MSG_PROGRESS = 3;
	/**
	 * Codes sent as Message.obj with MSG_ERROR, picked by the catch block that ends run().
	 */
	public static final int CONNECTION_ERROR = 1;
	public static final int SERVER_ERROR = 2;
	public static final int LOGON_ERROR = 3;
	/**
	 * Error code from the server's login reply that is turned into an AuthenticationException, and
	 * from there into LOGON_ERROR.
	 */
	private static final int WRONG_LOGIN_PASSW = 3;
	public static final int DATA_ERROR = 4;
	public static final int NEW_VERSION = 5;
	public static final int NO_PROJECTS_ERROR = 6;
	/**
	 * Labels indexed by sCurrOp for progress text and error logs. Indices 8 to 10 are never
	 * reached as sCurrOp, because the clients step stores regions, subregions and localization
	 * types itself and then jumps to 11.
	 */
	public static final String[] OPERATIONS = {"Logowanie","pola","miasta","województwa","powiaty","jednostki miary","kategorie lokaliz.","klienci","regiony","podregiony","typy lokalizacji","projekty",
		"gratisy","POS-y","produkty","pytania","dystrybutorów","rabaty","sieci","reguły sieci","lokalizacje","odpowiedzi","stany magaz.","raporty na dziś","historia","harmonogram","targety","logo firmy","promocje","komunikaty","pliki","raporty do poprawy"};

	private Context mContext;
	private Handler mExtHandler;
	private String mVer;
	private String mLogin;
	private String mPassword;
	private String mUrl;
	private boolean mNewUser;
	private int mLastUserId;
	/**
	 * Index of the step that run() is working on. It is static so that a later DataLoader built
	 * with newSync false carries on from the step that failed, not from login.
	 */
	private static int sCurrOp;
	/**
	 * Sent as mtime in many requests. The server is given 0 where a full list is wanted.
	 */
	public static long sTimestamp;
	protected static final int CONN_TIMEOUT_MILLIS = 30000;
	/**
	 * Last Set-Cookie value received, sent back on every later request in loadFromServer.
	 */
	private static String sCookie;
	private Client[] mClients = new Client[]{};
	/**
	 * Set only when the login reply carries an .apk address; the generic catch in run() then
	 * reports NEW_VERSION instead of DATA_ERROR.
	 */
	private boolean mNewVersionExists = false;
	private boolean mNewSync;
	/**
	 * Projects of the current user, filled in the projects step and used by every later
	 * per-project step, including steps run after a resume.
	 */
	private static Project[] sProjects = new Project[]{};
	/**
	 * Number of city pages already saved, so a resumed city step starts at the next page. It is
	 * reset to 0 when the fields step finishes.
	 */
	private static int sLastDownloadedPage;
	/**
	 * Login reply kept across runs. Its id and session_id go into later requests, so steps after
	 * login depend on it being non-null.
	 */
	private static LoginUser sCurrentUser;
	private DBAdapter mDb;
    
	/**
	 * Only prepares state; no network work happens until run() is called, normally on a background
	 * thread.
	 */
	public DataLoader(Context context, Handler eh, String login, String passw, boolean newSync) {
		mContext = context;
		mExtHandler = eh;
		mDb = App.getInstance().getDb();
	    mLogin = login;
	    // The server expects the MD5 hex of the password, so only the hash is kept.
	    mPassword = md5(passw);
	    mUrl = App.getUrlGet();
	    Log.d(TAG, "DataLoader: " + mUrl);
	    try {
			mVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mDb.logErr("Blad pobrania wersji aplikacji: " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
		}
		// Id of the user stored on the device, compared after login to detect a change of user.
		mLastUserId = App.getLoginUser().id;
		// A stored timestamp of 0 leaves the static value as it was.
		if (App.getLoginUser().timestamp != 0 )
			sTimestamp = App.getLoginUser().timestamp;
	    // A new sync restarts at login. With no earlier user on the device the timestamp becomes
	    // 0, so the mtime requests ask for full lists.
	    if (newSync) {
	    	sCurrOp = 0;
	    	mNewSync = newSync;
	    	if (mLastUserId == 0)
	    		sTimestamp = 0;
	    }
	}
	
	/**
	 * Label of the current step, for callers to show while the sync runs or after it fails.
	 */
	public static String getCurrOpp() {
		return OPERATIONS[sCurrOp];
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. On any failure it logs
	 * the error and returns an empty string instead of throwing.
	 */
	private String md5(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
		    md.update(password.getBytes("UTF-8"));
		    byte[] hash = md.digest();
		    StringBuffer sb= new StringBuffer();
		    for(int i=0;i<hash.length;i++) {
		       // ORing 0x100 forces three hex digits, and the last two are kept, so byte 0x0A
		       // becomes "10a" and then "0a", keeping the leading zero.
		       sb.append(Integer.toHexString((hash[i]&0xFF)|0x100).substring(1,3));
		    }
		    return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			mDb.logErr("Blad obliczenia hashu md5! " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
			return "";
		} catch (Exception e) {
			mDb.logErr("Blad obliczenia hashu md5!" + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
			return "";
		}
	}
	
	/**
	 * Reports the current step index so the caller can show OPERATIONS[sCurrOp] or its position
	 * among the steps.
	 */
	private void sendProgressMessage() {
		Message m;
		m = Message.obtain();
		m.what = MSG_PROGRESS;
		m.obj = sCurrOp;
		mExtHandler.sendMessage(m);
	}
	
	/**
	 * Sends free status text, used here for "Ładuję … (n%)" sub-progress.
	 */
	private void sendMessage(String s) {
		Message m;
		m = Message.obtain();
		m.what = MSG_TEXT;
		m.obj = s;
		mExtHandler.sendMessage(m);
	}
	
	private void checkError(Gson gson, String page) throws JsonParseException {
		checkError(gson, page, false);
	}

	/**
	 * Treats a response as a server error only if it is longer than 10 characters and its first 10
	 * characters contain "error". It then parses the ResponseContainer and throws
	 * JsonParseException, which run() maps to SERVER_ERROR. With suppress true, error code 2 is
	 * ignored and the body goes on to normal parsing.
	 */
	private void checkError(Gson gson, String page, boolean suppress) throws JsonParseException {
		if (page.length()>10)
			if (page.substring(0, 10).contains(ERROR)) { //czy to error
				ResponseContainer container = gson.fromJson(page, ResponseContainer.class);
				// Code 2 is the only code that suppress can let through.
				boolean isitMsgError = (container.error.code == 2);
				if (!(isitMsgError && suppress))
					throw new JsonParseException("Serwer zwrocil error " + container.error.code + ": " + container.error.text);
			}
	}

	/**
	 * Every exception ends the run with one MSG_ERROR and leaves sCurrOp at the failed step;
	 * success sends MSG_OK and returns before the error message is built.
	 */
	public void run() {
        int r = MSG_OK;
		try {
			String page;
			// A new sync first wipes user-gathered tables and report photo files from the previous
			// session.
			if (mNewSync) {
				mDb.deleteAllUserGatheredData(); //wymazuje tabele ktore zawieraja dane uzytkownika z poprzedniej sesji
	            App.deleteAllUserCreatedFiles(); //wymazuje katalog z fotkami raportowymi
			}
	        Gson gson = new Gson();
	        // Login is repeated when no user is cached or when a new sync reset sCurrOp to 0. A
	        // resumed run reuses the cached user and session.
	        if (sCurrentUser == null || sCurrOp==0) { //jesli wczesniej nie zostal zaladowany user
        		sendProgressMessage();
        		String u;
        		u = mUrl + "?f=LoginUser"
        				+ "&user=" + URLEncoder.encode(mLogin, "UTF-8")
        				+ "&pass=" + mPassword
        				+ "&version=" + mVer;
        		// loadFromServer adds no session id here on a first login because sCurrentUser is
        		// still null.
        		page = loadFromServer(u);
	        	sCurrentUser = gson.fromJson(page, LoginUser.class);
	        	if (sCurrentUser == null) {
	        		throw new Exception("Blad logowania, mUser == null!");
	        	}
	        	// The server's error code decides the outcome. WRONG_LOGIN_PASSW gives LOGON_ERROR
	        	// through AuthenticationException, and any other code gives DATA_ERROR.
	        	if (sCurrentUser.error != null) {
	        		if (sCurrentUser.error.code == WRONG_LOGIN_PASSW)
	        			throw new AuthenticationException(sCurrentUser.error.code + "  " + sCurrentUser.error.text);
	        		else
	        			throw new Exception(sCurrentUser.error.code + "  " + sCurrentUser.error.text);
	        	}
	        	// A missing or non-positive id or timestamp is rejected, since later requests send
	        	// the id as ph.
	        	if (sCurrentUser.id<=0) {
	        		throw new Exception("Blad logowania, mUser.id <=0 !");
	        	}
	        	if (sCurrentUser.timestamp<=0) {
	        		throw new Exception("Blad logowania, mUser.timestamp <=0 !");
	        	}
	        	// Any non-empty url stops the sync with an exception. Only an http…apk address
	        	// sets mNewVersionExists, which makes the result NEW_VERSION; any other value
	        	// gives DATA_ERROR.
	        	if (sCurrentUser.url != null && sCurrentUser.url.length()>0) {
	        		if (sCurrentUser.url.startsWith("http") && sCurrentUser.url.endsWith(".apk")) //jesli pojawil sie adres nowej wersji aplikacji
	        			mNewVersionExists = true;
	        		throw new Exception("Nieprawidlowy url nowej wersji aplikacji: " + sCurrentUser.url);
	        	}
	        	App.setRecentlyUsedLogin(mLogin);
	        	// A different user than the one stored clears all of that user's data and sets
	        	// mNewUser. mNewUser then forces mtime 0 in later requests, so the new user gets
	        	// full lists.
	        	if (sCurrentUser.id != mLastUserId) {
					mNewUser = true;
					mDb.deleteAllUserData();
					if (mLastUserId != 0)
						App.clearUser();
				}
	        	sCurrOp = 1;
			}

        	// Each later block runs only if sCurrOp equals its index, and it sets the next index
        	// when its data is saved. A failure therefore leaves sCurrOp pointing at the block to
        	// retry.
        	if (sCurrOp==1) { //pola
        		sendProgressMessage();
				// Fields and the other dictionaries up to step 6 are requested with the shared
				// timestamp, which lets the server return only changes.
				page = loadFromServer(mUrl + "?f=GetFields" + "&mtime=" + sTimestamp);
				checkError(gson, page);
				Field[] fields = gson.fromJson(page, Field[].class);
				mDb.insertFields(fields);
				sCurrOp = 2;
				sLastDownloadedPage = 0;
			}

        	if (sCurrOp==2) { //miasta
        		sendProgressMessage();
				page = loadFromServer(mUrl + "?f=GetCitiesPages" + "&mtime=" + sTimestamp);
				checkError(gson, page);
				PagesCities pagesCities = gson.fromJson(page, PagesCities.class);
				if (pagesCities == null)
					throw new Exception("Brak CitiesPages (CitiesPages==null)");
				// Pages are numbered from 1 on the server, so loop index i asks for page i+1.
				// Starting at sLastDownloadedPage skips pages already saved by an earlier, failed
				// run.
				for (int i=sLastDownloadedPage; i<pagesCities.cities_pages; i++) {
					// With 4 pages and i=1 this shows 25%.
					sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / pagesCities.cities_pages) + "%)");
					page = loadFromServer(mUrl + "?f=GetCities&page=" + (i+1) + "&mtime=" + sTimestamp);
					checkError(gson, page);
					BasicEntity[] cities = gson.fromJson(page, BasicEntity[].class);
					mDb.insertTowns(cities);
					// Recorded after each page is inserted, so a failure on page 3 resumes at page
					// 3.
					sLastDownloadedPage = i+1;
				}
				sCurrOp = 3;
			}
        	
        	if (sCurrOp==3) { //wojewodztwa
        		sendProgressMessage();
				page = loadFromServer(mUrl + "?f=GetProvinces" + "&mtime=" + sTimestamp);
				checkError(gson, page);
				BasicEntity[] prov = gson.fromJson(page, BasicEntity[].class);
				mDb.insertProvinces(prov);
				sCurrOp = 4;
			}
        	
        	if (sCurrOp==4) { //powiaty
        		sendProgressMessage();
        		String subprUrl = mUrl + "?f=GetSubprovinces" + "&mtime=" + sTimestamp;
				page = loadFromServer(mUrl + "?f=GetSubprovinces" + "&mtime=" + sTimestamp);
				checkError(gson, page);
				Subprovince[] subpr = gson.fromJson(page, Subprovince[].class);
				mDb.insertSubprovinces(subpr);
				sCurrOp = 5;
			}
        	
        	if (sCurrOp==5) { //jednostki miary
        		sendProgressMessage();
				page = loadFromServer(mUrl + "?f=GetUnits" + "&mtime=" + sTimestamp);
				checkError(gson, page);
				BasicEntity[] units = gson.fromJson(page, BasicEntity[].class);
				mDb.insertUnits(units);
				sCurrOp = 6;
			}		
		
        	if (sCurrOp==6) { //kategorie lokalizacji
        		sendProgressMessage();
				page = loadFromServer(mUrl + "?f=GetLocalizationCategories" + "&mtime=" + sTimestamp);
				checkError(gson, page);
				BasicEntity[] locCats = gson.fromJson(page, BasicEntity[].class);
				mDb.insertLocCats(locCats);
				sCurrOp = 7;
			}			
			
        	if (sCurrOp==7) { //klienci
        		sendProgressMessage();
				// Clients are always fetched in full, with no mtime.
				page = loadFromServer(mUrl + "?f=GetClients2" + "&ph=" + sCurrentUser.id);
				checkError(gson, page);
				mClients = gson.fromJson(page, Client[].class);
				mDb.insertClients(mClients);
				// Regions, subregions and localization types arrive inside each client, which is
				// why the step jumps straight to 11.
				for (Client c: mClients) {
					mDb.insertRegions(c.id, c.regions);
					mDb.insertSubregions(c.id, c.subregions);
					mDb.insertLocalizationTypes(c.id, c.localization_types);
				}
				sCurrOp = 11;
			}
			
        	if (sCurrOp==11) { //projekty
        		sendProgressMessage();
				// mNewUser sends mtime 0 so that a different user receives all of their projects.
				page = loadFromServer(mUrl + "?f=GetProjectIds&new=1" + "&ph=" + sCurrentUser.id + "&mtime=" + (mNewUser ? 0 : sTimestamp));
				checkError(gson, page);
				Project[] projects = gson.fromJson(page, Project[].class);
				String defProdName = mContext.getResources().getString(R.string.products);
				for (Project p: projects) {
					// Sends -1 as the pattern for a project not yet stored, otherwise the stored
					// project's pattern.
					int oldOptionsPattern = -1;
					Project oldProj = mDb.getProject(p.id);
					if (oldProj != null)
						oldOptionsPattern = oldProj.options.projectPattern;
						// Only the assignment above depends on oldProj. Options are fetched for
						// every project, whether new or stored.
						page = loadFromServer(mUrl + "?f=GetProjectOptions&new=1" + "&ph=" + sCurrentUser.id + "&project=" + p.id + "&pattern=" + oldOptionsPattern + "&mtime=" + (mNewUser ? 0 : sTimestamp));
						checkError(gson, page);
						p.options = gson.fromJson(page, ProjectOptions.class);
						// Section ids are joined with a trailing separator; for example, sections
						// 3 and 5 give "3;5;".
						if (p.options.connected_sections != null && p.options.connected_sections.length > 0) {
							StringBuffer strBuff = new StringBuffer();
							for (int j=0; j <p.options.connected_sections.length; j++) {
								strBuff.append(p.options.connected_sections[j]);
								strBuff.append(";");
							}
							p.options.conncted_sections_str = strBuff.toString();
						}
						p.options.setProductsSummarySections(p.options.products_summary_sections);
						// A project not yet stored gets reloadLists, so its gratis, POS, product
						// and question requests use mtime 0.
						if (oldProj == null)
							p.options.reloadLists = true;
						// A missing or empty name falls back to the products string resource. Any
						// other name gets its first letter upper-cased, so "produkty" becomes
						// "Produkty".
						if (p.options.productsName == null || p.options.productsName.equals("")) //jesli nie podano
							p.options.productsName = defProdName;
						else {
							String s = p.options.productsName;
							s = String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1); //pierwsza litera na duza
							p.options.productsName = s;
						}
					}
					// The static list is replaced before the empty check, so an empty reply still
					// clears projects from an earlier run. It then ends the sync with
					// NO_PROJECTS_ERROR.
					sProjects = projects;
					if (sProjects.length <= 0) {
						throw new NoProjectsException("Brak projektów!");
					}
				mDb.insertProjects(sProjects);
				sCurrOp = 12;
			}

        	// gratisy
			if (sCurrOp==12) {
				sendProgressMessage();
				for (Project p: sProjects) {
					if (p.options.gratis.hasItems) {
						// Per-project lists use mtime 0 when the project is new or the user
						// changed, and the shared timestamp otherwise.
						page = loadFromServer(mUrl + "?f=GetGratis&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + (p.options.reloadLists || mNewUser ? 0 : sTimestamp));
						checkError(gson, page);
						Gratis[] g = gson.fromJson(page, Gratis[].class);
						mDb.insertGratises(p.id, g);
					}
				}
				sCurrOp = 13;
			}
			
        	if (sCurrOp==13) { //POS-y
        		sendProgressMessage();
				for (Project p: sProjects) {
					if (p.options.pos.hasItems) {
						page = loadFromServer(mUrl + "?f=GetPOS&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + (p.options.reloadLists || mNewUser ? 0 : sTimestamp));
						checkError(gson, page);
						Pos[] pos = gson.fromJson(page, Pos[].class);
						mDb.insertPoses(p.id, pos);
					}
				}
				sCurrOp = 14;
			}
						
        	if (sCurrOp == 14) {
        		sendProgressMessage();
        		Product[] prod;
        		int i = 0;
        		int filesNum = sProjects.length;
        		for (Project p: sProjects) {
        			if (p.options.products.hasItems) {
        				// Percent counts all projects, including those without products, so with 4
        				// projects the third one shows 50%.
        				if (sProjects.length > 1) 
        					sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / filesNum) + "%)");
						page = loadFromServer(mUrl + "?f=GetProducts&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + (p.options.reloadLists || mNewUser ? 0 : sTimestamp));
						checkError(gson, page);
        				prod = gson.fromJson(page, Product[].class);
	        			for (Product pp : prod) {                                   
                			// Images are cached by product id and img_mtime. An existing file with
                			// the same mtime is reused; otherwise older files for the product are
                			// removed first. A failed download logs the error, leaves the product
                			// without an image file and does not stop the sync.
                			if (pp.img != null) {
                				try {
                					File imgFile = createProductImageFile(pp.id, pp.img_mtime);
                					if (!imgFile.exists()) {
                						deleteProductImageFile(pp.id);
	            						loadImage(pp.img, new FileOutputStream(imgFile));
                					}
	            					pp.imgFileName = imgFile.getName();
            					}
        						catch (Exception e) {
        							pp.imgFileName = null;
        							deleteProductImageFile(pp.id);
        							mDb.logErr("! Sync - "+ ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia do produktu " + pp.id + " z adresu " + pp.img + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
        						}
	        	        	}
	        	        	else
	        	        		deleteProductImageFile(pp.id);
	        	    	}
	        			mDb.insertProducts(p.id, prod);
        			}
        			i++;
        		}
        		sCurrOp = 15;
    	    }    
        	// Questions follow products, and answers (step 21) depend on them.
        	if (sCurrOp == 15) { //ladowanie pytan
        		loadQuestions(false);
        		sCurrOp = 16;
        	}
        	
        	if (sCurrOp==16) { //dystrybutorzy
        		sendProgressMessage();
        		int i = 0;
        		for (Project p: sProjects) {
        			// Distributors are fetched only for projects with orders; the percent still
        			// counts every project.
        			if (p.options.hasOrders) {
        				if (sProjects.length > 1) 
        					sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / sProjects.length) + "%)");
        				page = loadFromServer(mUrl + "?f=GetDistributors&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + (mNewUser ? 0 : sTimestamp));
						checkError(gson, page);
						BasicEntity[] bas = gson.fromJson(page, BasicEntity[].class);
						mDb.insertDistributors(p.id, bas);
        			}
        			i++;
        		}
				sCurrOp = 17;
			}
        			
        	if (sCurrOp==17) { //rabaty
        		sendProgressMessage();
        		for (Project p: sProjects) {
        			if (p.options.hasRabats) {
	        			// Rebates are fetched without mtime, and an empty or null list leaves the
	        			// database untouched.
	        			page = loadFromServer(mUrl + "?f=GetRabats&project=" + p.id);
			    		checkError(gson, page);
			    		Rabat[] rabats = gson.fromJson(page, Rabat[].class);
			    		if (rabats!=null && rabats.length>0)
			    			mDb.insertRabats(p.id, rabats);
        			}
	    		}
				sCurrOp = 18;
			}
        	
        	if (sCurrOp==18) { //sieci
        		sendProgressMessage();
        		int i = 0;
        		for (Project p: sProjects) {
        			// Networks are requested for every project, not only network projects.
        			if (sProjects.length > 1) 
    					sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / sProjects.length) + "%)");
            		page = loadFromServer(mUrl + "?f=GetNetworks&project=" + p.id + "&mtime=" + (mNewUser ? 0 : sTimestamp));
					checkError(gson, page);
					BasicEntity[] nets = gson.fromJson(page, BasicEntity[].class);
					mDb.insertNetworks(p.id, nets);
					i++;
        		}
        		
				sCurrOp = 19;
			}
				
			if (sCurrOp==19) { //reguly sieci
        		sendProgressMessage();
        		int i = 0;
        		for (Project p: sProjects) {
        			if (p.options.networkProject) {
        				if (sProjects.length > 1) 
        					sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / sProjects.length) + "%)");
            			page = loadFromServer(mUrl + "?f=GetNetworkRules&project=" + p.id + "&mtime=" + (mNewUser ? 0 : sTimestamp));
						checkError(gson, page);
						NetworkRule[] nets = gson.fromJson(page, NetworkRule[].class);
						mDb.insertNetworkRules(p.id, nets);
        			}
        			i++;
        		}
				sCurrOp = 20;
			}
			
			if (sCurrOp == 20) {
		        sendProgressMessage();
		        int i = 0;
		        for (Project p: sProjects) {
					// Each project first reports its page count; the pages are then fetched from 1
					// upward.
					page = loadFromServer(mUrl + "?f=GetLocalizationsPages&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + (mNewUser ? 0 : sTimestamp));
					checkError(gson, page);
					PagesLocalizations pagesLocalizations = gson.fromJson(page, PagesLocalizations.class);
					if (pagesLocalizations == null)
						throw new Exception("Brak PagesLocalizations (PagesLocalizations==null)");
					
					// With several projects and several pages, text such as "(1/3 50%)" shows the
					// project index and the page percent. With several projects and one page only
					// the project percent is shown; with one project only the page percent.
					for (int j=0; j<pagesLocalizations.localization_pages; j++) {
						if (sProjects.length > 1) {
							if (pagesLocalizations.localization_pages > 1) {
								String s = OPERATIONS[sCurrOp];
								sendMessage("Ładuję " + s + " (" + i + "/" + sProjects.length + " " + (int)((float)j * 100f / pagesLocalizations.localization_pages) + "%)");
							}
							else
								sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / sProjects.length) + "%)");
						}
						else
							sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)j * 100f / pagesLocalizations.localization_pages) + "%)");
			        	page = loadFromServer(mUrl + "?f=GetLocalizations&page=" + (j+1) + "&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + (mNewUser ? 0 : sTimestamp));
			    		checkError(gson, page);
						Localization[] localizations = gson.fromJson(page, Localization[].class);
						mDb.insertLocalizations(p.id, p.id_client, localizations);
					}
					i++;
		        }
		        
				sCurrOp = 21;
			}
			
			// An SQLException while storing answers triggers a full reload: questions are fetched
			// again with mtime 0 after deleting the project's rows, then answers likewise. sCurrOp
			// is set to the matching step so progress and error logs name the right step.
			if (sCurrOp==21) { //odpowiedzi
        		try {
        			loadQuestionAnswers(false);
				}
        		catch (SQLException se) { //przy bledzie bazy pytania i odpowiedzi pobierane sa ponownie z usunieciem starych
        			sCurrOp = 15; //powrot do pobrania pytan
        			loadQuestions(true); //ladowanie pytan z wymazaniem dotychczasowych
        			sCurrOp = 21; //powrot do pobrania odpowiedzi
        			loadQuestionAnswers(true); //ladowanie odpowiedzi z wymazaniem dotychczasowych
        		}
				sCurrOp = 22;
			}
			
        	if (sCurrOp == 22) { //store		
        		sendProgressMessage();
        		int i = 0;
				for (Project p: sProjects) {
					if (sProjects.length > 1) 
						sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / sProjects.length) + "%)");
					if (p.options.hasStore) {
						// Store levels are always fetched in full. Each of the products, gratis
						// and POS parts is saved only when present.
						page = loadFromServer(mUrl + "?f=GetStore&project=" + p.id + "&ph=" + sCurrentUser.id);
						checkError(gson, page);
						Store store = gson.fromJson(page, Store.class);
						if (store.products != null)
							mDb.insertProductsStore(p.id, store.products);
						if (store.gratis != null)
							mDb.insertGratisStore(p.id, store.gratis);
						if (store.pos != null)
							mDb.insertPosStore(p.id, store.pos);
					}
					i++;
				}
				sCurrOp = 23;
			}
			
        	if (sCurrOp == 23) { //raporty na dzis
				sendProgressMessage();
				page = loadFromServer(mUrl + "?f=GetTodayReports&ph=" + sCurrentUser.id);
				checkError(gson, page);
				VisitReport[] visits = gson.fromJson(page, VisitReport[].class);
				mDb.insertVisitReports(visits);
				sCurrOp = 24;
	    	}
 			
        	if (sCurrOp==24) { //historia
        		sendProgressMessage();
        		// History is fetched only for localizations that the database reports as needing
        		// it. The reply is tagged with the localization and project ids before saving.
        		Localization locArray[] = mDb.getLocalizationsNeedingHistorySync();
        		for (Localization loc: locArray) {
        			page = loadFromServer(mUrl + "?f=GetHistory&ph=" + sCurrentUser.id + "&localization=" + loc.id + "&project=" + loc.id_proj);
					checkError(gson, page);
					LocalizationHistory history = gson.fromJson(page, LocalizationHistory.class);
					history.localization_id = loc.id;
					history.project_id = loc.id_proj;
					mDb.updateHistory(history);
        		}
				sCurrOp = 25;
			}
        	
        	if (sCurrOp==25) { //harmonogram
        		sendProgressMessage();
				page = loadFromServer(mUrl + "?f=GetWeekSchedule&ph=" + sCurrentUser.id);
				checkError(gson, page);
				Worktime[] wts = gson.fromJson(page, Worktime[].class);
				mDb.insertWorktimes(wts);
				sCurrOp = 26;
        	}

        	if (sCurrOp == 26) { //targety		
				// All projects with targets are sent in one request as repeated project[]
				// parameters. The request is skipped when no project has targets.
				if (sProjects.length>0) {
					String u = mUrl + "?f=GetTargetsEval&ph=" + sCurrentUser.id;
					boolean hasTargets = false;
					for (Project p: sProjects) {
						if (p.options.hasTargets) {
							u += "&project[]=" + p.id;
							hasTargets = true;
						}
					}
					if (hasTargets) {
						sendProgressMessage();
						page = loadFromServer(u);
						checkError(gson, page);
						TargetsPack targets = gson.fromJson(page, TargetsPack.class);
						mDb.insertTargets(targets.targets);
						mDb.insertTargetsMessage(targets.message);
					}
				}
				sCurrOp = 27;
			}			
        	
        	if (sCurrOp == 27) { //ladowanie logo firmy
	    		// The logo is downloaded when none is stored or when the server asks for a reload.
	    		// A failure on the PNG stops the sync, while a failure on the optional PCX copy is
	    		// ignored.
	    		if (App.isCompanyLogoSet() == false || sCurrentUser.reload_logo) {
	    			sendProgressMessage();
    				loadImage(App.getMainUrl() + sCurrentUser.logo_url, mContext.openFileOutput("company_logo.png", Context.MODE_PRIVATE));
    				if (sCurrentUser.logo_pcx_url != null)
	        			try {
	    					loadImage(App.getMainUrl() + sCurrentUser.logo_pcx_url, new FileOutputStream(new File(App.getAppFolder(), "company_logo.pcx")));
	    				} catch (Exception e) {
	    				}
	    		}
	    		sCurrOp = 28;
    		}
        	
        	if (sCurrOp==28) { //promocje
				sendProgressMessage();
				// All promotions are removed first, so the table holds only what this run returns.
				// A server error code 2 or an unparsable body just leaves that project without
				// promotions.
				mDb.removeAllPromos();
				Integer[] arr = mDb.getProjectIdsWithPromoEnabled();
				for (Integer i: arr) {
					String u = mUrl + "?f=GetPromo&ph=" + sCurrentUser.id;
					page = loadFromServer(u + "&project=" + i);
					checkError(gson, page, true);
					Promo[] promos = null;
					try {
    					promos = gson.fromJson(page, Promo[].class);
					} catch (Exception e) {};
					if (promos !=null && promos.length>0)
    					mDb.insertPromosForProject(i, promos);
				}
				sCurrOp = 29;
    		}
  			
        	if (sCurrOp==29) { //komunikaty
				sendProgressMessage();
				// Confirmed messages are read before new ones are inserted and are marked
				// confirmed again only when at least one new message arrived.
				SimpleMessage[] arr = mDb.getSimpleConfirmedMessagesCursor();
				page = loadFromServer(mUrl + "?f=GetMessages&ph=" + sCurrentUser.id + "&notMarkAsRead=1");
				checkError(gson, page, true);
				NewMessage[] newMessages = null;
				try {
    				newMessages = gson.fromJson(page, NewMessage[].class);
				} catch (Exception e) {};
				if (newMessages !=null && newMessages.length>0) {
					mDb.insertMessages(newMessages);
					if (arr != null && arr.length>0) {
						for (int i=0;i<arr.length; i++) {
							SimpleMessage sm = arr[i];
							mDb.setMessageConfirmByTargetId(sm.id_messenger_targets);
						}
					}
				}
				sCurrOp = 30;
			}
        	
        	if (sCurrOp==30) { 
    			sendProgressMessage();
        		// The file list is cleared and rebuilt from every project. A parse failure for one
        		// project is printed and skipped.
        		mDb.clearUserFiles();
        		int filesNum = sProjects.length;
        		int i = 0;
        		for (Project p: sProjects) {                                 
	    			if (sProjects.length > 1) 
	    				sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / filesNum) + "%)");
					page = loadFromServer(mUrl + "?f=GetRepoFiles&project=" + p.id);
					checkError(gson, page);
					UserFile[] userFiles = null;
					try {
        				userFiles = gson.fromJson(page, UserFile[].class);
					} catch (Exception e) {e.printStackTrace();};
					if (userFiles !=null && userFiles.length>0)
	        			mDb.insertUserFiles(userFiles);
	        		i++;
					}
        		Log.e("files", "size " + mDb.getUserFiles().length);
        		sCurrOp = 31;

    		}
        	if (sCurrOp == 31) {
				sendProgressMessage();
				// Reports returned for correction are saved first, then their questions, products,
				// POS and gratis rows, each tagged with the report id.
				page = loadFromServer(mUrl + "?f=GetReportsToFix&ph=" + sCurrentUser.id);
				checkError(gson, page);
				VisitReport[] visits = gson.fromJson(page, VisitReport[].class);
				mDb.insertVisitReportsToCorrect(visits);
				for (VisitReport vr: visits) {
					if (vr.questions != null && vr.questions.size() > 0) {
						for (Question q: vr.questions) {
							// Questionnaire questions of special type 1 get copy_answer, the same
							// rule loadQuestions applies.
							if (q.special_type == 1 && q.question_for == Question.QUESTION_FOR_QUESTIONNAIRE)
								q.copy_answer = true;
							q.id_report = vr.id_report;
							mDb.insertQuestion(vr.id_project, q);
						}
					}			
					if (vr.products != null && vr.products.size() > 0) {
						for (Product pp: vr.products) {  
							if (pp.img != null) {
	                			try {
	                				File imgFile = createProductImageFile(pp.id, pp.img_mtime);
	                				if (!imgFile.exists()) {
	                					deleteProductImageFile(pp.id);
	    	            				loadImage(pp.img, new FileOutputStream(imgFile));
	                				}
	            					pp.imgFileName = imgFile.getName();
	            				} catch (Exception e) {
	            					pp.imgFileName = null;
	            					deleteProductImageFile(pp.id);
	            					mDb.logErr("! Sync - "+ ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia do produktu " + pp.id + " z adresu " + pp.img + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
	            				}
	                		}
	                		else
	                			deleteProductImageFile(pp.id);
							// Product images here follow the same cache rules as in the products
							// step.
							pp.id_report = vr.id_report;
						}
						mDb.insertReportProducts(vr.id_project, vr.products);
					}                
					if (vr.pos != null && vr.pos.size() > 0) {
						for (Pos pple: vr.pos)
							pple.id_report = vr.id_report;
						mDb.insertReportPoses(vr.id_project, vr.pos);
					}
					if (vr.gratis != null && vr.gratis.size() > 0) {
						for (Gratis gg: vr.gratis)
							gg.id_report = vr.id_report;
						mDb.insertReportGratises(vr.id_project, vr.gratis);
					}
				}
				// Stored answers for those reports are applied next. Answers that point to images
				// are downloaded and grouped as photos under a key per question and item.
				page = loadFromServer(mUrl + "?f=GetProjectReportAnswers&ph=" + sCurrentUser.id);
				checkError(gson, page);
				ReportAnswer[] reportsAnswers = gson.fromJson(page, ReportAnswer[].class);
				for (int j=0; j<reportsAnswers.length;j++) { //dla kazdej odpowiedzi
					ReportAnswer ra = reportsAnswers[j];
					// Key to photos for one answer group, cleared between the question, product,
					// gratis and POS groups so that keys from one group are not saved again with
					// the next.
					Map<String,ArrayList<Photo>> picturesMap = new HashMap<String, ArrayList<Photo>> ();

					for (ReportQuestion rq: ra.question) { //general odpowiedzi
			        	// Key format is type_questionId_itemId, for example "questions_7_12" for
			        	// question 7 and answer 12.
			        	String productEntry = "questions_" + rq.question_id + "_" + rq.answer_id;
			        	// An answer text containing "image/" is taken as a server path. The answer
			        	// is stored with null text and the file is saved under its last path
			        	// segment in the product image folder, so "upload/image/a.jpg" becomes
			        	// "<folder>/a.jpg".
			        	if (rq.answer_text != null && rq.answer_text.length()>0 && rq.answer_text.contains("image/")) {
							String path = rq.answer_text;
							String name = path.substring(path.lastIndexOf("/")+1);
				        	String localUrl = App.getAppProdImgFolder() + "/" + name;
				        	// The server file address is the API address with "api/get.php"
				        	// removed, followed by the stored path.
				        	String serverUrl = mUrl.replace("api/get.php", "") + rq.answer_text;
				        	Log.e("PHOTO", "localUrl: " + localUrl + " serverUrl:" + serverUrl);
				    		// The answer row is written before the download, so it exists even
				    		// when the photo fails.
				    		mDb.insertUpdateSimpleGeneralAnswers(ra.project_id, ra.localization_id, rq.question_id, rq.answer_id, null, ra.id_report);
				    		try {
				    			File imgFile = new File(localUrl);
				    			loadImage(serverUrl, new FileOutputStream(imgFile));
				    			
				    			Photo photo = new Photo(localUrl,"");
			        	  		if (picturesMap.containsKey(productEntry)) {
				        	  		ArrayList<Photo> photos = picturesMap.get(productEntry);
				        	  		photos.add(photo);
				        		}
			        	  		else {
			        	  			ArrayList<Photo>  photos = new ArrayList<Photo> ();
			        	  			photos.add(photo);
			        	  			picturesMap.put(productEntry, photos);
			        	  		}	
				        	} catch (Exception e) {
				        		mDb.logErr("! Sync - " + ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia odpowiedzi z adresu " + serverUrl + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
				        	}
			        	}
			        	else
			        		mDb.insertUpdateSimpleGeneralAnswers(ra.project_id, ra.localization_id, rq.question_id, rq.answer_id, rq.answer_text, ra.id_report);
			        }
					if (picturesMap.size()>0) {
    					Set<String> keys = picturesMap.keySet();
    					for(String key : keys) {
    					    mDb.insertPhotosAsOriginal(ra.project_id, ra.localization_id, ra.id_report, key, picturesMap.get(key));
    					}
    				}
					ArrayList<Photo> reportPhotos = new ArrayList<Photo>();
					// Report-level photos carry no question key and are stored under an empty key.
					for (ReportPhoto rph: ra.photo) { //zdjecia raportu
			        	if (rph.answer_text != null && rph.answer_text.length()>0 && rph.answer_text.contains("image/")) {
							String path = rph.answer_text;
							String name = path.substring(path.lastIndexOf("/")+1);
				        	String localUrl = App.getAppProdImgFolder() + "/" + name;
				        	String serverUrl = mUrl.replace("api/get.php", "") + rph.answer_text;
				        	Log.e("PHOTO", "localUrl: " + localUrl + " serverUrl:" + serverUrl);
				    		try {
				    			File imgFile = new File(localUrl);
				    			loadImage(serverUrl, new FileOutputStream(imgFile));
				    			reportPhotos.add(new Photo(localUrl,""));
				        	} catch (Exception e) {
				        		mDb.logErr("! Sync - " + ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia odpowiedzi z adresu " + serverUrl + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
				        	}
			        	}
					}
					if (reportPhotos.size()>0)
						mDb.insertPhotosAsOriginal(ra.project_id, ra.localization_id, ra.id_report, "", reportPhotos);
					picturesMap.clear();
					for (ReportProduct rp: ra.product) {
			        	// Product, gratis and POS answers repeat the question pattern, each with
			        	// its own insert method and key prefix.
			        	String productEntry = "products_" + rp.question_id + "_" + rp.product_id;
			        	if (rp.answer_text != null && rp.answer_text.length()>0 && rp.answer_text.contains("image/")) {
								String path = rp.answer_text;
								String name = path.substring(path.lastIndexOf("/")+1);
					        	String localUrl = App.getAppProdImgFolder() + "/" + name;
					        	String serverUrl = mUrl.replace("api/get.php", "") + rp.answer_text;
					        	Log.e("PHOTO", "localUrl: " + localUrl + " serverUrl:" + serverUrl);
					    		mDb.insertUpdateSimpleProductQtyAndAnswers(ra.project_id, ra.localization_id, rp.product_id,rp.question_id, rp.answer_id, null, ra.id_report);
					    		try {
					    			File imgFile = new File(localUrl);
					    			loadImage(serverUrl, new FileOutputStream(imgFile));
					    			Photo photo = new Photo(localUrl,"");
				        	  		if (picturesMap.containsKey(productEntry)) {
					        	  		ArrayList<Photo> photos = picturesMap.get(productEntry);
					        	  		photos.add(photo);
					        		}
				        	  		else {
				        	  			ArrayList<Photo>  photos = new ArrayList<Photo> ();
				        	  			photos.add(photo);
				        	  			picturesMap.put(productEntry, photos);
				        	  		}	
					        	} catch (Exception e) {
					        		mDb.logErr("! Sync - " + ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia odpowiedzi z adresu " + serverUrl + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
					        	}
        				}
			        	else
			        		mDb.insertUpdateSimpleProductQtyAndAnswers(ra.project_id, ra.localization_id, rp.product_id,rp.question_id, rp.answer_id, rp.answer_text, ra.id_report);
					}
    				if (picturesMap.size()>0) {
    					Set<String> keys = picturesMap.keySet();
    					for(String key : keys) {
    					    mDb.insertPhotosAsOriginal(ra.project_id, ra.localization_id, ra.id_report, key, picturesMap.get(key));
    					}
    				}
    				picturesMap.clear();
			        for (ReportGratis rg: ra.gratis) {
			        	String productEntry = "gratis_" + rg.question_id + "_" + rg.gratis_id;
			        	if (rg.answer_text != null && rg.answer_text.length()>0 && rg.answer_text.contains("image/")) {
								String path = rg.answer_text;
								String name = path.substring(path.lastIndexOf("/")+1);
					        	String localUrl = App.getAppProdImgFolder() + "/" + name;
					        	String serverUrl = mUrl.replace("api/get.php", "") + rg.answer_text;
					        	Log.e("PHOTO", "localUrl: " + localUrl + " serverUrl:" + serverUrl);
					    		mDb.insertUpdateSimpleGratisQtyAndAnswers(ra.project_id, ra.localization_id, rg.gratis_id,rg.question_id, rg.answer_id, null, ra.id_report);
					    		try {
					    			File imgFile = new File(localUrl);
					    			loadImage(serverUrl, new FileOutputStream(imgFile));
					    			Photo photo = new Photo(localUrl,"");
				        	  		if (picturesMap.containsKey(productEntry)) {
					        	  		ArrayList<Photo> photos = picturesMap.get(productEntry);
					        	  		photos.add(photo);
					        		}
				        	  		else {
				        	  			ArrayList<Photo>  photos = new ArrayList<Photo> ();
				        	  			photos.add(photo);
				        	  			picturesMap.put(productEntry, photos);
				        	  		}	
					        	} catch (Exception e) {
					        		mDb.logErr("! Sync - " + ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia odpowiedzi z adresu " + serverUrl + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
					        	}
        				}
			        	else
			        		mDb.insertUpdateSimpleGratisQtyAndAnswers(ra.project_id, ra.localization_id, rg.gratis_id,rg.question_id, rg.answer_id, rg.answer_text, ra.id_report);
    				}
			        if (picturesMap.size()>0) {
    					Set<String> keys = picturesMap.keySet();
    					for(String key : keys) {
    					    mDb.insertPhotosAsOriginal(ra.project_id, ra.localization_id, ra.id_report, key, picturesMap.get(key));
    					}
    				}
			        picturesMap.clear();
			        for (ReportPOS rp: ra.pos) {
			        	String productEntry = "pos_" + rp.question_id + "_" + rp.pos_id;
			        	if (rp.answer_text != null && rp.answer_text.length()>0 && rp.answer_text.contains("image/")) {
								String path = rp.answer_text;
								String name = path.substring(path.lastIndexOf("/")+1);
					        	String localUrl = App.getAppProdImgFolder() + "/" + name;
					        	String serverUrl = mUrl.replace("api/get.php", "") + rp.answer_text;
					        	Log.e("PHOTO", "localUrl: " + localUrl + " serverUrl:" + serverUrl);
					    		mDb.insertUpdateSimplePosQtyAndAnswers(ra.project_id, ra.localization_id, rp.pos_id,rp.question_id, rp.answer_id, null, ra.id_report);
					    		try {
					    			File imgFile = new File(localUrl);
					    			loadImage(serverUrl, new FileOutputStream(imgFile));
					    			Photo photo = new Photo(localUrl,"");
				        	  		if (picturesMap.containsKey(productEntry)) {
					        	  		ArrayList<Photo> photos = picturesMap.get(productEntry);
					        	  		photos.add(photo);
					        		}
				        	  		else {
				        	  			ArrayList<Photo>  photos = new ArrayList<Photo> ();
				        	  			photos.add(photo);
				        	  			picturesMap.put(productEntry, photos);
				        	  		}	
					        	} catch (Exception e) {
					        		mDb.logErr("! Sync - " + ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + ", błąd pobierania zdjęcia odpowiedzi z adresu " + serverUrl + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
					        	}
        				}
			        	else
			        		mDb.insertUpdateSimplePosQtyAndAnswers(ra.project_id, ra.localization_id, rp.pos_id,rp.question_id, rp.answer_id, rp.answer_text, ra.id_report);
				
    				}
        			if (picturesMap.size()>0) {
    					Set<String> keys = picturesMap.keySet();
    					for(String key : keys) {
    					    mDb.insertPhotosAsOriginal(ra.project_id, ra.localization_id, ra.id_report, key, picturesMap.get(key));
    					}
    				}
        			picturesMap.clear();
				}
				Log.e("tag", "tag");
			}

			// Reached only when every step passed. Open-visit times are cleared before MSG_OK is
			// sent.
			App.clearAllSharedVisitsOpenTime();
			Message ok;
			ok = Message.obtain();
			ok.what = MSG_OK;
			mExtHandler.sendMessage(ok);
			return;
		} catch (IOException e) {
			Log.v("yar","IOException");
			r = CONNECTION_ERROR;
		} catch (JsonParseException e) {
			Log.v("yar","JsonParseException");
			mDb.logErr("! Sync - blad serwera, lub JsonParseException - " + OPERATIONS[sCurrOp] + " : " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
			r = SERVER_ERROR;
		} catch (AuthenticationException e) {
			Log.v("yar","AuthenticationException");
			r = LOGON_ERROR;
		} catch (SQLiteConstraintException e) {
			Log.v("yar","SQLiteConstraintException " + Log.getStackTraceString(e));
			r = DATA_ERROR;
		} catch (NoProjectsException e) {
			r = NO_PROJECTS_ERROR;
			mDb.logErr("! Sync - "+ ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + " : " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
		} catch (Exception e) {
			Log.v("yar","Exception " + Log.getStackTraceString(e));
			// The new-version case logs an entry instead of an error.
			if (mNewVersionExists) {
				r = NEW_VERSION;
				mDb.log(LogEntry.TYPE_FETCHING_NEW_APP_VERSION);
			}
			else {
				mDb.logErr("! Sync - "+ ExceptionHelper.className(e) + " - " + OPERATIONS[sCurrOp] + " : " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e) + " - " + ExceptionHelper.stackTraceText(e));
				r = DATA_ERROR;
			}
		}
       
		// sCurrOp is left unchanged here, so the next run resumes at the failed step.
		Message m;
		m = Message.obtain();
		m.what = MSG_ERROR;
		m.obj = r;
		mExtHandler.sendMessage(m);
	}

	/**
	 * Used by step 15 and by the reload after a database error in step 21. With delete true it
	 * forces mtime 0 and removes each project's questions before inserting the new ones.
	 */
	private void loadQuestions(boolean delete) throws Exception {
		String page;
		
		Gson gson = new Gson();
		sendProgressMessage();
		long actualTimestamp;
		int filesNum = sProjects.length;
		int i = 0;
		for (Project p: sProjects) {
			if (sProjects.length > 1) 
				sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)i * 100f / filesNum) + "%)");
			// 0 asks the server for all questions; otherwise only those changed since the shared
			// timestamp.
			actualTimestamp = (mNewUser || p.options.reloadLists || delete) ? 0 : sTimestamp;
			page = loadFromServer(mUrl + "?f=GetQuestions&new=1" + "&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + actualTimestamp);
			checkError(gson, page);
			Question[] questions = gson.fromJson(page, Question[].class);
			for (Question q: questions) { 
				if (q.special_type == 1 && q.question_for == Question.QUESTION_FOR_QUESTIONNAIRE)
					q.copy_answer = true;
			}
			if (delete)
				mDb.deleteQuestions(p.id);
			mDb.insertQuestions(p.id, questions);
			i++;
		}
	}
	
	/**
	 * Answers are paged per project like localizations. With delete true the project's answers are
	 * removed before the page count is even requested.
	 */
	private void loadQuestionAnswers(boolean delete) throws Exception {
		String page;
		
		Gson gson = new Gson();
		sendProgressMessage();
		long actualTimestamp;
		int filesNum = sProjects.length;
		int i = 0;
		for (Project p: sProjects) {
			actualTimestamp = (mNewUser || p.options.reloadLists || delete) ? 0 : sTimestamp;
			if (delete)
				mDb.deleteQuestionAnswers(p.id);				
			page = loadFromServer(mUrl + "?f=GetQuestionAnswersPages&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + actualTimestamp);
			checkError(gson, page);
			PagesAnswers pagesAnswers = gson.fromJson(page, PagesAnswers.class);
			if (pagesAnswers == null)
				throw new Exception("Brak AnswersPages (AnswersPages==null)");			
				
			// Pages start at 1, so the percent reaches 100 on the last page; with 4 pages page 1
			// shows 25%.
			for (int j=1; j<=pagesAnswers.answers_pages; j++) {
				if (sProjects.length > 1) {
					String s = OPERATIONS[sCurrOp];
					sendMessage("Ładuję " + s + " (" + i + "/" + filesNum + " " + (int)((float)j * 100f / pagesAnswers.answers_pages) + "%)");
				}
				else
					sendMessage("Ładuję " + OPERATIONS[sCurrOp] + " (" + (int)((float)j * 100f / pagesAnswers.answers_pages) + "%)");
				
				page = loadFromServer(mUrl + "?f=GetQuestionAnswers&page=" + j + "&project=" + p.id + "&ph=" + sCurrentUser.id + "&mtime=" + actualTimestamp);
				checkError(gson, page);	
				QuestionInitialAnswer[] qData = gson.fromJson(page, QuestionInitialAnswer[].class);
				mDb.insertQuestionAnswers(p.id, qData);
			}
			i++;
		}		
	}
	
	/**
	 * Returns the whole body as a UTF-8 string. Any status other than 200 throws IOException,
	 * which run() reports as CONNECTION_ERROR. Both timeouts are 30 seconds.
	 */
	private String loadFromServer(String url) throws IOException, Exception {
		// Once logged in, the session id is appended to every request, with "&" or "?" chosen by
		// whether a query string is already present.
		if (sCurrentUser != null && sCurrentUser.session_id != null) {
			if (url.contains("?"))
				url += "&session_id=" + sCurrentUser.session_id;
			else
				url += "?session_id=" + sCurrentUser.session_id;
		}
		HttpURLConnection conn = null;
		String ret = "";
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
    		conn.setConnectTimeout(CONN_TIMEOUT_MILLIS);
    		conn.setReadTimeout(CONN_TIMEOUT_MILLIS);
    		conn.setDoInput(true);
    		conn.setUseCaches(false);
			if (sCookie != null && sCookie.length() > 0) {
				conn.setRequestProperty("Cookie", sCookie);
			}
			
			int rc = conn.getResponseCode();
			
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + rc);
			}
			InputStream in = conn.getInputStream();
			Reader r;
			r = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[1024];
			StringBuilder sb = new StringBuilder();
			int len;
			// Reads until the reader returns -1; a zero-length read just loops again.
			do {
				len = r.read(buf, 0, buf.length);
				if (len > 0) {
					sb.append(buf,0,len);
				}
			} while (len >= 0);
			ret = sb.toString();
			r.close();
			in.close();
			
			// Only a non-empty Set-Cookie replaces the stored cookie, so a reply without one keeps
			// the previous session cookie.
			String cookie = conn.getHeaderField("set-cookie");
			if (cookie != null && cookie.length() > 0) {
				sCookie = cookie;
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}

	/**
	 * Copies the body bytes into fOut with 60-second timeouts. The stream is closed in finally
	 * even on failure, so callers must not reuse it. Non-200 replies throw IOException.
	 */
	private void loadImage(String url,FileOutputStream fOut) throws IOException, Exception {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
    		conn.setConnectTimeout(60000);
    		conn.setReadTimeout(60000);
    		conn.setDoInput(true);
    		conn.setUseCaches(false);

			int rc = conn.getResponseCode();
			
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + rc);
			}
			InputStream in = conn.getInputStream();
			int len;
			byte[] buffer = new byte[1024];
			do {
				len = in.read(buffer, 0, buffer.length);
				if (len > 0)
					fOut.write(buffer, 0, len);
			} while (len >= 0);
			in.close();
			fOut.flush();	        
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (fOut != null) {
				fOut.close();
			}
		}
	}	
	
	/**
	 * The name holds the product id and image mtime, so a changed image gets a new file name and
	 * the exists check in run() triggers a fresh download.
	 */
	private File createProductImageFile(int id, long time) {
    	File imgDir = new File(App.getAppProdImgFolder());
    	String productImgFile = "productImg" + id + "_" + time + ".jpg";
    	return new File(imgDir, productImgFile);
	}

	/**
	 * Deletes every cached image of one product, whatever its mtime.
	 */
	private void deleteProductImageFile(int productId) {
    	File imgDir = new File(App.getAppProdImgFolder());
    	// The underscore after the id prevents partial matches: for id 12 the pattern matches
    	// "productImg12_5.jpg" but not "productImg123_5.jpg".
    	final Pattern p = Pattern.compile("productImg" + productId + "_.*");
    	File files[] = imgDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				Matcher m = p.matcher(f.getName());
				return m.matches();
			}
		});
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// deleted.
		if (files != null) {
			for (File f: files) {
				if (f.isFile())
					f.delete();
			}
		}
	}	

    
    
    /**
     * Projects from the last projects step. The array is empty until that step runs.
     */
    public static Project[] getProjects() {
		return sProjects;
	}

	/**
	 * Last successful login reply, or null before any login.
	 */
	public static LoginUser getLoginUser() {
		return sCurrentUser;
	}

    /**
     * Lets run() tell an empty project list apart from other failures and report
     * NO_PROJECTS_ERROR.
     */
    private class NoProjectsException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoProjectsException(String message) {
    		super (message);
    	}
    }		
}
