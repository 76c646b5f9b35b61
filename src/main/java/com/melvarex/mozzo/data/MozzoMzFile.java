package com.melvarex.mozzo.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.IAC.MozzoIAComponentFactory;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoMzFile
{
	public String contentId;
	
	public FileInputStream fileStream;
	public ZipFile iaZipFile;
	public final static Object lockMZFile = new Object();
	
	public String domain;
	public String name;
	public String date;
	
	/**
	 * Total number of pages in the .mz file
	 */
	public int nbPages;
	/**
	 * Width of the pages, in pixels
	 */
	public int width;
	/**
	 * Height of the pages, in pixels
	 */
	public int height;
	/**
	 * Number of vertical tiles in the HD version
	 */
	private int tilesPerColumn;
	/**
	 * Number of horizontal tiles in the HD version
	 */
	private int tilesPerRow;
	
	private ArrayList<MozzoPage> pages;
	private JSONObject jsonPages;

	/**
	 * Define a new Mz data structure that will be used to read the .mz file and the interactivities
	 * archive of a Mozzo magazine issue.
	 * @param contentId
	 * @param domain
	 * @param name Name of the magazine issue this archive is associated with. This is *not* the name
	 * of the magazine this issue belongs to.
	 * @param date Date of the magazine issue. This is the specific date of the issue, not the date
	 * of the associated magazine.
	 */
	public MozzoMzFile(String contentId, String domain, String name, String date)
	{
		this.contentId = contentId;
		fileStream = null;
		pages = new ArrayList<MozzoPage>();
		iaZipFile = null;
		
		this.domain = domain;
		this.name = name;
		this.date = date;
	}
	
	/**
	 * Download the .mz archive associated with this issue.
	 * If the archive is already present, only the "interactivities" archive containing Json content
	 * is downloaded; otherwise the .mz archive is downloaded first, then the interactivities.
	 * After this, will use the listener to inform that the download has completed.
	 * @param prog ProgressDialog to show progression.
	 * @param context Context component. Used in particular for internal actions when a downloading error must occur.
	 * @param loadListener Listener to call when the archive has been completely downloaded.
	 */
	public void download(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener)
	{
        File f = MozzoFileProxy.getFile(contentId + ".mz");
        
        if (f != null && f.exists())
		{
			//Has already been downloaded; can proceed with interactivities
			downloadInteractivities(prog, context, loadListener);
		}
		else
		{
			//Setup worker thread to download file
			Thread th = new Thread()
			{
				@Override
				public void run()
				{
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet("http://" + domain + "/MozzoMagV2/Contents/" + contentId + ".mz");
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
	                            // Written under .tmp until complete, so an interrupted download is not
	                            // taken for the archive.
	                            File f = MozzoFileProxy.getFile(contentId + ".tmp", resp.getEntity().getContentLength());
								
	                            FileOutputStream mzFile = new FileOutputStream(f);
								
								byte[] buffer = new byte[4096];
								
								int i;
								long total = resp.getEntity().getContentLength();
								long currentTotal = 0;
								
								if (total > 0)
									prog.setIndeterminate(false);
								else
									prog.setIndeterminate(true);
								
								while ((i = is.read(buffer, 0, 4096)) > 0)
								{
									mzFile.write(buffer, 0, i);
									currentTotal += i;
									if (total > 0)
										prog.setProgress((int) (100 * currentTotal / total));
								}
								
								mzFile.close();
								f.renameTo(MozzoFileProxy.getFile(contentId + ".mz"));
							}
							catch (MozzoNotEnoughSpaceException ex)
							{
								Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading mz file", ex);
								showDialog(context, MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ);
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
						Log.e("MOZZO", "ClientProtocolException caught while downloading mz file", e);
						showDialog(context, MozzoConsts.DIAG_ERROR_DL_MZ);
					} 
					catch (IOException e)
					{
						Log.e("MOZZO", "IOException caught while downloading mz file", e);
						showDialog(context, MozzoConsts.DIAG_ERROR_DL_MZ);
					}

					// Without the archive, the issue has not loaded: only the progress closes.
					if (MozzoFileProxy.getFile(contentId + ".mz").exists())
						downloadInteractivities(prog, context, loadListener);
					else
						prog.cancel();
				}
			};
			th.setPriority(Thread.MIN_PRIORITY);
			th.start();
		}
	}
	
	/**
	 * Download the Json interactivities archive associated with the issue represented by this class.
	 * After having downloaded the file, will call loadListener.onMzLoaded to inform that the download
	 * has completed 
	 * @param prog ProgressDialog to show downloading progress.
	 * @param context Context component. Used in particular for internal actions when a downloading error must occur.
	 * @param loadListener Listener to call when download has completed.
	 */
	public void downloadInteractivities(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener)
	{
		//Setup worker thread to download file
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet("http://" + domain + "/MozzoMagV2/Contents/Publics/" + contentId + "_1.zip");
				HttpResponse resp;
				
				try
				{
					resp = client.execute(get);
					if (resp.getStatusLine().getStatusCode() != 200)
						throw new IOException("Error");
					
			        InputStream is = resp.getEntity().getContent();
			        
					try
					{
                        File f = MozzoFileProxy.getFile(contentId + "_1.zip", resp.getEntity().getContentLength());
						
                        FileOutputStream iasFile = new FileOutputStream(f);
						
						byte[] buffer = new byte[4096];
						
						int i;
						long total = resp.getEntity().getContentLength();
						long currentTotal = 0;
						
						if (total > 0)
							prog.setIndeterminate(false);
						else
							prog.setIndeterminate(true);
						
						while ((i = is.read(buffer, 0, 4096)) > 0)
						{
							iasFile.write(buffer, 0, i);
							currentTotal += i;
							if (total > 0)
								prog.setProgress((int) (100 * currentTotal / total));
						}
						
						iasFile.close();
					}
					catch (MozzoNotEnoughSpaceException e)
					{
						Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading interactivities", e);
						showDialog(context, MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ);
					}
					finally
					{
						is.close();
					}
				}
				catch (ClientProtocolException e)
				{
					Log.e("MOZZO", "ClientProtocolException caught while downloading interactivities", e);
					showDialog(context, MozzoConsts.DIAG_ERROR_DL_MZ);
				} 
				catch (IOException e)
				{
					Log.e("MOZZO", "IOException caught while downloading interactivities", e);
					showDialog(context, MozzoConsts.DIAG_ERROR_DL_MZ);
				}

				prog.cancel();
				loadListener.onMzLoaded(MozzoMzFile.this);
			}
		};
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * Shows the reader's dialog from a worker thread: dialogs are made on the UI thread.
	 */
	private static void showDialog(final Context context, final int id)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			public void run()
			{
				((Activity) context).showDialog(id);
			}
		});
	}

	/**
	 * Load the page structure of the .mz file into memory, then load the interactivities.
	 * @param context Context object passed to loadInteractivities
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws JSONException
	 * @see loadInteractivities
	 */
	public void load(Context context) throws IOException, FileNotFoundException, JSONException
	{
		File f;
		
		try 
		{
            f = MozzoFileProxy.getFile(contentId + ".mz");
		    
			fileStream = new FileInputStream(f);
			
			DataInputStream dataFileStream = new DataInputStream(fileStream);
			nbPages = dataFileStream.readInt();
			width = dataFileStream.readInt();
			height = dataFileStream.readInt();
			tilesPerColumn = dataFileStream.readInt();
			tilesPerRow = dataFileStream.readInt();
			
			long tilesPerPageLong = (long) tilesPerRow * (long) tilesPerColumn;
			if (nbPages < 0 || tilesPerRow < 0 || tilesPerColumn < 0
				|| tilesPerPageLong > Integer.MAX_VALUE
				|| 5L + (long) nbPages * (tilesPerPageLong + 2L) > f.length() / 4L)
			{
				throw new IOException("Invalid header in mz file");
			}
			
			int tilesPerPage = tilesPerRow * tilesPerColumn;
			
			//Data starts after the header: 5 ints, then per page one int per tile and two page sizes
			int pageOffset = 5 + nbPages * tilesPerPage + (nbPages << 1),
				currentHDOffset = pageOffset << 2;
			
			MozzoPage currentPage;
			MozzoTile currentTile;
			
			pages = new ArrayList<MozzoPage>();
			
			for (int i = 0; i < nbPages; i++)
			{
				currentPage = new MozzoPage(currentHDOffset, width, height, tilesPerRow, tilesPerColumn);
				
				for (int j = 0; j < tilesPerPage; j++)
				{
					currentTile = new MozzoTile(currentHDOffset - currentPage.hd_offset, dataFileStream.readInt());
					currentHDOffset += currentTile.size;
					currentPage.addTile(currentTile);
				}
				
				currentPage.tb_offset = currentHDOffset;
				currentPage.tb_size = dataFileStream.readInt();
				currentHDOffset += currentPage.tb_size;
				currentPage.mtb_size = dataFileStream.readInt();
								
			    pages.add(currentPage);
			}
			int i = 0, pagesSize = pages.size();
			for (; i < pagesSize; i++)
			{
				currentPage = pages.get(i);
				currentPage.mtb_offset = currentHDOffset;
				currentHDOffset += currentPage.mtb_size;
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("MOZZO", "FileNotFoundException caught while loading mz file", e);
			throw e;
		}
		catch (IOException e)
		{
			Log.e("MOZZO", "IOException caught while loading mz file", e);
			throw e;
		}
		
		loadInteractivities(context);
	}
	
	/**
	 * Load interactivities from zip file. Interactivities archive is kept open and
	 * its 'published.json' file is read to get the "Pages" data.
	 * @throws JSONException
	 * @throws ZipException
	 * @throws IOException
	 */
	private void loadInteractivities(Context context) throws JSONException, ZipException, IOException
	{
	    File f = MozzoFileProxy.getFile(contentId + "_1.zip");
        
        if (f.exists())
        {
            try
            {
                iaZipFile = new ZipFile(f);
                
                ZipEntry entry = iaZipFile.getEntry("published.json");
                
                BufferedReader br = new BufferedReader(new InputStreamReader(iaZipFile.getInputStream(entry)));
                String tempStr;

                StringBuilder sbuilder = new StringBuilder();
                
                while ((tempStr = br.readLine()) != null)
                {
                	sbuilder.append(tempStr);
                }
                
                br.close();
                
                try
                {
                    jsonPages = new JSONObject(sbuilder.toString()).getJSONObject("Pages");
                }
                catch (JSONException e)
                {
                    Log.e("MOZZO", "JSON Exception caught while loading interactivities", e);
                    throw e;
                }
            }
            catch (ZipException e)
            {
                Log.e("MOZZO", "Zip exception caught while loading interactivities", e);
                throw e;
            }
            catch (IOException e)
            {
                Log.e("MOZZO", "IOException caught while loading interactivities", e);
                throw e;
            }
        }
	}
	
	/**
	 * Instanciate all interactive components for each page building vectors from JSON data.
	 * @param context Context object to pass to each page when initializing them.
	 * @param magView MozzoMagView instance that will display these components.
	 * @throws JSONException
	 */
	public void loadAllComponents(Context context, MozzoMagView magView) throws JSONException
	{
	    MozzoPage currentPage;
	    
		for (int i = 0, pagesSize = pages.size(); i < pagesSize; i++)
		{
			ArrayList<MozzoIAComponent> pageComponents = null;
			
			if (jsonPages != null)
			{
			    pageComponents = new ArrayList<MozzoIAComponent>();
				
				String pageNumber = "";
				
				if (i < 10)
					pageNumber += "00";
				else if (i < 100)
					pageNumber += "0";
				
				pageNumber += Integer.toString(i);
				
				try
                {
				    JSONObject pageJSONObj = jsonPages.getJSONObject(pageNumber);
					
					JSONArray pageComponentsJsonArray = pageJSONObj.getJSONArray("Components");
					
					for (int j = 0, componentCount = pageComponentsJsonArray.length(); j < componentCount; j++)
					{
						MozzoIAComponent newComp = MozzoIAComponentFactory.instanciate(context, pageComponentsJsonArray.getJSONObject(j), this, pages.get(i), magView);
						
						if (newComp != null)
							pageComponents.add(newComp);
					}
                }
                catch (JSONException e)
                {
                    //No component on this page
                }
			}

			pages.get(i).components = pageComponents;
			
			//Link buttons to their associated component. If something is attached to a button, it gets a chance to have its picture displayed.
			if (pageComponents != null)
			{
				for (Iterator<MozzoIAComponent> mIAIter = pageComponents.iterator(); mIAIter.hasNext();)
				{
					MozzoIAComponent currentComponent = mIAIter.next();
					if (currentComponent.getClass() == MozzoIAC_Button.class)
					{
						MozzoIAC_Button btn = (MozzoIAC_Button) currentComponent;
						
						if (btn.linkedComponent != null)
						{
							for (Iterator<MozzoIAComponent> mIAIter2 = pageComponents.iterator(); mIAIter2.hasNext();)
							{
								currentComponent = mIAIter2.next();
								
								if (currentComponent.name.equals(btn.linkedComponent))
								{
									currentComponent.activateWithPicto = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		jsonPages = null;
	}

	/**
	 * Load vector of interactive components for a given page. Interactive components have to
	 * be already instanciated through loadAllComponents. Thus, the vector won't be a copy, but
	 * a reference to line up the interactive component with other graphical items.
	 * @param pageIndex Index in the current archive of the page we want the components of.
	 * @param context Context object, unused.
	 * @param magView MozzoMagView instance that will display these components.
	 * @return A reference to the vector holding all interactive components for the given page, or null
	 * if nothing could be found for the given page, or no components are present on the page.
	 */
	public ArrayList<MozzoIAComponent> loadComponents(int pageIndex, Context context, MozzoMagView magView)
	{
		ArrayList<MozzoIAComponent> pageComponents = null;
		if (pageIndex >= 0 && pageIndex < pages.size())
		{
			pageComponents = pages.get(pageIndex).components; //Components created at instanciation time
			
			if (pageComponents != null)
			{
				int i = 0;
				for (Iterator<MozzoIAComponent> it = pageComponents.iterator(); it.hasNext(); i++)
				{
					MozzoIAComponent iac = it.next();
					iac.initializeForView(pages.get(pageIndex), magView, i);
				}
			}
		}
		
		return pageComponents;
	}
	
	/**
	 * Ask a page to load the HD stream for a given page.
	 * @param pageIndex Index of the page to load.
	 * @param loadListener Listener associated with this process.
	 */
	public void loadHD(int pageIndex, MozzoHDLoadedListener loadListener)
	{
		if (pageIndex >= 0 && pageIndex < pages.size())
		    pages.get(pageIndex).loadHD(loadListener);
	}
	
	/**
	 * Ask a page to load the stream for its thumbnail.
	 * @param pageIndex Index of the page to load.
	 */
	public void load(int pageIndex) throws IOException
	{
		if (pageIndex >= 0 && pageIndex < pages.size())
		    pages.get(pageIndex).load();
	}
	
	/**
	 * Ask a page to unload its thumbnail.
	 * @param pageIndex Index of the page to unload.
	 */
	public void unload(int pageIndex)
	{
		if (pageIndex >= 0 && pageIndex < pages.size())
	        pages.get(pageIndex).unload();
	}
	
	/**
	 * Ask a page to unload its HD data.
	 * @param pageIndex Index of the page to unload.
	 */
	public void unloadHD(int pageIndex)
	{
		if (pageIndex >= 0 && pageIndex < pages.size())
	        pages.get(pageIndex).unloadHD();
	}
	
	/**
	 * Get the page at the given index.
	 * @param pageIndex Index of the page to get.
	 * @return A reference to the {@link MozzoPage} represented by the given index; or null if
	 * pageIndex is invalid.
	 */
	public MozzoPage getPage(int pageIndex)
	{
		MozzoPage ret = null;
		if (pageIndex >= 0 && pageIndex < pages.size())
		    ret = pages.get(pageIndex);
		
		return ret;
	}
	
	/**
	 * Unload all pages, close the interactivities archive and the .mz stream, and purge the bitmap manager.
	 */
	public void destroy()
	{
	    MozzoPage page;
        for (Iterator<MozzoPage> pagesIter = pages.iterator(); pagesIter.hasNext();)
        {
            page = pagesIter.next();
            page.unload();
        }

        if (iaZipFile != null)
        {
            try
            {
                iaZipFile.close();
            }
            catch (IOException e)
            {
                Log.e("MOZZO", "IOException caught while closing zip file of interactivities", e);
            }
        }
        if (fileStream != null)
        try
        {
            fileStream.close();
        }
        catch (IOException e)
        {
            Log.e("MOZZO", "IOException caught while closing mz file stream", e);
        }
        MozzoBitmapManager.instance.purgeMZ_Zip();
	}
	
	/**
	 * Re-open the zip file containing interactive components.
	 */
	public void reopenZip()
	{
        File f = MozzoFileProxy.getFile(contentId + "_1.zip");
		
		if (f.exists())
        {
            try
            {
                iaZipFile = new ZipFile(f);
                
            }
            catch (ZipException e)
            {
                Log.e("MOZZO", "ZipException caught while re-opening zip file");
            }
            catch (IOException e)
            {
                Log.e("MOZZO", "IOException caught while re-opening zip file");
            }
        }		
	}
}
