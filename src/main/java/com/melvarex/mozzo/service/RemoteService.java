/*
 * Runs file downloads in the background and lets bound clients poll their progress through an AIDL
 * binder. Each download call creates an IssueDownload thread and registers it in the shared issues
 * list. The thread streams the HTTP body into a .tmp file, then renames it to .mz or deletes it on
 * cancel, and removes itself from the list. All access to the list and to the progress fields goes
 * through LOCK. The service stops itself once no client is marked connected and the list is empty,
 * and .tmp files with no active download are purged on start and on destroy.
 */
package com.melvarex.mozzo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteService extends Service {
	
	/**
	 * Holds active downloads only; a thread removes itself when it ends, whatever the outcome, so
	 * membership is exactly what isDownloading reports.
	 */
	private ArrayList<IssueDownload> issues=new ArrayList<IssueDownload>();
	private Object LOCK=new Object();
	

	/**
	 * Set through the binder; while it is false and no download is active, checkIfCanClose stops
	 * the service.
	 */
	private boolean clientConnected=false;


    private IRemoteService.Stub remoteServiceStub = new IRemoteService.Stub() {
		

		@Override
		public void download(String contentId, String domain) throws RemoteException {
			
			// There is no check for an existing entry: a second call with the same id starts a
			// parallel download, and get then returns the older one.
			IssueDownload issue=new IssueDownload(contentId, domain, getApplicationContext());

			synchronized (LOCK) {
				issues.add(issue);
			}
			
			// Added to the list before start; in the reverse order a fast-failing thread could
			// remove itself before being added and leave a stale entry.
			issue.start();
		}
		
		// Linear scan under LOCK; returns the first entry whose id matches, or null when none is
		// active.
		private IssueDownload get(String contentId) {

			synchronized (LOCK) {
				for (IssueDownload issue : issues) {
					if(issue.contentId.equals(contentId)) {
						return issue;
					}
				}
			}
			
			return null;
		}
		
		@Override
		public int getNbPages(String contentId) throws RemoteException {

			// -1 means no active download; 0 means the thread has not yet read the header.
			int nbPages=-1;
			IssueDownload issue=get(contentId);
			if (issue!=null) {
				synchronized (LOCK) {
					nbPages=issue.nbPages;
				}
			}
			
			return nbPages;
		}

		@Override
		public long getFileLength(String contentId) throws RemoteException {

			long length=-1;
			IssueDownload issue=get(contentId);
			if (issue!=null) {
				synchronized (LOCK) {
					length=issue.fileLength;
				}
			}
			
			return length;
		}

		@Override
		public long getCurrentLength(String contentId) throws RemoteException {
			long length=-1;
			IssueDownload issue=get(contentId);
			if (issue!=null) {
				synchronized (LOCK) {
					length=issue.currentLength;
				}
			}
			
			return length;
		}

		@Override
		public boolean isDownloading(String contentId) throws RemoteException {
			
			return get(contentId)!=null;
		}

		@Override
		public void cancel(String contentId) throws RemoteException {
			IssueDownload issue=get(contentId);
			if (issue!=null) {
				issue.cancel=true;
			}
			
		}

		@Override
		public void clientConnected(boolean connected) throws RemoteException {

			// Only a disconnect triggers the close check; connecting just prevents stopping.
			clientConnected=connected;
			if (!clientConnected) {
				checkIfCanClose();
			}
		}

		@Override
		public void setDir(String dir) throws RemoteException {

			MozzoConsts.MOZZO_DIR=dir;
		}

	};
	
	class IssueDownload extends Thread {
		
		public String contentId,domain;
		public Context context;
		public int nbPages=0;
		public long fileLength=0;
		public long currentLength=0;
		/**
		 * Volatile so a cancel set from a binder thread is seen by the download loop without
		 * taking LOCK.
		 */
		public volatile boolean cancel;
		
		IssueDownload(String content, String domain, Context context) {
			this.contentId=content;
			this.domain=domain;
			this.context=context;
			cancel=false;
		}

		@Override
		public void run() {

	        DefaultHttpClient client;
	        HttpResponse response;
			try {
				client = new DefaultHttpClient();
		        // The URL is plain concatenation, so domain must end with any separator it needs:
		        // domain "d/" and id "42" request "d/42.mz".
		        String filename=domain+contentId+".mz";
		        HttpGet get = new HttpGet(filename);
		        response = client.execute(get);

		        // Any status other than 200 drops the download without creating a file.
		        if( response.getStatusLine().getStatusCode()==200 ) {
		        	HttpEntity entity=response.getEntity();
		        	DataInputStream in=new DataInputStream(entity.getContent());
		        	File file=MozzoFileProxy.getFile(contentId+".tmp");
		        	FileOutputStream mzFile=new FileOutputStream(file);
		            DataOutputStream mzFileData=new DataOutputStream(mzFile);
		            
		            byte[] b=new byte[4096];
		            
		        	// The first four bytes of the body are a big-endian page count, copied
		        	// unchanged to the temp file. fileLength is the whole body length (-1 if
		        	// unknown), but currentLength counts only the bytes after the count, so it
		        	// ends 4 short: a 10004-byte body ends at 10000.
		        	synchronized (LOCK) {
		        		currentLength=0;
		        		fileLength=entity.getContentLength();
		        		nbPages=in.readInt();
		        		mzFileData.writeInt(nbPages);
		        	}
		            
		            while(true) {
		            	int amount=in.read(b, 0, 4096);
		            	if (amount<0) {
		            		break;
		            	}

		            	// Writes straight to the file stream; DataOutputStream adds no buffer of
		            	// its own, so the page count written earlier stays ahead of these bytes.
		            	mzFile.write(b, 0, amount);
		            	Thread.yield();
		            	synchronized (LOCK) {
		            		currentLength+=amount;
		            	}

		            	// Cancel is checked only after a chunk is written, so it takes effect once
		            	// the pending read returns.
		            	if (cancel)
		            		break;
		            }

	            	// Removed before the rename, so isDownloading can be false briefly before the
	            	// .mz file exists.
	            	synchronized (LOCK) {
	            		issues.remove(this);
	            	}

	            	mzFile.close();
	            	
	            	if (cancel) {
	            		// A cancelled download leaves no file; a completed one is renamed, so .mz
	            		// names appear only for finished downloads.
	            		MozzoFileProxy.getFile(contentId+".tmp").delete();
	            	}
	            	else {
		            	File forRenaming=MozzoFileProxy.getFile(contentId+".tmp");
		            	forRenaming.renameTo(MozzoFileProxy.getFile(contentId+".mz"));
	            	}
		            
	            	mzFileData.close();
	            	in.close();
		        }
		        else {
		        	Log.e("MOZZO", "In download service, server did not return code 200 on mz request");
	            	synchronized (LOCK) {
	            		issues.remove(this);
	            	}
		        }
			} catch (ClientProtocolException e) {
				Log.e("MOZZO", "Client protocol exception caught in download service", e);
				synchronized (LOCK) {
            		issues.remove(this);
            	}
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught in download service", e);
				synchronized (LOCK) {
            		issues.remove(this);
            	}
			}
	        finally {
				// Runs on every exit path, so the last download to finish stops a service with no
				// connected client.
				checkIfCanClose();
			}
		}
		
	}
	
	
	public RemoteService() {
		super.onCreate();
	}
	
	private void checkIfCanClose() {
		synchronized (LOCK) {
			// Both conditions are read under LOCK, the same lock the threads hold while removing
			// themselves.
			if (!clientConnected && issues.isEmpty()) {
				RemoteService.this.stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return remoteServiceStub;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int status=super.onStartCommand(intent, flags, startId);

		// Clears temp files whose download is no longer in the list.
		purgeTmp();

		return status;
	}

	private void purgeTmp() {
		synchronized (LOCK) {
			String[] fileList=MozzoFileProxy.getDir().list();
			for (int i = 0; i < fileList.length; i++) {
				if(fileList[i].endsWith(".tmp")) {
					// The id is the name up to the last dot: "42.tmp" gives "42", matching how run
					// names the file.
					String contentId=fileList[i].substring(0, fileList[i].lastIndexOf("."));

					// Temporary files of downloads still in progress are kept
					boolean foundAsDownloaded=false;
					for (IssueDownload issue : issues) {
						if(issue.contentId.equals(contentId)) {
							foundAsDownloaded=true;
							break;
						}
					}
					if (!foundAsDownloaded) {
						File tmp=MozzoFileProxy.getFile(fileList[i]);
						tmp.delete();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		purgeTmp();
	}

}
