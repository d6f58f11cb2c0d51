/*
 * Stores app settings, subway route data, map download progress and the chosen point-of-interest
 * file in four SQLite databases, each opened on first request and kept in a static field. GetDB
 * opens the main database, seeds default settings and download cities when its tables are empty,
 * copies the settings into the public static config fields and derives the subway and POI file
 * names. It must therefore run before GetSubwayDB rebuilds subway data or GetPoiDB opens the POI
 * file. Subway rows go in through InsertStation, InsertGroup and InsertLine and come back as
 * SubwayStation, SubwayLine and IntegerPair lists. Most methods other than the config setters use
 * the static handles directly and expect the matching Get...DB method to have opened them already.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

public class NavitDatabase {
	/**
	 * Folder on external storage that holds the POI database and the subway text file.
	 * RebuildSubwayData and GetPoiDB append a file name to it, so it keeps its trailing slash.
	 */
	public static String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/navit/"; 
	/**
	 * Stays empty until GetDB derives it from the current_poi setting or ChangePOI replaces it.
	 * GetPoiDB appends it to DB_PATH, so opening the POI database before either has run uses
	 * DB_PATH alone.
	 */
	public static String DB_POI_NAME = "";
	/**
	 * Set by GetDB from the current_subway setting and by UpdataSubwayDataPath, always with ".txt"
	 * appended. With the seeded value "citysubway" it becomes "citysubway.txt".
	 */
	public static String DB_SUBWAY_NAME = "";
	
	/**
	 * In-memory copies of the config rows, loaded by GetDB and kept in step by the SetConfig
	 * methods. rotate and map_follow_cursor are stored as text and parsed to int here.
	 */
	public static String config_view_mode;
	public static int    config_rotate;
	public static String config_unit;
	public static String config_navigation_mode;
	public static int    config_map_follow_cursor;
	public static String config_map_language;
	
	/**
	 * Map requested by ChangeMap but not yet applied. MapChanged clears it after deriving
	 * current_map from it, and GetDB reloads it from the next_map row, which is seeded as an empty
	 * string.
	 */
	public static String NEXT_MAP = "";
	
	/**
	 * One handle per database, each created on demand by its Get...DB method. ChangePOI is the
	 * only place here that closes and reopens a handle.
	 */
	private static SQLiteDatabase db_subway_instance = null;
	private static SQLiteDatabase db_instance = null;
	private static SQLiteDatabase db_poi_instance = null;
	private static SQLiteDatabase db_download_instance = null;
	
	private NavitDatabase(){}
	
	/**
	 * Each SetConfig method first calls GetDB so db_instance exists when an activity is given. It
	 * then updates the static copy and rewrites the value of the row whose name matches. The
	 * update only changes existing rows, so a name missing from config writes nothing.
	 */
	public static void SetConfigMapLanguage(Activity activity,String map_language)
	{
		GetDB(activity, "Navit");
		config_map_language = map_language; 
		ContentValues values = new ContentValues();
		values.put("name", "map_language");
		values.put("value", map_language);
		db_instance.update("config", values, "name = ?", new String[] { "map_language" });
	}
	
	public static void SetConfigMapFollowCursor(Activity activity,int val)
	{
		GetDB(activity, "Navit");
		config_map_follow_cursor = val;
		// Stored as text to match the seeded values; for example 0 becomes "0". GetDB parses it
		// back with Integer.parseInt.
		String map_follow_cursor = "" + val;
		ContentValues values = new ContentValues();
		values.put("name", "map_follow_cursor");
		values.put("value", map_follow_cursor);
		db_instance.update("config", values, "name = ?", new String[] { "map_follow_cursor" });
	}
	
	public static void SetConfigNavigationMode(Activity activity,String navigation_mode)
	{
		GetDB(activity, "Navit");
		config_navigation_mode = navigation_mode;
		ContentValues values = new ContentValues();
		values.put("name", "navigation_mode");
		values.put("value", navigation_mode);
		db_instance.update("config", values, "name = ?", new String[] { "navigation_mode" });
	}
	
	public static void SetConfigUnit(Activity activity,String unit)
	{
		GetDB(activity, "Navit");
		config_unit = unit;
		ContentValues values = new ContentValues();
		values.put("name", "unit");
		values.put("value", unit);
		db_instance.update("config", values, "name = ?", new String[] { "unit" });
	}
	
	public static void SetConfigViewMode(Activity activity,String view_mode)
	{
		GetDB(activity, "Navit");
		config_view_mode = view_mode;
		
		ContentValues values = new ContentValues();
		values.put("name", "view_mode");
		values.put("value", view_mode);
		db_instance.update("config", values, "name = ?", new String[] { "view_mode" });
	}
	
	public static void SetConfigRotate(Activity activity,int val)
	{
		GetDB(activity, "Navit");
		config_rotate = val;
		String rotate_string = "" + val;
		ContentValues values = new ContentValues();
		values.put("name", "rotate");
		values.put("value", rotate_string);
		db_instance.update("config", values, "name = ?", new String[] { "rotate" });
	}
	
	/**
	 * Does nothing when the subway database is not open. InsertGroup and InsertLine use the handle
	 * without this check.
	 */
	public static void InsertStation(String name, double lng, double lat, int idx) {
		if (db_subway_instance != null) {
			ContentValues values = new ContentValues();
			
			final Charset utf8charset = Charset.forName("UTF-8");
			final Charset iso88591charset = Charset.forName("ISO-8859-1");
			
			// Re-encodes the name before storing it: getBytes uses the platform default charset,
			// the bytes are decoded as UTF-8, then encoded to ISO-8859-1. Charset.encode replaces
			// characters it cannot map, and the resulting bytes are turned back into a String with
			// the default charset.
			ByteBuffer inputBuffer = ByteBuffer.wrap(name.getBytes()); 
			CharBuffer data = utf8charset.decode(inputBuffer); 
			
			ByteBuffer outputBuffer = iso88591charset.encode(data);
			byte[] outputData = outputBuffer.array();
			
			values.put("name", new String(outputData));
			values.put("lng", lng);
			values.put("lat", lat);
			values.put("idx", idx);
			// The station table's primary key is idx. SQLiteDatabase.insert reports a conflict by
			// returning -1 rather than throwing, so a repeated idx leaves the first row in place.
			db_subway_instance.insert("station", null, values);
		}
	} 
	
	public static void xrcLog(int n) {
		System.out.println(n);
	}
	
	public static void xrcLog(String n) {
		System.out.println(n);
	}
	
	public static void InsertGroup(String name, int idx) {
		ContentValues values = new ContentValues();
		
		final Charset utf8charset = Charset.forName("UTF-8");
		final Charset iso88591charset = Charset.forName("ISO-8859-1");
		
		ByteBuffer inputBuffer = ByteBuffer.wrap(name.getBytes()); 
		CharBuffer data = utf8charset.decode(inputBuffer); 
		
		ByteBuffer outputBuffer = iso88591charset.encode(data);
		byte[] outputData = outputBuffer.array();
		
		values.put("name", new String(outputData));
		values.put("idx", idx);
		// The table is spelled "grou" to match the schema created in GetSubwayDB.
		db_subway_instance.insert("grou", null, values);
	} 
	
	/**
	 * stations is stored as given, without the charset conversion applied to name. isin is the
	 * enabled flag that DisableLine and EnableLine later toggle between 0 and 1.
	 */
	public static void InsertLine(String name, String stations, int idx, int group, int isin) {
		ContentValues values = new ContentValues();
		
		final Charset utf8charset = Charset.forName("UTF-8");
		final Charset iso88591charset = Charset.forName("ISO-8859-1");
		
		ByteBuffer inputBuffer = ByteBuffer.wrap(name.getBytes()); 
		CharBuffer data = utf8charset.decode(inputBuffer); 
		
		ByteBuffer outputBuffer = iso88591charset.encode(data);
		byte[] outputData = outputBuffer.array();
		
		values.put("name", new String(outputData));
		values.put("stations", stations);
		values.put("idx", idx);
		values.put("grou", group);
		values.put("isin", isin);
		db_subway_instance.insert("line", null, values);
	} 
	
	public static void DisableLine(int idx) {
		ContentValues values = new ContentValues();
		values.put("isin", 0);
		// idx is bound as text; for example 7 becomes "7", and SQLite compares it against the int
		// column.
		db_subway_instance.update("line", values, "idx = ?", new String[]{""+idx});
	}
	
	public static void EnableLine(int idx) {
		ContentValues values = new ContentValues();
		values.put("isin", 1);
		db_subway_instance.update("line", values, "idx = ?", new String[]{""+idx});
	}
	
	/**
	 * Loads every station, returns an empty list when SubwayRouteActivity has no current position,
	 * and otherwise sorts with SortByDis and keeps at most the first five. Reading the columns by
	 * index 0 to 3 follows the station schema order: name, lng, lat, idx.
	 */
	public static ArrayList<SubwayStation> GetNearbyStations() {
		ArrayList<SubwayStation> stations = new ArrayList<SubwayStation>();
		Cursor q = db_subway_instance.query("station", null, null, null, null, null, "name");
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				String name = q.getString(0);
				double lng = q.getDouble(1);
				double lat = q.getDouble(2);
				int idx = q.getInt(3);
				SubwayStation subway_station = new SubwayStation(name, idx, lng, lat);
				stations.add(subway_station);
				q.moveToNext();
			}
		}
		q.close();
		
		ArrayList<SubwayStation> ret = new ArrayList<SubwayStation>();
		// Checked after the full load, so the query still runs when no position is known.
		if (SubwayRouteActivity.GetNowPosition() == null)
			return ret;
		
		Collections.sort(stations, new SortByDis());
		for (int i=0; i<5 && i<stations.size(); ++i)
			ret.add(stations.get(i));
		return ret;
	}
	
	public static ArrayList<SubwayLine> GetLines() {
		ArrayList<SubwayLine> lines = new ArrayList<SubwayLine>();
		// With null columns the cursor follows the line schema order: name, idx, grou, isin,
		// stations. The getInt and getString indices below depend on that order.
		Cursor q = db_subway_instance.query("line", null, null, null, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i < cnt ; ++i) {
				String name = q.getString(0);
				int idx = q.getInt(1);
				int grou = q.getInt(2);
				int isin = q.getInt(3);
				String stations = q.getString(4);
				SubwayLine subway_line = new SubwayLine(name, idx, grou, isin, stations);
				lines.add(subway_line);
				q.moveToNext();
			}
		}
		q.close();
		return lines;
	}
	
	public static ArrayList<SubwayStation> GetStations() {
		ArrayList<SubwayStation> stations = new ArrayList<SubwayStation>();
		Cursor q = db_subway_instance.query("station", null, null, null, null, null, "name");
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				String name = q.getString(0);
				double lng = q.getDouble(1);
				double lat = q.getDouble(2);
				int idx = q.getInt(3);
				SubwayStation subway_station = new SubwayStation(name, idx, lng, lat);
				stations.add(subway_station);
				q.moveToNext();
			}
		}
		q.close();
		return stations;
	}
	
	public static ArrayList<SubwayStation> GetStations(String target_name) {
		ArrayList<SubwayStation> stations = new ArrayList<SubwayStation>();
		// The name is wrapped in % so it matches anywhere in the station name. For example "cen"
		// matches "Central", and an empty string matches every station. The results are ordered by
		// name.
		Cursor q = db_subway_instance.query("station", null, "name like ?", new String[] {"%" + target_name + "%"}, null, null, "name");
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				String name = q.getString(0);
				double lng = q.getDouble(1);
				double lat = q.getDouble(2);
				int idx = q.getInt(3);
				SubwayStation subway_station = new SubwayStation(name, idx, lng, lat);
				stations.add(subway_station);
				q.moveToNext();
			}
		}
		q.close();
		return stations;
	}
	
	/**
	 * idx is the primary key of grou, so the cursor holds zero or one row. The result is null when
	 * no group has that index.
	 */
	public static String GroupIndex2Name(int idx) {
		String ret = null;
		Cursor q = db_subway_instance.query("grou", new String[]{"name"}, "idx = ?", new String[]{""+idx} , null, null, null);
		int cnt = q.getCount();
		if (cnt == 1) {
			q.moveToFirst();
			ret = q.getString(0);
		}
		q.close();
		return ret;
	}
	
	public static String LineIndex2Name(int idx) {
		String ret = null;
		Cursor q = db_subway_instance.query("line", new String[]{"name"}, "idx = ?", new String[]{""+idx} , null, null, null);
		int cnt = q.getCount();
		if (cnt == 1) {
			q.moveToFirst();
			ret = q.getString(0);
		}
		q.close();
		return ret;
	}
	
	public static String StationIndex2Name(int idx) {
		String ret = null;
		Cursor q = db_subway_instance.query("station", new String[]{"name"}, "idx = ?", new String[]{""+idx} , null, null, null);
		int cnt = q.getCount();
		if (cnt == 1) {
			q.moveToFirst();
			ret = q.getString(0);
		}
		q.close();
		return ret;
	}
	
	/**
	 * recent_route is keyed on the (sidx, eidx) pair, so recording the same route twice fails
	 * quietly with insert returning -1. Only one copy of each route is kept.
	 */
	public static void SubwayAddHistory(int s, int t) {
		ContentValues values = new ContentValues();
		values.put("sidx", s);
		values.put("eidx", t);
		db_subway_instance.insert("recent_route", null, values);
	}
	
	/**
	 * Rows come back in the cursor's default order, with no sorting by recency. Both columns are
	 * read as strings and parsed, so a non-numeric value would throw NumberFormatException.
	 */
	public static ArrayList<IntegerPair> SubwayGetHistory() {
		ArrayList<IntegerPair> return_list = new ArrayList<IntegerPair>();
		Cursor q = db_subway_instance.query("recent_route", null, null, null, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				IntegerPair p = new IntegerPair(Integer.parseInt(q.getString(0)), Integer.parseInt(q.getString(1)));
				return_list.add(p);
				q.moveToNext();
			}
		}
		q.close();
		return return_list;
	}

	//Get or Create Subway DB
	public static SQLiteDatabase GetSubwayDB(Activity activity, String db_name) {
		// Opens only when no handle exists, an activity is given and the name is exactly "subway".
		// Otherwise it returns the current handle, which may be null.
		if (db_subway_instance == null && activity != null && db_name.equals("subway")) {
			db_subway_instance = activity.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
			db_subway_instance.execSQL("create table if not exists station(name text,lng double,lat double,idx int,primary key(idx))");
			db_subway_instance.execSQL("create table if not exists grou(name text,idx int,primary key(idx))");
			db_subway_instance.execSQL("create table if not exists line(name text,idx int,grou int,isin int,stations text,primary key(idx))");
			// The first table is a marker: it is empty only on the first creation. Filling it with
			// idx 0 makes the rebuild below run once per fresh database instead of on every open.
			db_subway_instance.execSQL("create table if not exists first(idx int,primary key(idx))");
			db_subway_instance.execSQL("create table if not exists recent_route(sidx int,eidx int,primary key(sidx,eidx))");
			Cursor q = db_subway_instance.query("first", new String[] {"idx"} , null, null, null, null, null);
			int cnt = q.getCount();
			q.close();
			if (cnt == 0) {
				ContentValues values = new ContentValues();
				values.put("idx", 0);
				db_subway_instance.insert("first", null, values);
				// RebuildSubwayData reads DB_SUBWAY_NAME, which GetDB sets, so GetDB must have run
				// before this first open.
				RebuildSubwayData();
			}
		}
		return db_subway_instance;
	}
	
	//Get or Create Poi DB
	public static SQLiteDatabase GetPoiDB(Activity activity, String db_name) {
		// Opens from DB_PATH plus DB_POI_NAME, so the name must already be set by GetDB or
		// ChangePOI. The db_name argument only gates the open and is not used in the path.
		if (db_poi_instance == null && activity != null && db_name.equals("poi")) {
			String full_db_poi_name = DB_PATH + DB_POI_NAME;
			db_poi_instance = activity.openOrCreateDatabase(full_db_poi_name, Context.MODE_PRIVATE, null);
		}
		return db_poi_instance;
	}
	
	//Get or Create DB
	public static SQLiteDatabase GetDB(Activity activity, String db_name) {
		if (db_instance == null && activity != null && db_name.equals("Navit")) {
			db_instance = activity.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
			db_instance.execSQL("create table if not exists favorite(address text,lng text,lat text,primary key(lng , lat))");
			db_instance.execSQL("create table if not exists history(address text,lng text,lat text,primary key(lng , lat))");
			// config is keyed on (name, value), but the setters and readers look rows up by name
			// alone.
			db_instance.execSQL("create table if not exists config(name text,value text,primary key(name , value))");
			db_instance.execSQL("create table if not exists download(city text,url text,primary key (city))");
			
			Cursor q = db_instance.query("config", new String[] { "name" }, null, null, null, null, null);
			int cnt = q.getCount();
			q.close();
			// Seeding happens only when config has no rows at all. One ContentValues is reused:
			// each put replaces the previous name and value, so every insert adds one new row.
			if (cnt == 0) {
				ContentValues values = new ContentValues();
				values.put("name", "view_mode");
				values.put("value", "3D");
				db_instance.insert("config", null, values);
				
				values.put("name", "rotate");
				values.put("value", "1");
				db_instance.insert("config", null, values);
				
				values.put("name", "unit");
				values.put("value", "km");
				db_instance.insert("config", null, values);
				
				values.put("name", "navigation_mode");
				values.put("value", "Car");
				db_instance.insert("config", null, values);
				
				values.put("name", "map_follow_cursor");
				values.put("value", "1");
				db_instance.insert("config", null, values);
				
				values.put("name", "map_language");
				values.put("value", "eng");
				db_instance.insert("config", null, values);
				
				// current_map, current_subway and current_poi are read through their own queries
				// further down and by the GetCurrent methods, not by the loop that fills the
				// static fields.
				values.put("name", "current_map");
				values.put("value", "citysubway");
				db_instance.insert("config", null, values);
				
				values.put("name", "current_subway");
				values.put("value", "citysubway");
				db_instance.insert("config", null, values);
				
				values.put("name", "current_poi");
				values.put("value", "citypoi.poi");
				db_instance.insert("config", null, values);
				
				values.put("name", "next_map");
				values.put("value", "");
				db_instance.insert("config", null, values);
			}
			
			q = db_instance.query("download", null, null, null, null, null, null);
			cnt = q.getCount();
			q.close();
			if (cnt == 0) {
				ContentValues values = new ContentValues();
				values.put("city", "Hong_Kong");
				values.put("url", "http://download.mapsource.example/maps/Hong_Kong.zip");
				db_instance.insert("download", null, values);
				
				values.put("city", "Bei Jing");
				values.put("url", "http://download.citymaps.example/country_maps/Beijing.zip");
				db_instance.insert("download", null, values);
			}
			
			// Copies each known setting into its static field. Names not listed here, such as
			// current_map, are skipped. rotate and map_follow_cursor go through Integer.parseInt,
			// which throws on text that is not a number.
			q = db_instance.query("config", new String[] { "name", "value" }, null, null, null, null, null);
			cnt = q.getCount();
			if (cnt != 0) {
				q.moveToFirst();
				for (int i = 0; i < cnt; ++i) {
					String n, v;
					n = q.getString(0);
					v = q.getString(1);
					if (n.equals("view_mode"))
						config_view_mode = v;
					else if (n.equals("rotate"))
						config_rotate = Integer.parseInt(v);
					else if (n.equals("map_follow_cursor"))
						config_map_follow_cursor = Integer.parseInt(v);
					else if (n.equals("unit"))
						config_unit = v;
					else if (n.equals("navigation_mode"))
						config_navigation_mode = v;
					else if (n.equals("map_language"))
						config_map_language = v;
					else if (n.equals("next_map"))
						NEXT_MAP = v;
					q.moveToNext();
				}
			}
			q.close();
			
			q = db_instance.query("config", new String[] {"value"} , "name = ?", new String[] {"current_subway"}, null, null, null);
			cnt = q.getCount();
			if (cnt != 0) {
				q.moveToFirst();
				DB_SUBWAY_NAME = q.getString(0) + ".txt";
			}
			q.close();
			
			// GetCurrentPOI already uses db_instance, which is assigned by this point. With the
			// seeded "citypoi.poi" this yields "citypoi.poi.odb".
			DB_POI_NAME = GetCurrentPOI() + ".odb";
		}
		return db_instance;
	}
	
	//Get or Create DownloadDB
	public static SQLiteDatabase GetDownloadDB(Activity activity, String db_name) {
		if (db_download_instance == null && activity != null && db_name.equals("download")) {
			db_download_instance = activity.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
			// Download progress is kept as one row per thread of each URL, keyed on (thread_id,
			// url).
			db_download_instance.execSQL("create table if not exists download_info(thread_id int,start_pos int,end_pos int,complete_size int,url text,primary key(thread_id, url))");
		}
		return db_download_instance;
	}
	
	/**
	 * Only records the request in next_map and NEXT_MAP; MapChanged later promotes it to
	 * current_map. It assumes GetDB has opened db_instance.
	 */
	public static void ChangeMap(Activity activity, String new_map) {
		ContentValues values = new ContentValues();
		values.put("value", new_map);
		db_instance.update("config", values, "name = ?", new String[] {"next_map"});
		NEXT_MAP = new_map;
	}
	
	/**
	 * Persists the new POI name, then closes and reopens the POI database under the new file name.
	 * db_poi_instance must already be open for the close call.
	 */
	public static void ChangePOI(Activity activity, String new_poi) {
		ContentValues values = new ContentValues();
		values.put("value", new_poi);
		db_instance.update("config", values, "name = ?", new String[] {"current_poi"});
		DB_POI_NAME = new_poi + ".odb";
		db_poi_instance.close();
		db_poi_instance = null;
		GetPoiDB(activity, "poi");
	}
	
	public static void MapChanged() {
		ContentValues values = new ContentValues();
		values.put("value", "");
		db_instance.update("config", values, "name = ?", new String[] {"next_map"});
		ContentValues values1 = new ContentValues();
		// Keeps the text before the first dot; for example "Hong_Kong.zip" becomes "Hong_Kong". If
		// NEXT_MAP has no dot, indexOf returns -1 and substring throws.
		values1.put("value", NEXT_MAP.substring(0, NEXT_MAP.indexOf(".")));
		db_instance.update("config", values1, "name = ?", new String[] {"current_map"});
		NEXT_MAP = "";
	}
	
	
	private native static void InitstationSubway(String path);
	
	/**
	 * Clears all four subway data tables but keeps the first marker row, then passes the full
	 * text-file path to the native method.
	 */
	private static void RebuildSubwayData() {
		db_subway_instance.delete("station", null, null);
		db_subway_instance.delete("grou", null, null);
		db_subway_instance.delete("line", null, null);
		db_subway_instance.delete("recent_route", null, null);
		String full_db_subway_name = DB_PATH + DB_SUBWAY_NAME;
		NavitDatabase.InitstationSubway(full_db_subway_name);
	}
	
	/**
	 * Saves the city as current_subway, points DB_SUBWAY_NAME at city + ".txt" and rebuilds the
	 * subway tables from that file. The subway database must already be open.
	 */
	public static void UpdataSubwayDataPath(Activity activity, String city) {
		ContentValues values = new ContentValues();
		values.put("value", city);
		db_instance.update("config", values, "name = ?", new String[] { "current_subway" });
		DB_SUBWAY_NAME = city + ".txt";
		RebuildSubwayData();
	}
	
	/**
	 * Returns true when no thread rows exist yet for this URL, meaning there is no saved progress
	 * to resume.
	 */
	public static boolean IsFirstDownload(String url) {
		Cursor q = db_download_instance.query("download_info", null, "url = ?", new String[]{url}, null, null, null);
		int cnt = q.getCount();
		q.close();
		return (cnt == 0);
	}
	
	public static void DeleteDownloadInfo(String url) {
		db_download_instance.delete("download_info", "url = ?", new String[]{url});
	}
	
	/**
	 * Adds one row per DownloadInfo. A thread_id and URL pair that already exists makes that
	 * insert fail quietly, so the stored progress is not updated.
	 */
	public static void InsertDownloadInfo(ArrayList<DownloadInfo> infos) {
		for (DownloadInfo i : infos) {
			ContentValues values = new ContentValues();
			values.put("thread_id", i.GetThreadId());
			values.put("start_pos", i.GetStartPosition());
			values.put("end_pos", i.GetEndPosition());
			values.put("complete_size", i.GetCompleteSize());
			values.put("url", i.GetUrl());
			db_download_instance.insert("download_info", null, values);
		}
	}
	
	public static ArrayList<DownloadInfo> GetDownloadInfo(String url) {
		ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		Cursor q = db_download_instance.query("download_info", null, "url = ?", new String[]{url}, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				// Constructor arguments follow the download_info column order: thread_id,
				// start_pos, end_pos, complete_size, url.
				DownloadInfo info = new DownloadInfo(q.getInt(0),q.getInt(1),q.getInt(2),q.getInt(3),q.getString(4));
				infos.add(info);
				q.moveToNext();
			}
		}
		q.close();
		return infos;
	}
	
	public static ArrayList<DownloadInfo> GetAllDownloadInfo() {
		ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		Cursor q = db_download_instance.query("download_info", null, null, null, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				DownloadInfo info = new DownloadInfo(q.getInt(0),q.getInt(1),q.getInt(2),q.getInt(3),q.getString(4));
				infos.add(info);
				q.moveToNext();
			}
		}
		q.close();
		return infos;
	}
	
	/**
	 * Changes only complete_size on the row that matches both thread and URL. The positions set at
	 * insert time stay as they were.
	 */
	public static void UpdateDownloadInfo(int thread_id, int complete_size, String url) {
		ContentValues values = new ContentValues();
		values.put("complete_size", complete_size);
		db_download_instance.update("download_info", values, "thread_id = ? and url = ?", new String[]{thread_id+"", url});
	}
	
	/**
	 * Returns "" when the row is missing. All three GetCurrent methods assume GetDB has opened
	 * db_instance.
	 */
	public static String GetCurrentMap() {
		String ret = "";
		Cursor q = db_instance.query("config", new String[] {"value"} , "name = ?", new String[] {"current_map"}, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			ret = q.getString(0);
		}
		q.close();
		return ret;
	}
	
	public static String GetCurrentSubway() {
		String ret = "";
		Cursor q = db_instance.query("config", new String[] {"value"} , "name = ?", new String[] {"current_subway"}, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			ret = q.getString(0);
		}
		q.close();
		return ret;
	}
	
	public static String GetCurrentPOI() {
		String ret = "";
		Cursor q = db_instance.query("config", new String[] {"value"} , "name = ?", new String[] {"current_poi"}, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			ret = q.getString(0);
		}
		q.close();
		return ret;
	}
	
	public static ArrayList<StringPair> GetAvailableDownloadCity() {
		ArrayList<StringPair> ret = new ArrayList<StringPair>();
		Cursor q = db_instance.query("download", null, null, null, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i=0; i<cnt; ++i) {
				// Pairs are (city, url), following the download table's column order.
				StringPair sp = new StringPair(q.getString(0), q.getString(1));
				ret.add(sp);
				q.moveToNext();
			}
		}
		q.close();
		return ret;
	}
	
	public static ArrayList<String> GetDownloadingUrl() {
		ArrayList<String> ret = new ArrayList<String>();
		// The distinct flag makes each URL appear once, however many thread rows it has.
		Cursor q = db_download_instance.query(true, "download_info", new String[]{"url"}, null, null, null, null, null, null);
		int cnt = q.getCount();
		if (cnt != 0) {
			q.moveToFirst();
			for (int i = 0; i < cnt; ++i) {
				ret.add(q.getString(0));
				q.moveToNext();
			}
		}
		q.close();
		return ret;
	}
	
	/**
	 * Maps each URL in progress to the first seeded city with the same URL. For example, a URL
	 * shared by three threads yields one city, and a URL with no matching city is left out.
	 */
	public static ArrayList<String> GetDownloadingCity() {
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<String> urls = GetDownloadingUrl();
		ArrayList<StringPair> city2url = GetAvailableDownloadCity();
		for (String url : urls) {
			for (StringPair sp : city2url) {
				if (sp.second.equals(url)) {
					ret.add(sp.first);
					break;
				}
			}
		}
		return ret;
	}
}
