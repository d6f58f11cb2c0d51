/*
 * Carries what Downloader.GetDownloaderInfo reports: total size in bytes, bytes already done, and
 * the URL. A first download reports 0 done, and a resumed one reports the sum of its pieces'
 * completed sizes.
 */
package com.jalnedex.mobson.view;

public class LoadInfo {
    private int    m_complete;
    private String m_url;
    public int m_file_size;

    public LoadInfo (int file_size, int complete, String url) {
        m_file_size = file_size;
        m_complete = complete;
        m_url = url;
    }

    public LoadInfo() {
    }

    public int GetFileSize() {
        return m_file_size;
    }

    public void SetFileSize (int m_file_size) {
    	this.m_file_size = m_file_size;
    }

    public int GetComplete() {
        return m_complete;
    }

    public void SetComplete(int m_complete) {
    	this.m_complete = m_complete;
    }

    public String GetUrl() {
        return m_url;
    }

    public void SetUrl (String m_url) {
    	this.m_url = m_url;
    }
}
