package com.jalnedex.mobson.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Splits one file into threadcount byte ranges. Each range is fetched by its own thread into the
 * same local file at its own offset, and per-thread progress is kept in NavitDatabase by URL.
 */
public class Downloader {
    private static final int INIT = 1;
    private static final int DOWNLOADING = 2;
    private static final int PAUSE = 3;
    // Written on the UI thread and read by the download threads.
    private volatile int m_state = INIT;
    private String m_url;
    private int m_threadcount;
    private Handler m_handler;
    private ArrayList<DownloadInfo> m_infos;
    private int m_file_size;
    private String m_localfile;

    public Downloader (String url, String localfile, int threadcount, Context context, Handler handler) {
        m_url = url;
        m_localfile = localfile;
        m_threadcount = threadcount;
        m_handler = handler;
    }

    public void Reset() {
        m_state = INIT;
    }

    // stop the downloading thread here
    public void Pause() {
        // This only sets a flag. Each thread stops after writing its next chunk and updating the
        // database.
        m_state = PAUSE;
    }

    // delete the entry in database according to the url
    public void DeleteUrl (String url) {
        NavitDatabase.DeleteDownloadInfo(url);
    }

    // is it the first download, query the database to check this url
    private boolean IsFirstDownload (String url) {
        return NavitDatabase.IsFirstDownload(url);
    }

    // called by GetDownloaderInfo on the first download, init the downloader
    private void DownloaderInit() {
        // Exceptions are printed and swallowed, which leaves m_file_size at its previous value.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(m_url);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            m_file_size = connection.getContentLength();
            // the whole file size will be written into this file! so it includes all threads!
            File file = new File(m_localfile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The file is preallocated to the full size so every thread can seek to its own offset
            // and write there.
            RandomAccessFile access_file = new RandomAccessFile(file, "rwd");
            try {
                access_file.setLength(m_file_size);
            } finally {
                access_file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // return true if this downloader is downloading
    public boolean IsDownloading() {
        return m_state == DOWNLOADING;
    }

    // get the downloading information
    public LoadInfo GetDownloaderInfo() {
        if (IsFirstDownload(m_url)) // the first time to get this file
        {
            DownloaderInit();
            // No size (the probe failed or the length is unknown): nothing is recorded or started,
            // and the next start probes again.
            if (m_file_size <= 0)
                return new LoadInfo(0, 0, m_url);
            // record the downloading information for each thread
            int range = m_file_size / m_threadcount;
            m_infos = new ArrayList<DownloadInfo>();
            for (int i = 0; i < m_threadcount - 1; i++) {
                // the value of m_complete_size will increase when it downloads the file
                DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1,
                        0, m_url);
                m_infos.add(info);
            }
            // total threads size = m_threadcount
            // get the last piece of this file to download
            DownloadInfo info = new DownloadInfo(m_threadcount - 1, (m_threadcount - 1) * range, m_file_size - 1, 0, m_url);
            m_infos.add(info);
            // write this m_infos (all threads information) into database
            NavitDatabase.InsertDownloadInfo(m_infos);
            // return the total size
            return new LoadInfo(m_file_size, 0, m_url);
        } else {
            // query the database
            m_infos = NavitDatabase.GetDownloadInfo(m_url);
            int size = 0;
            int complete_size = 0;
            for (DownloadInfo info : m_infos) {
                complete_size += info.GetCompleteSize();
                // End positions are inclusive, hence the + 1.
                size += info.GetEndPosition() - info.GetStartPosition() + 1;
            }
            // size is the sum of all pieces, complete_size the bytes already downloaded
            return new LoadInfo(size, complete_size, m_url);
        }
    }

    // download it!
    public void Download() {
        // GetDownloaderInfo must run first; until then m_infos is null and nothing starts.
        if (m_infos != null) {
            // A repeated call while downloading does not start a second set of threads.
            if (m_state == DOWNLOADING) {
                return;
            }

            m_state = DOWNLOADING;
            for (DownloadInfo i : m_infos) {
                System.out.println(i.GetThreadId() + "," + i.GetStartPosition() + "," + i.GetEndPosition() +
                        "," + i.GetCompleteSize() + "," + i.GetUrl());
                new DownloadThread(i.GetThreadId(), i.GetStartPosition(), i.GetEndPosition(), i.GetCompleteSize(),
                        i.GetUrl()).start();
            }
        }
    }

    public class DownloadThread extends Thread {
        private int m_thread_id;
        private int m_start_pos;
        private int m_end_pos;
        private int m_complete_size;
        private String m_url;

        // called by Download to create threads
        public DownloadThread (int thread_id, int start_pos, int end_pos,
        		         int complete_size, String url) {
            m_thread_id = thread_id;
            m_start_pos = start_pos;
            m_end_pos = end_pos;
            m_complete_size = complete_size;
            m_url = url;
        }

        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile random_access_file = null;
            InputStream is = null;
            int update_length = 0; // calculate how many bytes have been downloaded
            try {
                // A finished range asks for nothing: "bytes=a-b" with b < a is no range at all.
                if (m_start_pos + m_complete_size > m_end_pos)
                    return;
                URL url = new URL(m_url);
                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(5 * 1000);
                // the range in url should be reflected in the file positions
                connection.setRequestProperty("Range", "bytes=" + (m_start_pos + m_complete_size) + "-" + m_end_pos);
                random_access_file = new RandomAccessFile(m_localfile, "rwd");
                // Seek to the same offset the range request starts at, so bytes land in their
                // place.
                random_access_file.seek(m_start_pos + m_complete_size); // position the file according to the thread input
                is = connection.getInputStream();
                // A server that ignores the range sends the whole file, which fits only a range
                // that starts at byte 0; no byte past the range is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && m_start_pos + m_complete_size != 0)
                    throw new IOException("range not served: " + connection.getResponseCode());
                byte[] bs = new byte[1024 * 8];
                int length = -1;
                while (m_start_pos + m_complete_size <= m_end_pos
                        && (length = is.read(bs, 0, Math.min(bs.length, m_end_pos + 1 - m_start_pos - m_complete_size))) != -1) {
                    random_access_file.write(bs, 0, length);
                    m_complete_size += length;
                    update_length += length;
                    // over 64KB to notify the UI
                    if (update_length >= 64 * 1024) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = m_url;
                        msg.arg1 = update_length;
                        m_handler.sendMessage(msg);
                        update_length = 0;
                    }
                    // update database for each new update, the complete_size will be updated for the thread id
                    // that can startup the download thread according to the database records
                    NavitDatabase.UpdateDownloadInfo(m_thread_id, m_complete_size, m_url);
                    if (m_state == PAUSE) // stop the thread
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Any remainder under 64KB is still reported on exit, including on pause or
                    // error.
                    if (update_length != 0) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = m_url;
                        msg.arg1 = update_length;
                        m_handler.sendMessage(msg);
                    }
                    if (is != null)
                        is.close();
                    if (random_access_file != null)
                        random_access_file.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
