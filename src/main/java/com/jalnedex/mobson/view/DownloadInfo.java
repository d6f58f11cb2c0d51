/*
 * Holds one thread's share of a multi-thread download: its thread index, the inclusive byte range
 * it covers, how many of those bytes are done, and the URL. Downloader creates one per thread,
 * stores them in the database, and reads them back to resume.
 */
package com.jalnedex.mobson.view;

public class DownloadInfo {
    private int    m_thread_id;
    private int    m_start_position;
    private int    m_end_position;
    /**
     * Counted from the start position: start 100, end 199 and complete 40 resume at byte 140 with
     * 60 bytes left.
     */
    private int    m_complete_size;
    private String m_url;

    public DownloadInfo (int thread_id, int start_pos, int end_pos,
    		             int complete_size, String url) {
        m_thread_id = thread_id;
        m_start_position = start_pos;
        m_end_position = end_pos;
        m_complete_size = complete_size;
        m_url = url;
    }

    public int GetThreadId() {
        return m_thread_id;
    }

    public void SetThreadId (int m_thread_id) {
    	this.m_thread_id = m_thread_id;
    }

    public int GetStartPosition() {
        return m_start_position;
    }

    public void SetStartPosition (int m_start_position) {
    	this.m_start_position = m_start_position;
    }

    public int GetEndPosition() {
        return m_end_position;
    }

    public void SetEndPosition (int m_end_position) {
    	this.m_end_position = m_end_position;
    }

    public int GetCompleteSize() {
        return m_complete_size;
    }

    public void SetCompleteSize (int m_complete_size) {
    	this.m_complete_size = m_complete_size;
    }

    public String GetUrl() {
        return m_url;
    }

    public void SetUrl (String m_url) {
    	this.m_url = m_url;
    }
}
