/*
 * Keeps the app's catalogue of issues: a library of downloaded issues rebuilt from local .mz files
 * plus SharedPreferences metadata, and store lists fetched from a server as JSON. initialize scans
 * the library, then posts device identifiers to the server; a 200 response passes the body to
 * initFromHttpResponse, which parses it on a background thread and splits issues into regular,
 * special and supplement lists. That method also saves per-issue metadata for the next library
 * scan, sorts the lists, sets ready and calls controller.store.initialize(). The purchase methods
 * report payments to the server and update paymentInProgress, and validatePurchase blocks its
 * caller until the server answers. Every change this class makes to libraryIssues happens under
 * LOCK_LIBRARY, and the shared comparator's direction is set by a flag just before each sort.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentStore
{
	/**
	 * Regular store issues, whose periodicity is neither "HS" nor "SUP"; filled by
	 * initFromHttpResponse and sorted oldest first.
	 */
	public ArrayList<MozzoIssue>		storeIssues			= new ArrayList<MozzoIssue>();

	/**
	 * Store issues with periodicity "HS", kept apart from the regular list and also sorted oldest
	 * first.
	 */
	public ArrayList<MozzoIssue>		storeIssuesSpecial	= new ArrayList<MozzoIssue>();

	/**
	 * Downloaded issues, unique by contentId and kept sorted newest first; access it while holding
	 * LOCK_LIBRARY.
	 */
	public ArrayList<MozzoIssue>		libraryIssues		= new ArrayList<MozzoIssue>();

	/**
	 * Supplement issues, keyed by the contentId of the regular store issue they were matched to.
	 */
	public HashMap<String, ArrayList<MozzoIssue>>	supplements			= new HashMap<String, ArrayList<MozzoIssue>>();

	/**
	 * Monitor guarding libraryIssues; it is public so outside code iterating the list can hold it
	 * too.
	 */
	public final Object					LOCK_LIBRARY		= new Object();

	/**
	 * Set true only after the store lists are built and sorted, just before
	 * controller.store.initialize() runs.
	 */
	public volatile boolean						ready				= false;

	/**
	 * Sort direction read by comparator; each sort sets it right before Collections.sort, because
	 * one comparator serves both orders.
	 */
	private volatile boolean comparatorDesc = true;

	/**
	 * Lets the retry loop in initialize show its failure dialog once per ContentStore instead of
	 * on every retry.
	 */
	private boolean						showError			= true;

	private LibraryController			controller;

	/**
	 * Set by initialize; the request methods read it for device identifiers and dialogs, so
	 * initialize must run first.
	 */
	private Context						context;

	/**
	 * Result returned by validatePurchase; becomes true only in the 200 branch of its response.
	 */
	private volatile boolean					validation;

	/**
	 * Spin-wait flag for validatePurchase, cleared by the response listener on every outcome.
	 */
	private volatile boolean waitValidation;

	/**
	 * Becomes true once any fetched issue has a price of zero.
	 */
	public boolean						hasFree				= false;

	/**
	 * Becomes true once any fetched issue has a non-zero price.
	 */
	public boolean						notFree				= false;

	/**
	 * Earliest-dated free regular issue, found after storeIssues is sorted oldest first; stays
	 * null unless hasFree is set.
	 */
	public MozzoIssue					firstFree			= null;

	//////////////////////////////////////////////

	public ContentStore(LibraryController controller)
	{
		this.controller = controller;
	}

	//////////////////////////////////////////////

	public void initialize(final ContentStoreListener listener, final Context finalContext)
	{				
		// These preferences hold each issue's publication date, periodicity and media box version,
		// written by initFromHttpResponse.
		final SharedPreferences pref = finalContext.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		
		final File[] files = MozzoFileProxy.getDir().listFiles(
				new FilenameFilter()
				{
					
					public boolean accept(File dir, String filename)
					{
						return filename.endsWith(".mz");
					}
				});

		synchronized (LOCK_LIBRARY)
		{
			for (int i = 0; i < files.length; i++)
			{
				// contentId is the file name without its extension, e.g. "abc.mz" gives "abc".
				String contentId = files[i].getName().substring(0, files[i].getName().lastIndexOf("."));
				String publicationDate = pref.getString(contentId, "");
				String periodicity = pref.getString(contentId + "_periodicity", "");
				int mediaBoxVer = pref.getInt(contentId + "_mediaBoxVer", 0);
	
				MozzoIssue issue = new MozzoIssue("", publicationDate, contentId, periodicity, "1", false, 0, "", "", mediaBoxVer, GenericConsts.DOMAIN);
	
				// Without a saved date or periodicity the issue could not be dated or sorted, so
				// its .mz file and matching "_1.zip" are deleted instead of listed.
				if ((publicationDate.equals("")) || (periodicity.equals("")))
				{
					File tmp = MozzoFileProxy.getFile(issue.contentId + ".mz");
					File tmp2 = MozzoFileProxy.getFile(issue.contentId + "_1" + ".zip");
					tmp.delete();
					tmp2.delete();
				}
				else
					addToLibrary(issue);
			}
	
			// The library is ordered newest first.
			comparatorDesc = true;
			Collections.sort(libraryIssues, comparator);
		}

		context = finalContext;

		// The form body carries the app id and five device identifiers read from MozzoUID indices
		// 0 to 4.
		HttpPost httpPost = new HttpPost(GenericConsts.FCCONTENTSTORE + "fetchAppContents.php");

		List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("AppID", GenericConsts.APP_ID));
		nameValuePairs.add(new BasicNameValuePair("AndroidID", MozzoUID.get(context, 0)));
		nameValuePairs.add(new BasicNameValuePair("TelephonyID", MozzoUID.get(context, 1)));
		nameValuePairs.add(new BasicNameValuePair("WifiMAC", MozzoUID.get(context, 2)));
		nameValuePairs.add(new BasicNameValuePair("HiddenSerialNo", MozzoUID.get(context, 3)));
		nameValuePairs.add(new BasicNameValuePair("SerialNo", MozzoUID.get(context, 4)));

		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
			return;
		}

		MozzoHttpClient.sendRequest(httpPost,new MozzoResponseListener(){

		
			@Override
			public void onResponseReceived(HttpResponse httpResponse, boolean exception)
			{
				// initFromHttpResponse only starts a thread, so the listener may be told before
				// the store lists are filled; ready shows when they are.
				if ((exception == false) && (httpResponse.getStatusLine().getStatusCode() == 200))
				{
					initFromHttpResponse(httpResponse.getEntity());

					listener.contentStoreInitialized();
				}
				else if (exception)
				{
					// Each failure posts a runnable through controller that shows dialog 14, 15 or
					// 16 at most once and then calls initialize again, so requests repeat until a
					// 200 arrives, rescanning the library each time.
					controller.post(new Runnable()
					{
						public void run()
						{
							if (showError == true)
							{
								showError = false;
								((Activity) finalContext).showDialog(14);
							}

							initialize(listener, finalContext);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 403)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							if (showError == true)
							{
								showError = false;
								((Activity) finalContext).showDialog(15);
							}

							initialize(listener, finalContext);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 404)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							if (showError == true)
							{
								showError = false;
								((Activity) finalContext).showDialog(16);
							}

							initialize(listener, finalContext);
						}
					});
				}
				else
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							if (showError == true)
							{
								showError = false;
								((Activity) finalContext).showDialog(14);
							}

							initialize(listener, finalContext);
						}
					});
				}
			}
		
		}, true);
	
	}

	//////////////////////////////////////////////

	public void addToLibrary(MozzoIssue issue)
	{
		synchronized (LOCK_LIBRARY)
		{
			// A contentId already present makes the method return before adding, so the list holds
			// at most one entry per id.
			Iterator<MozzoIssue> i = libraryIssues.iterator();
	
			while (i.hasNext())
			{
				MozzoIssue current = i.next();
				if (current.contentId.equals(issue.contentId))
					return;
			}
	
			libraryIssues.add(issue);
			
			comparatorDesc = true;
			Collections.sort(libraryIssues, comparator);
		}
	}

	//////////////////////////////////////////////

	public void removeFromLibrary(MozzoIssue issue)
	{
		synchronized (LOCK_LIBRARY)
		{
			// Matching is by contentId, not identity, so a different MozzoIssue object with the
			// same id removes the stored one.
			Iterator<MozzoIssue> i = libraryIssues.iterator();
			while (i.hasNext())
			{
				MozzoIssue current = i.next();
				if (current.contentId.equals(issue.contentId))
				{
					libraryIssues.remove(current);
					// Stopping right after remove keeps the iterator from advancing over a list
					// that was just changed.
					break;
				}
			}
			
			comparatorDesc = true;
			Collections.sort(libraryIssues, comparator);
		}
	}

	//////////////////////////////////////////////

	public void purchasedIssue(final MozzoIssue issue, final String paymentId, final int platform, final LibraryController controller)
	{
		final Context finalContext = context;
		// The GET query reports the payment; platform 0 is sent as "PPL" and any other value as
		// "GGL".
		MozzoHttpClient.sendRequest(new HttpGet(GenericConsts.FCCONTENTSTORE + "purchased.php?" + "androidid=" + MozzoUID.get(context, 0) + "&telephonyid=" + MozzoUID.get(context, 1) + "&wifimac=" + MozzoUID.get(context, 2) + "&hiddenserial=" + MozzoUID.get(context, 3) + "&serial=" + MozzoUID.get(context, 4) + "&platform=" + (platform == 0 ? "PPL" : "GGL") + "&paymentid=" + paymentId + "&contentid=" + issue.contentId + "&appid=" + GenericConsts.APP_ID), new MozzoResponseListener(){

		
			public void onResponseReceived(HttpResponse httpResponse, boolean exception)
			{
				// These flags are set on every outcome, including exceptions and error codes.
				issue.owned = true;
				issue.paymentInProgress = true;

				if ((exception == false) && (httpResponse.getStatusLine().getStatusCode() == 200))
				{
					
					if (controller.waitDialog != null)
						controller.waitDialog.dismiss();
	
					// Any earlier wait dialog is dismissed first so only one stays on screen.
					controller.waitDialog = ProgressDialog.show(controller.getContext(), "", "Waiting for payment confirmation ...", true);
	
					Thread oDownloadIssueThread = new Thread()
					{
						public void run()
						{
							// The thread downloads whatever controller.purchasedIssue holds, then
							// clears that field.
							controller.downloadIssue(controller.purchasedIssue);
							controller.purchasedIssue = null;
						}
					};
					oDownloadIssueThread.start();
				}
				else if (exception)
				{
					// Failures map to the same dialogs as in initialize but are shown every time
					// and nothing is retried.
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(14);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 403)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(15);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 404)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(16);
						}
					});
				}
				else
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(14);
						}
					});
				}
			}
		
		}, true);
	}

	//////////////////////////////////////////////

	public void purchasedIssueGGL(final MozzoIssue issue, final String paymentId, final int platform, final LibraryController controller)
	{
		final Context finalContext = context;
		// Sends the same request as purchasedIssue, but the response changes no issue state; only
		// an exception or a non-200 code has an effect, a dialog.
		MozzoHttpClient.sendRequest( new HttpGet(GenericConsts.FCCONTENTSTORE + "purchased.php?" + "androidid=" + MozzoUID.get(context, 0) + "&telephonyid=" + MozzoUID.get(context, 1) + "&wifimac=" + MozzoUID.get(context, 2) + "&hiddenserial=" + MozzoUID.get(context, 3) + "&serial=" + MozzoUID.get(context, 4) + "&platform=" + (platform == 0 ? "PPL" : "GGL") + "&paymentid=" + paymentId + "&contentid=" + issue.contentId + "&appid=" + GenericConsts.APP_ID), new MozzoResponseListener(){

		
			public void onResponseReceived(HttpResponse httpResponse, boolean exception)
			{
				if ((exception == true) || (httpResponse.getStatusLine().getStatusCode() != 200))
				{
					if (exception)
					{
						controller.post(new Runnable()
						{
							public void run()
							{
								((Activity) finalContext).showDialog(14);
							}
						});
					}
					else if (httpResponse.getStatusLine().getStatusCode() == 403)
					{
						controller.post(new Runnable()
						{
							public void run()
							{
								((Activity) finalContext).showDialog(15);
							}
						});
					}
					else if (httpResponse.getStatusLine().getStatusCode() == 404)
					{
						controller.post(new Runnable()
						{
							public void run()
							{
								((Activity) finalContext).showDialog(16);
							}
						});
					}
					else
					{
						controller.post(new Runnable()
						{
							public void run()
							{
								((Activity) finalContext).showDialog(14);
							}
						});
					}

				}
			}
		
		} ,false);
	}

	//////////////////////////////////////////////

	public synchronized void checkPayment(final MozzoIssue issue)
	{
		final Context finalContext = context;
		MozzoHttpClient.sendRequest(new HttpGet(GenericConsts.FCCONTENTSTORE + "paymentValid.php?" + "androidid=" + MozzoUID.get(context, 0) + "&telephonyid=" + MozzoUID.get(context, 1) + "&wifimac=" + MozzoUID.get(context, 2) + "&hiddenserial=" + MozzoUID.get(context, 3) + "&serial=" + MozzoUID.get(context, 4) + "&contentid=" + issue.contentId + "&appid=" + GenericConsts.APP_ID), new MozzoResponseListener(){

		
			public void onResponseReceived(HttpResponse httpResponse, boolean exception)
			{
				if ((exception == false) && (httpResponse.getStatusLine().getStatusCode() == 200))
				{
					try
					{
						InputStream s = httpResponse.getEntity().getContent();

						// Only the first byte of the body is read; any other value leaves
						// paymentInProgress as it was.
						int i = s.read();

						// '1' means the payment has been confirmed
						if (i == 49)
						{
							issue.paymentInProgress = false;
						}
					}
					catch (IllegalStateException e)
					{
						Log.e("MOZZO", "IllegalStateException caught while getting 'checkPayment' response from server", e);
						// A failed read of the body shows dialog 1019 instead of the network error
						// dialogs.
						controller.post(new Runnable()
						{
							public void run()
							{
								((Activity) finalContext).showDialog(1019);
							}
						});
					}
					catch (IOException e)
					{
						Log.e("MOZZO", "IOException caught while getting 'checkPayment' response from server", e);
						controller.post(new Runnable()
						{
							public void run()
							{
								((Activity) finalContext).showDialog(1019);
							}
						});
					}

				}
				else if (exception)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(14);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 403)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(15);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 404)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(16);
						}
					});
				}
				else
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(14);
						}
					});
				}
			}
		
		} ,false);
	}

	//////////////////////////////////////////////

	public void initFromHttpResponse(final HttpEntity entity)
	{
		// Reading the body, database queries and preference writes run on this new thread, not on
		// the caller's.
		Thread oThread = new Thread()
		{
			public void run()
			{
				// The database is opened before the loop, which queries MozzoGGLContent for each
				// issue not owned.
				MozzoDatabase.init(context);

				// Supplements are gathered first and matched only after every regular issue is
				// known.
				ArrayList<MozzoIssue> localSupplements = new ArrayList<MozzoIssue>();
				
				// With a null entity nothing is parsed, but sorting, ready and
				// controller.store.initialize() still run.
				if (null != entity)
				{
					try
					{
						InputStream stream = entity.getContent();
						BufferedReader oReader = new BufferedReader(new InputStreamReader(stream));

						StringBuilder oBuilder = new StringBuilder();

						String line = null;

						SharedPreferences pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);

						SharedPreferences.Editor edit = pref.edit();

						// readLine drops line breaks, so the body is joined into one string before
						// JSON parsing.
						while ((line = oReader.readLine()) != null)
							oBuilder.append(line);

						stream.close();

						try
						{
							// The root must be an array of objects with all ten keys; a missing
							// key throws JSONException and ends the loop, keeping issues already
							// added.
							JSONArray oRoot = new JSONArray(oBuilder.toString());
	
							for (int i = 0; i < oRoot.length(); i++)
							{
								JSONObject oIssue = oRoot.getJSONObject(i);
	
								String contentId = oIssue.getString("ContentID");
								String publicationDate = oIssue.getString("PublicationDate");
								String periodicity = oIssue.getString("Periodicity");
								String name = oIssue.getString("Name");
								String owned = oIssue.getString("Owned");
								String validated = oIssue.getString("Validated");
								String price = oIssue.getString("Price");
								String Ccy = oIssue.getString("Ccy");
								String productId = oIssue.getString("ProductId");
								String mediaBoxVer = oIssue.getString("MediaBoxVer");
	
								// Price is a decimal string: "0.00" parses to 0 and sets hasFree,
								// while "2.99" sets notFree.
								if ((notFree == false) && (Double.parseDouble(price) != 0))
									notFree = true;
	
								else if (Double.parseDouble(price) == 0)
									hasFree = true;
	
								MozzoIssue newIssue = new MozzoIssue(name, publicationDate, contentId, periodicity, owned, validated.equals("0"), Float.parseFloat(price), Ccy, productId, Integer.parseInt(mediaBoxVer), GenericConsts.DOMAIN);
	
								// An issue bought through Google billing but not yet validated counts as owned
								if (!newIssue.owned)
								{
									// The contentId is escaped with sqlEscapeString before it goes
									// into the where clause; a non-null cursor counts as a match.
									Cursor cursor = MozzoDatabase.selectIfExists("MozzoGGLContent", new String[] { "ContentID" }, "ContentID = " + DatabaseUtils.sqlEscapeString(String.valueOf(newIssue.contentId)), null, null, null, null);
	
									if (cursor != null)
									{
										cursor.close();
										newIssue.owned = true;
									}
								}
	
								if (periodicity.equals("HS"))
									storeIssuesSpecial.add(newIssue);
								else if (periodicity.equals("SUP"))
									localSupplements.add(newIssue);
								else
									storeIssues.add(newIssue);
	
								// Saving these keys per issue lets the next initialize rebuild
								// library entries from .mz files; commit writes them at once.
								edit.putString(contentId + "_periodicity", periodicity);
								edit.putString(contentId, publicationDate);
								edit.putInt(contentId + "_mediaBoxVer", Integer.parseInt(mediaBoxVer));
								edit.commit();
							}
						}
						catch (JSONException e)
						{
							Log.e("MOZZO", "JSONException caught while initializing content store", e);
						}
					}
					catch (IOException e)
					{
						Log.e("MOZZO", "IOException caught while initializing content store", e);
					}
				}
				
				// Store lists are sorted oldest first, the opposite of the library.
				comparatorDesc = false;
				Collections.sort(storeIssues, comparator);
				Collections.sort(storeIssuesSpecial, comparator);	
				
				// Only regular issues are searched, so a free special issue never becomes
				// firstFree.
				if (hasFree == true)
				{	
					Iterator<MozzoIssue> i = storeIssues.iterator();
					while (i.hasNext())
					{	
						MozzoIssue current = i.next();
						if (current.price == 0f)
						{
							firstFree = current;			
							break;			
						}	
					}
				}

				// Attach each supplement to the regular issue with the same date and name prefix
				Iterator<MozzoIssue> i = localSupplements.iterator();
				while (i.hasNext())
				{
					MozzoIssue current = i.next();
					
					Iterator<MozzoIssue> j = storeIssues.iterator();
					while (j.hasNext())
					{
						MozzoIssue toCompare = j.next();
						// A supplement named "Weekly Extra" matches a regular issue named "Weekly"
						// with an equal publication date; only the first match in date order gets
						// it, and an unmatched supplement is dropped.
						if (current.publicationDate.equals(toCompare.publicationDate) && current.name.startsWith(toCompare.name))
						{	
							// The list for a regular issue is created the first time one of its
							// supplements is found.
							ArrayList<MozzoIssue> sup = supplements.get(toCompare.contentId);
							if (sup == null)
							{
								sup = new ArrayList<MozzoIssue>();
								supplements.put(toCompare.contentId, sup);
							}
							
							sup.add(current);
							
							break;			
						}						
					}
				}
				
				// Both steps run on the worker thread, after all lists are complete.
				ready = true;
				controller.store.initialize();
			}
		};
		oThread.start();
	}

	//////////////////////////////////////////////

	public boolean validatePurchase(String productId, String orderId)
	{
		final Context finalContext = context;
		
		// Both flags are reset before the request so a result from an earlier call cannot leak
		// into this one.
		validation = false;
		waitValidation = true;
		
		boolean found = false;
		
		String contentIdSearch = null;

		// The productId is looked up among regular issues first, then among special issues.
		Iterator<MozzoIssue> i = storeIssues.iterator();
		while (i.hasNext())
		{
			MozzoIssue current = i.next();
			if (current.productId.equals(productId))
			{
				found = true;
				contentIdSearch = current.contentId;
				break;
			}
		}
		
		if (!found)
		{
			i = storeIssuesSpecial.iterator();
			while (i.hasNext())
			{
				MozzoIssue current = i.next();
				if (current.productId.equals(productId))
				{
					contentIdSearch = current.contentId;
					break;
				}
			}
		}
			
		final String contentId = contentIdSearch;
		
		MozzoHttpClient.sendRequest(new HttpGet(GenericConsts.FCCONTENTSTORE + "validate.php?" + "androidid=" + MozzoUID.get(context, 0) + "&telephonyid=" + MozzoUID.get(context, 1) + "&wifimac=" + MozzoUID.get(context, 2) + "&hiddenserial=" + MozzoUID.get(context, 3) + "&serial=" + MozzoUID.get(context, 4) + "&contentid=" + contentId + "&paymentid=" + orderId + "&platform=" + "GGL" + "&appid=" + GenericConsts.APP_ID), new MozzoResponseListener(){

		
			public void onResponseReceived(HttpResponse httpResponse, boolean exception)
			{
				// On 200 the matching issue in each list has paymentInProgress cleared and its row
				// removed from MozzoGGLContent, the table initFromHttpResponse reads to treat
				// unvalidated purchases as owned.
				if ((exception == false) && (httpResponse.getStatusLine().getStatusCode() == 200))
				{
					try
					{

						Iterator<MozzoIssue> i = storeIssues.iterator();
						while (i.hasNext())
						{
							MozzoIssue current = i.next();
							if (current.contentId.equals(contentId))
							{
								current.paymentInProgress = false;
								break;
							}
						}
						i = storeIssuesSpecial.iterator();
						while (i.hasNext())
						{
							MozzoIssue current = i.next();
							if (current.contentId.equals(contentId))
							{
								current.paymentInProgress = false;
								break;
							}
						}

						MozzoDatabase.init(context);
						MozzoDatabase.delete("DELETE FROM MozzoGGLContent WHERE ContentID = " + DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		
						validation = true;
					}
					catch (IllegalStateException e)
					{
						Log.e("MOZZO", "IllegalStateException caught while validating payment", e);
					}

				}
				else if (exception)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(14);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 403)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(15);
						}
					});
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 404)
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(16);
						}
					});
				}
				else
				{
					controller.post(new Runnable()
					{
						public void run()
						{
							((Activity) finalContext).showDialog(14);
						}
					});
				}
				
				// Cleared on every path so the wait loop ends; the result stays false unless the
				// 200 branch finished.
				waitValidation = false;			
			}
					
		}, false);
		
		// Block until the server has answered the validation request
		while (waitValidation)
		{
			try
			{
				// Polls every 50 ms, blocking the calling thread; an interrupt is logged and the
				// wait goes on.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Log.e("MOZZO", "Interrupted Exception caught while waiting for payment validation", e);
			}
		}

		return validation;
	}

	//////////////////////////////////////////////
	
	// Orders issues by publication date (yyyy-MM-dd), descending or ascending depending on comparatorDesc
	private Comparator<MozzoIssue> comparator = new Comparator<MozzoIssue>()
	{		
		// Only the first ten characters are read as yyyy-MM-dd, and the month is lowered by one
		// because GregorianCalendar months start at 0, e.g. "05" becomes 4.
		public int compare(MozzoIssue object1, MozzoIssue object2)
		{
			int year = Integer.parseInt(object1.publicationDate.substring(0, 4));
			int month = Integer.parseInt(object1.publicationDate.substring(5, 7));
			int day = Integer.parseInt(object1.publicationDate.substring(8, 10));

			GregorianCalendar date1 = new GregorianCalendar(year, month - 1, day);

			year = Integer.parseInt(object2.publicationDate.substring(0, 4));
			month = Integer.parseInt(object2.publicationDate.substring(5, 7));
			day = Integer.parseInt(object2.publicationDate.substring(8, 10));

			GregorianCalendar date2 = new GregorianCalendar(year, month - 1, day);

			// Descending order just swaps the operands of compareTo.
			return comparatorDesc ? date2.compareTo(date1) : date1.compareTo(date2);
			
		}		
	};
	
	//////////////////////////////////////////////

}
