package com.melvarex.mozzo.data;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class represents an issue of a Mozzo magazine.
 *
 */
public class MozzoIssue
{
	public String contentId;
	public String name;
	public String publicationDate;
	public String domain;
	public int nbPages;
	public String productId;
	public String periodicity;
    public float price;
    public String ccy;
    public int mediaBoxVer;
	
	/**
	 * If true, a worker thread is currently downloading the .mz corresponding to this issue.
	 */
	public volatile boolean downloading = false;
	/**
	 * The length of the .mz data file, in bytes.
	 */
	public long fileLength = -1;
	/**
	 * The current number of bytes of the .mz file already downloaded.
	 */
	public long currentLength = -1;
	
	/**
	 * Has the user bought and own this magazine so that its content can be accessed?
	 */
	public boolean owned = false;
	/**
	 * Is a payment in progress for this issue?
	 */
	public volatile boolean paymentInProgress = false;
	
	/**
	 * Empty constructor for when JSON data isn't available yet; fields start empty.
	 */
	public MozzoIssue()
	{
		contentId = "";
		name = "";
		publicationDate = "";
	}
	
	/**
     * 
     * @param jsonIssue The JSON data corresponding to this issue
     * @param domain The Mozzo server for this issue
     * @throws JSONException Thrown if not enough JSON data could be found.
     */
    public MozzoIssue(JSONArray jsonIssue, String domain) throws JSONException
    {
        try
        {
            this.contentId = jsonIssue.getString(0);
            this.name = jsonIssue.getString(1);
            this.publicationDate = jsonIssue.getString(2);
            this.domain = domain;
        }
        catch (JSONException e)
        {
            Log.e("MOZZO", "JSON Exception caught in constructor of MozzoIssue", e);
            throw e;
        }
    }
    
    /**
     * 
     * @param name Will be displayed as the name of the issue in the list of magazine issues.
     * @param publicationDate The date of publication, as a String.
     * @param contentId ID for the magazine issue. Used in HTTP requests to access data files on the server, and used as file
     * name in the local file system.
     * @param periodicity The common periodicity for this magazine. Free-form text.
     * @param owned Has the user already bought and own that issue? "1" means yes.
     * @param paymentInProgress Is a payment currently in progress for that issue?
     * @param price The price for the content of this issue
     * @param ccy The three-characters code of the currency for 'price'.
     * @param productId The product ID associated with that issue.
     * @param mediaBoxVer
     * @param domain The Mozzo server for this issue
     */
	public MozzoIssue(String name, String publicationDate, String contentId, String periodicity, String owned, boolean paymentInProgress, float price, String ccy, String productId, int mediaBoxVer, String domain)
	{
		this.contentId = contentId;
		this.name = name;
		this.publicationDate = publicationDate;
		this.periodicity = periodicity;
		this.domain = domain;
		this.owned = owned.equals("1");
		this.paymentInProgress = paymentInProgress;
        this.price = price;
        this.ccy = ccy;
        this.productId = productId;
        this.mediaBoxVer = mediaBoxVer;
	}
	
	/**
	 * This returns a formatted string containing name and publication date,
	 * or "No selection" when no publication date is set.
	 */
	@Override
	public String toString()
	{
		return publicationDate.equals("") ? "No selection" : name + " [" + publicationDate + "]";
	}
	
	/**
	 * Request the content server to get the cover associated with this issue. Should be done in a worker thread
	 * or in an asynchronous task.
	 * @param context Unused.
	 * @param listener Listener to call when cover has finished downloading.
	 * @throws MozzoNotEnoughSpaceException Thrown when no more space is available on the file system. Download will not occur.
	 * @throws IOException Thrown when an IO error has been caught during download.
	 * @throws ClientProtocolException Thrown when an request/response protocol error has been caught during download.
	 */
	public void downloadCover(Context context, MozzoCoverLoadedListener listener) throws MozzoNotEnoughSpaceException, IOException, ClientProtocolException
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(domain + contentId + ".png");
		
		HttpResponse resp;
		try
		{
			resp = client.execute(get);
			
			int respCode = resp.getStatusLine().getStatusCode();
			if (respCode == 200)
			{
		        InputStream is = resp.getEntity().getContent();
		        
				try
				{
                    File f = MozzoFileProxy.getFile(contentId + ".png", resp.getEntity().getContentLength());
					
                    FileOutputStream fos = new FileOutputStream(f);
					
					byte[] buffer = new byte[4096];
					
					int i;
					while ((i = is.read(buffer, 0, 4096)) > 0)
					{
						fos.write(buffer, 0, i);
						Thread.yield();
					}
					
					fos.close();
					
					listener.coverLoaded(this);
				}
				catch (MozzoNotEnoughSpaceException ex)
				{
					Log.e("MOZZO", "Not enough space to save cover.", ex);
					throw ex;
				}
				finally
				{
					is.close();
				}
			}
			else
			{
				throw new IOException("Error");
			}
			
		}
		catch (ClientProtocolException e) 
		{
			Log.e("MOZZO", "Client protocol exception caught while getting cover", e);
			throw e;
		} 
		catch (IOException e)
		{
			Log.e("MOZZO", "IOException caught while getting cover", e);
			throw e;
		}
	}
	
	/**
	 * Has this cover already been downloaded and is present on the file system?
	 * @param context Unused.
	 * @return True if the cover has already been downloaded, false otherwise.
	 */
	public boolean checkCoverPresent(Context context)
	{
        File f = MozzoFileProxy.getFile(contentId + ".png");
		
		return f.exists();
	}
	
	/**
	 * Is the .mz archive for the current issue present on the file system?
	 * @param context Unused.
	 * @return True if the archive file for this issue exists, false otherwise.
	 */
	public boolean isOnHD(Context context)
	{
        File f = MozzoFileProxy.getFile(contentId + ".mz");
        
        return f.exists();
	}
	
	/**
	 * Which part of the .mz file has already been downloaded?
	 * @return The ratio of the downloaded .mz bytes versus its total length.
	 */
	public float getDownloadedMZPercent()
	{
		return (fileLength > 0 && currentLength >= 0) ?
		    (float) currentLength / fileLength :
		    0;
	}
	
	/**
	 * Which part of the current downloaded page has been downloaded?
	 * @return The ratio of the current downloaded page (the last being downloaded) already downloaded.
	 */
	public float getDownloadedMZCurrentPagePercent()
	{
		if (fileLength > 0 && currentLength >= 0)
		{
			int pageSize = (int) (fileLength / nbPages);
			
			int currentPage = (int) (currentLength / pageSize);
			
			return (float) (currentLength - pageSize * currentPage) / pageSize;
		}
		return 0;
	}
	
	/**
	 * Which page is currently being downloaded?
	 * @return The current downloaded page (the last being downloaded), starting at 1.
	 */
	public int getDownloadedMZCurrentPage()
	{
		if (fileLength > 0 && currentLength >= 0)
		{
			int pageSize = (int) (fileLength / nbPages);
			
			int currentPage = (int) (currentLength / pageSize);

			return currentPage + 1;
		}
		
		return 0;
	}

    /**
     * Get current length of _1.zip file
     * @param context Unused
     * @return Length in bytes of published.json zip file containing interactive components.
     */
    public long getIAFileLength(Context context)
    {
        File f = MozzoFileProxy.getFile(contentId + "_1.zip");
        
        return f.length();
    }
}
