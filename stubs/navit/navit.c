/*
 * Stand-in for the app's native map engine (libnavit.so). The real engine renders the map,
 * routes and reads the POI and subway data; this stand-in draws nothing. It keeps the engine's
 * state (position, start, destination, navigation mode, guidance), builds a straight route from
 * start or position to destination, turns screen points into coordinates, reads the subway text
 * file and queries the POI database through the app's own Java classes.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static double position[2];
static double start[2], destination[2];
static int has_start, has_destination, guiding;
static char mode[64] = "Car";

JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_SetPosition(JNIEnv *env, jobject self, jdouble lng, jdouble lat)
{
	position[0] = lng;
	position[1] = lat;
}

JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_SetStart(JNIEnv *env, jobject self, jdouble lng, jdouble lat)
{
	start[0] = lng;
	start[1] = lat;
	has_start = 1;
}

JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_SetDestination(JNIEnv *env, jobject self, jdouble lng, jdouble lat)
{
	destination[0] = lng;
	destination[1] = lat;
	has_destination = 1;
}

JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_ResetRoute(JNIEnv *env, jobject self)
{
	has_start = has_destination = guiding = 0;
}

JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_SetNavigationMode(JNIEnv *env, jobject self, jstring new_mode)
{
	const char *s = (*env)->GetStringUTFChars(env, new_mode, NULL);
	snprintf(mode, sizeof(mode), "%s", s);
	(*env)->ReleaseStringUTFChars(env, new_mode, s);
}

JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_StartNavigation(JNIEnv *env, jobject self)
{
	guiding = 1;
}

/* The map is centred on the position, at 0.0001 degree a pixel, north up. */
JNIEXPORT jdoubleArray JNICALL Java_com_jalnedex_mobson_view_NavitGraphics_ScreenToGeo(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height)
{
	jdouble geo[2] = { position[0] + (x - width / 2) * 0.0001, position[1] + (height / 2 - y) * 0.0001 };
	jdoubleArray ret = (*env)->NewDoubleArray(env, 2);
	(*env)->SetDoubleArrayRegion(env, ret, 0, 2, geo);
	return ret;
}

/* Great-circle distance in metres, on the same sphere as SearchActivity.GetDistanceFromGeoCoord. */
static double distance(const double *a, const double *b)
{
	double lat1 = a[1] * M_PI / 180, lat2 = b[1] * M_PI / 180;
	double s1 = sin((lat1 - lat2) / 2), s2 = sin((a[0] - b[0]) * M_PI / 180 / 2);
	return 2 * asin(sqrt(s1 * s1 + cos(lat1) * cos(lat2) * s2 * s2)) * 6378137;
}

static void add_step(JNIEnv *env, jobject list, const double *coord, const char *street, int direction, double dis, const char *guide)
{
	jclass cls = (*env)->FindClass(env, "com/jalnedex/mobson/view/RouteStepInfo");
	jobject step = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, cls, "setCoord", "(DD)V"), coord[0], coord[1]);
	(*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, cls, "setStreetName", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, street));
	(*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, cls, "setDirection", "(I)V"), direction);
	(*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, cls, "setDistance", "(F)V"), (jfloat)dis);
	(*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, cls, "setGuideInfo", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, guide));
	jclass list_cls = (*env)->GetObjectClass(env, list);
	(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z"), step);
}

static jobject new_list(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* While guiding, the route runs from the position; else from the start, or the position without one. */
JNIEXPORT jobject JNICALL Java_com_jalnedex_mobson_view_FollowRouteActivity_GetRouteInfo(JNIEnv *env, jobject self)
{
	jobject list = new_list(env);
	if (!has_destination)
		return list;
	const double *from = (has_start && !guiding) ? start : position;
	double dis = distance(from, destination);
	char guide[160];
	snprintf(guide, sizeof(guide), "%s: go straight on for %.0f m", mode, dis);
	add_step(env, list, from, "Start", 24, dis, guide);
	add_step(env, list, destination, "Destination", 0, 0, "Arrive at destination");
	return list;
}

/*
 * One record a line: "group <idx> <name>", "station <idx> <lng> <lat> <name>",
 * "line <idx> <group> <isin> <stations> <name>"; a name is the rest of the line, '#' starts a comment.
 */
JNIEXPORT void JNICALL Java_com_jalnedex_mobson_view_NavitDatabase_InitstationSubway(JNIEnv *env, jclass db, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "r");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f)
		return;
	jmethodID insert_group = (*env)->GetStaticMethodID(env, db, "InsertGroup", "(Ljava/lang/String;I)V");
	jmethodID insert_station = (*env)->GetStaticMethodID(env, db, "InsertStation", "(Ljava/lang/String;DDI)V");
	jmethodID insert_line = (*env)->GetStaticMethodID(env, db, "InsertLine", "(Ljava/lang/String;Ljava/lang/String;III)V");
	char line[1024], stations[1024];
	while (fgets(line, sizeof(line), f)) {
		size_t len = strcspn(line, "#\r\n");
		while (len > 0 && (line[len - 1] == ' ' || line[len - 1] == '\t'))
			len--;
		line[len] = 0;
		int idx, group, isin, n = 0;
		double lng, lat;
		if (sscanf(line, " group %d %n", &idx, &n) == 1 && n)
			(*env)->CallStaticVoidMethod(env, db, insert_group, (*env)->NewStringUTF(env, line + n), idx);
		else if (sscanf(line, " station %d %lf %lf %n", &idx, &lng, &lat, &n) == 3 && n)
			(*env)->CallStaticVoidMethod(env, db, insert_station, (*env)->NewStringUTF(env, line + n), lng, lat, idx);
		else if (sscanf(line, " line %d %d %d %1023s %n", &idx, &group, &isin, stations, &n) == 4 && n)
			(*env)->CallStaticVoidMethod(env, db, insert_line, (*env)->NewStringUTF(env, line + n),
					(*env)->NewStringUTF(env, stations), idx, group, isin);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	fclose(f);
}

/* Rows of the open POI database's poi(name, category, x, y) table; no table gives an empty list. */
static jobject query_poi(JNIEnv *env, const char *where, jint category, jstring keyword)
{
	jobject list = new_list(env);
	jclass db_cls = (*env)->FindClass(env, "com/jalnedex/mobson/view/NavitDatabase");
	jobject db = (*env)->CallStaticObjectMethod(env, db_cls,
			(*env)->GetStaticMethodID(env, db_cls, "GetPoiDB", "(Landroid/app/Activity;Ljava/lang/String;)Landroid/database/sqlite/SQLiteDatabase;"),
			NULL, (*env)->NewStringUTF(env, "poi"));
	if (!db)
		return list;
	jclass string_cls = (*env)->FindClass(env, "java/lang/String");
	int nargs = (category >= 0) + (keyword != NULL), i = 0;
	jobjectArray args = (*env)->NewObjectArray(env, nargs, string_cls, NULL);
	char buf[16];
	if (category >= 0) {
		snprintf(buf, sizeof(buf), "%d", category);
		(*env)->SetObjectArrayElement(env, args, i++, (*env)->NewStringUTF(env, buf));
	}
	if (keyword)
		(*env)->SetObjectArrayElement(env, args, i++, keyword);
	char sql[128];
	snprintf(sql, sizeof(sql), "select name, x, y from poi where %s", where);
	jclass sqlite_cls = (*env)->GetObjectClass(env, db);
	jobject cursor = (*env)->CallObjectMethod(env, db,
			(*env)->GetMethodID(env, sqlite_cls, "rawQuery", "(Ljava/lang/String;[Ljava/lang/String;)Landroid/database/Cursor;"),
			(*env)->NewStringUTF(env, sql), args);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return list;
	}
	jclass cursor_cls = (*env)->FindClass(env, "android/database/Cursor");
	jmethodID move_to_next = (*env)->GetMethodID(env, cursor_cls, "moveToNext", "()Z");
	jmethodID get_string = (*env)->GetMethodID(env, cursor_cls, "getString", "(I)Ljava/lang/String;");
	jmethodID get_int = (*env)->GetMethodID(env, cursor_cls, "getInt", "(I)I");
	jclass search_cls = (*env)->FindClass(env, "com/jalnedex/mobson/view/SearchActivity");
	jmethodID to_geo = (*env)->GetStaticMethodID(env, search_cls, "GetGeoCoordFromDBData", "(II)Lcom/jalnedex/mobson/view/GeoCoord;");
	jclass geo_cls = (*env)->FindClass(env, "com/jalnedex/mobson/view/GeoCoord");
	jfieldID lng = (*env)->GetFieldID(env, geo_cls, "lng", "D"), lat = (*env)->GetFieldID(env, geo_cls, "lat", "D");
	jclass result_cls = (*env)->FindClass(env, "com/jalnedex/mobson/view/SearchResult");
	jmethodID result_init = (*env)->GetMethodID(env, result_cls, "<init>", "(Ljava/lang/String;DD)V");
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
	while ((*env)->CallBooleanMethod(env, cursor, move_to_next)) {
		jobject geo = (*env)->CallStaticObjectMethod(env, search_cls, to_geo,
				(*env)->CallIntMethod(env, cursor, get_int, 1), (*env)->CallIntMethod(env, cursor, get_int, 2));
		jobject result = (*env)->NewObject(env, result_cls, result_init, (*env)->CallObjectMethod(env, cursor, get_string, 0),
				(*env)->GetDoubleField(env, geo, lng), (*env)->GetDoubleField(env, geo, lat));
		(*env)->CallBooleanMethod(env, list, add, result);
		(*env)->DeleteLocalRef(env, geo);
		(*env)->DeleteLocalRef(env, result);
	}
	(*env)->CallVoidMethod(env, cursor, (*env)->GetMethodID(env, cursor_cls, "close", "()V"));
	return list;
}

JNIEXPORT jobject JNICALL Java_com_jalnedex_mobson_view_SearchActivity_GetPoiByCategory(JNIEnv *env, jobject self, jint category)
{
	return query_poi(env, "category = ?", category, NULL);
}

JNIEXPORT jobject JNICALL Java_com_jalnedex_mobson_view_SearchActivity_GetPoiByKeyword(JNIEnv *env, jobject self, jstring keyword)
{
	return query_poi(env, "instr(name, ?) > 0", -1, keyword);
}

JNIEXPORT jobject JNICALL Java_com_jalnedex_mobson_view_SearchActivity_GetByCategoryAndKeyword(JNIEnv *env, jobject self, jint category, jstring keyword)
{
	return query_poi(env, "category = ? and instr(name, ?) > 0", category, keyword);
}
