package com.jalnedex.mobson.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebStandIn;

public class MapDataTest extends NavitTestCase {
    static final String HONG_KONG_URL = "http://download.mapsource.example/maps/Hong_Kong.zip";
    static final String SUBWAY = "# two stations on one line\ngroup 1 Island\n"
            + "station 1 114.1582 22.2819 Central\nstation 2 114.1645 22.2793 Admiralty\n"
            + "line 7 1 1 1,2 Island Line\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static MapDownloadLayout openMapData(Navit navit) {
        MapScreenTest.button(navit, R.id.bottom_bar_button_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (MapDownloadLayout) ((ViewGroup) navit.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ExpandableListView downloadList(Navit navit) {
        MapDownloadLayout layout = openMapData(navit);
        layout.findViewById(R.id.map_download_download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableListView) layout.findViewById(R.id.map_download_expandable_list);
    }

    static Button downloadingButton(ExpandableListView list) {
        Button button = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.map_download_downloading_list_item_button_id) != null)
                button = (Button) list.getChildAt(i).findViewById(R.id.map_download_downloading_list_item_button_id);
        return button;
    }

    // The button on the row whose text is label, in the views now laid out.
    static Button rowButton(View view, String label) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && !(child instanceof Button)
                        && ((TextView) child).getText().toString().equals(label))
                    for (int j = 0; j < group.getChildCount(); j++)
                        if (group.getChildAt(j) instanceof Button)
                            return (Button) group.getChildAt(j);
                Button found = rowButton(child, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static Button deleteButton(ExpandableListView list, String city) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = rowButton(list.getChildAt(i), city);
            if (button != null && button.getText().equals("Delete"))
                return button;
        }
        return null;
    }

    // Lays the download list out now, before the download threads' messages are handled.
    static void layOut(ExpandableListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    static ArrayList<String> children(ExpandableListView list, int group) {
        ArrayList<String> ret = new ArrayList<String>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++)
            ret.add((String) list.getExpandableListAdapter().getChild(group, i));
        return ret;
    }

    byte[] map = new byte[200 * 1024];

    // Serves Hong_Kong.zip (map, subway and POI data) from a temporary folder.
    File makeCityZip() throws Exception {
        new Random(7).nextBytes(map);
        File poi = temp.newFile("poi.odb");
        poi.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(poi, null);
        db.execSQL("create table poi(name text, category int, x int, y int)");
        db.close();
        File folder = temp.newFolder("web");
        File zip = new File(folder, "maps/Hong_Kong.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Hong_Kong.bin"));
            out.write(map);
            out.putNextEntry(new ZipEntry("Hong_Kong.txt"));
            out.write(SUBWAY.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("Hong_Kong.odb"));
            out.write(Files.readAllBytes(poi.toPath()));
        }
        return folder;
    }

    void assertUnzipped(File dir) throws Exception {
        waitFor(() -> new File(dir, "Hong_Kong.bin.aholic").exists() && !new File(dir, "Hong_Kong.zip").exists());
        assertArrayEquals(map, Files.readAllBytes(new File(dir, "Hong_Kong.bin.aholic").toPath()));
        assertEquals(SUBWAY, new String(Files.readAllBytes(new File(dir, "Hong_Kong.txt").toPath()), "UTF-8"));
        assertTrue(new File(dir, "Hong_Kong.odb").exists());
    }

    @Test
    public void settingShowsDataViewAndBackReturnsStepByStep() {
        Navit navit = startNavit();
        MapDownloadLayout layout = openMapData(navit);
        ListView rows = (ListView) layout.findViewById(R.id.map_download_list);
        assertEquals("citysubway", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.map_download_choose_list_item_value_id)).getText().toString());
        assertEquals("citypoi.poi", ((TextView) rows.getAdapter().getView(2, null, rows)
                .findViewById(R.id.map_download_choose_list_item_value_id)).getText().toString());
        layout.findViewById(R.id.map_download_download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) layout.findViewById(R.id.map_download_expandable_list);
        assertTrue(list.isShown());
        assertEquals("[Hong_Kong, Bei Jing]", children(list, 0).toString());

        assertTrue(navit.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows.isShown());
        assertTrue(navit.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
        assertTrue(MapScreenTest.mapView(navit).isShown());
    }

    static void choose(MapDownloadLayout layout, int row, String file) {
        ListView rows = (ListView) layout.findViewById(R.id.map_download_list);
        clickItem(rows, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(MapDownloadLayout.GetFileNameList(row).indexOf(file));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenMapBecomesCurrentWhenNavitStartsAgain() throws Exception {
        Navit navit = startNavit();
        new File(NavitDatabase.DB_PATH, "Kyiv.bin.aholic").createNewFile();
        choose(openMapData(navit), 0, "Kyiv.bin");
        assertEquals("citysubway", NavitDatabase.GetCurrentMap());
        resetApp();
        startNavit();
        assertEquals("Kyiv", NavitDatabase.GetCurrentMap());
        assertEquals("", NavitDatabase.NEXT_MAP);
    }

    @Test
    public void chosenSubwayFileRebuildsTheSubwayTables() throws Exception {
        Navit navit = startNavit();
        Files.write(new File(NavitDatabase.DB_PATH, "Kyiv.txt").toPath(), SUBWAY.getBytes("UTF-8"));
        MapDownloadLayout layout = openMapData(navit);
        choose(layout, 1, "Kyiv");
        waitFor(() -> NavitDatabase.GetStations().size() == 2);
        assertEquals("Kyiv", NavitDatabase.GetCurrentSubway());
        assertEquals("Island Line", NavitDatabase.LineIndex2Name(7));
    }

    @Test
    public void chosenPoiFileIsReadByTheNextNearbySearch() throws Exception {
        Navit navit = startNavit();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(NavitDatabase.DB_PATH, "Kyivpoi.odb"), null);
        db.execSQL("create table poi(name text, category int, x int, y int)");
        db.close();
        choose(openMapData(navit), 2, "Kyivpoi");
        assertEquals("Kyivpoi", NavitDatabase.GetCurrentPOI());
        SearchTest.addPoi("Golden Gate", 0, 30.51, 50.45);
        SearchActivity search = SearchTest.searchCategory(navit, 0);
        assertEquals("Golden Gate", row(SearchTest.list(search), 0, R.id.poi_result_item_street_id));
        assertTrue(NavitDatabase.GetPoiDB(null, "poi").getPath().endsWith("/navit/Kyivpoi.odb"));
    }

    @Test
    public void addDownloadsUnzipsAndDeleteRemovesTheCity() throws Exception {
        WebStandIn web = new WebStandIn(makeCityZip());
        try {
            ExpandableListView list = downloadList(startNavit());
            rowButton(list, "Hong_Kong").performClick();
            layOut(list);
            assertEquals("[Hong_Kong]", children(list, 1).toString());
            File dir = new File(NavitDatabase.DB_PATH);
            assertUnzipped(dir);
            assertEquals("download complete", ShadowToast.getTextOfLatestToast());
            assertEquals("[]", children(list, 1).toString());
            assertEquals("[Hong_Kong]", children(list, 2).toString());
            assertTrue(NavitDatabase.GetDownloadingUrl().isEmpty());

            layOut(list);
            assertFalse(rowButton(list, "Hong_Kong").isEnabled());
            deleteButton(list, "Hong_Kong").performClick();
            assertFalse(new File(dir, "Hong_Kong.bin.aholic").exists() || new File(dir, "Hong_Kong.txt").exists()
                    || new File(dir, "Hong_Kong.odb").exists());
            assertEquals("[]", children(list, 2).toString());
        } finally {
            web.stop();
        }
    }

    // The first done bytes (all for -1) of the zip are in the local file, and the database holds
    // that progress.
    static byte[] recordDownload(File folder, int done) throws Exception {
        byte[] zip = Files.readAllBytes(new File(folder, "maps/Hong_Kong.zip").toPath());
        done = done < 0 ? zip.length : done;
        try (RandomAccessFile out = new RandomAccessFile(new File(NavitDatabase.DB_PATH, "Hong_Kong.zip"), "rw")) {
            out.setLength(zip.length);
            out.write(zip, 0, done);
        }
        ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
        infos.add(new DownloadInfo(0, 0, zip.length - 1, done, HONG_KONG_URL));
        NavitDatabase.InsertDownloadInfo(infos);
        return zip;
    }

    @Test
    public void halfDoneDownloadIsListedPausedAndResumedFromTheRecordedByte() throws Exception {
        File folder = makeCityZip();
        Navit navit = startNavit();
        recordDownload(folder, 1000);

        // No server yet: the resumed thread fails, and the row offers Pause.
        ExpandableListView list = downloadList(navit);
        assertEquals("[Hong_Kong]", children(list, 1).toString());
        Thread.sleep(300);
        Button button = downloadingButton(list);
        assertEquals("Pause", button.getText().toString());
        button.performClick();
        assertEquals("Start", button.getText().toString());

        WebStandIn web = new WebStandIn(folder);
        try {
            button.performClick();
            assertEquals("Pause", button.getText().toString());
            // Only the missing bytes are fetched: the progress then ends exactly at the file size.
            assertUnzipped(new File(NavitDatabase.DB_PATH));
        } finally {
            web.stop();
        }
    }

    @Test
    public void resumedDownloadIsUnzippedWithoutTheListShown() throws Exception {
        File folder = makeCityZip();
        WebStandIn web = new WebStandIn(folder);
        try {
            Navit navit = startNavit();
            recordDownload(folder, 1000);
            openMapData(navit);
            assertUnzipped(new File(NavitDatabase.DB_PATH));
            assertTrue(NavitDatabase.GetDownloadingUrl().isEmpty());
        } finally {
            web.stop();
        }
    }

    @Test
    public void finishedRangeIsNotFetchedAgainOnResume() throws Exception {
        File folder = makeCityZip();
        WebStandIn web = new WebStandIn(folder);
        try {
            Navit navit = startNavit();
            byte[] zip = recordDownload(folder, -1);
            openMapData(navit);
            Thread.sleep(300);
            assertArrayEquals(zip, Files.readAllBytes(new File(NavitDatabase.DB_PATH, "Hong_Kong.zip").toPath()));
        } finally {
            web.stop();
        }
    }

    @Test
    public void addWithTheServerDownRecordsNothingAndStartFetchesLater() throws Exception {
        File folder = makeCityZip();
        ExpandableListView list = downloadList(startNavit());
        rowButton(list, "Hong_Kong").performClick();
        layOut(list);
        assertEquals("[Hong_Kong]", children(list, 1).toString());
        assertTrue(NavitDatabase.IsFirstDownload(HONG_KONG_URL));
        assertEquals("Start", downloadingButton(list).getText().toString());
        WebStandIn web = new WebStandIn(folder);
        try {
            downloadingButton(list).performClick();
            assertUnzipped(new File(NavitDatabase.DB_PATH));
        } finally {
            web.stop();
        }
    }

    @Test
    public void unzipFailureKeepsTheZipAndTheCityOffTheDownloadedList() throws Exception {
        File folder = temp.newFolder("web");
        File zip = new File(folder, "maps/Hong_Kong.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Hong_Kong/Hong_Kong.txt"));
            out.write(SUBWAY.getBytes("UTF-8"));
        }
        WebStandIn web = new WebStandIn(folder);
        try {
            ExpandableListView list = downloadList(startNavit());
            rowButton(list, "Hong_Kong").performClick();
            layOut(list);
            waitFor(() -> children(list, 1).isEmpty());
            assertEquals("unzip failed", ShadowToast.getTextOfLatestToast());
            assertTrue(new File(NavitDatabase.DB_PATH, "Hong_Kong.zip").exists());
            assertEquals("[]", children(list, 2).toString());
        } finally {
            web.stop();
        }
    }

    @Test
    public void deleteRefusesTheCurrentSubway() throws Exception {
        Navit navit = startNavit();
        File txt = new File(NavitDatabase.DB_PATH, "Hong_Kong.txt");
        Files.write(txt.toPath(), SUBWAY.getBytes("UTF-8"));
        NavitDatabase.UpdataSubwayDataPath(navit, "Hong_Kong");
        ExpandableListView list = downloadList(navit);
        deleteButton(list, "Hong_Kong").performClick();
        assertEquals("map in use", ShadowToast.getTextOfLatestToast());
        assertTrue(txt.exists());
    }

    @Test
    public void fileTypesAndMapChangeRules() {
        assertTrue(MapDownloadLayout.CheckFileType("/x/a.BIN", 0));
        assertTrue(MapDownloadLayout.CheckFileType("/x/a.bin.aholic", 0));
        assertTrue(MapDownloadLayout.CheckFileType("/x/a.txt", 1));
        assertTrue(MapDownloadLayout.CheckFileType("/x/a.odb", 2));
        assertFalse(MapDownloadLayout.CheckFileType("/x/a.txt", 0));
        assertFalse(MapDownloadLayout.CheckFileType("/x/a.odb", 1));
        assertFalse(MapDownloadLayout.CheckFileType("/x/txt", 1));

        startNavit();
        NavitDatabase.NEXT_MAP = "Kyiv.bin.aholic";
        NavitDatabase.MapChanged();
        assertEquals("Kyiv", NavitDatabase.GetCurrentMap());
        assertEquals("", NavitDatabase.NEXT_MAP);
    }
}
