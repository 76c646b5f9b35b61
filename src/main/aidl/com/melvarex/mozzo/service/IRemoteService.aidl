package com.melvarex.mozzo.service;

/**
 * Binder of RemoteService, the download service of the issues.
 */
interface IRemoteService {
	void download(String contentId, String domain);
	int getNbPages(String contentId);
	long getFileLength(String contentId);
	long getCurrentLength(String contentId);
	boolean isDownloading(String contentId);
	void cancel(String contentId);
	void clientConnected(boolean connected);
	void setDir(String dir);
}
