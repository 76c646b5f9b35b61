package com.melvarex.mozzo.utils;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends each request on a new thread and reports the result to a MozzoResponseListener.
 */
public class MozzoHttpClient
{
  /**
   * Class responsible for transfering the obtained response to the listener callback.
   */
  private static class CallbackWrapper
    implements Runnable
  {
    /** Result of the request */
    public HttpResponse response = null;
    /** Indicate if a connexion error occurred */
    public boolean connexionError = false;
    /** Callback to responder */
    public MozzoResponseListener callbackResponder;

    /**
     * Construct a new instance of the CallbackWrapper class.
     * @param callbackResponder Callback to responder
     */
    public CallbackWrapper(MozzoResponseListener callbackResponder)
    {
      this.callbackResponder = callbackResponder;
    }

    @Override
    public void run()
    {
      callbackResponder.onResponseReceived(response, connexionError);
    }
  }

  /**
   * Special thread launching the HTTP request task and waiting it answer.
   */
  private static class AsynchronousSender extends Thread
  {
    /**
     * The synchronized block in run() lets only one request execute at a time, and others wait for
     * it. Each request gets a client of its own: a response whose body is not read would otherwise
     * keep the connection of a shared one.
     */
    private static final Object lock = new Object();

    private Handler handler;

    private HttpUriRequest request;

    private CallbackWrapper wrapper;

    protected AsynchronousSender(HttpUriRequest request, Handler handler, CallbackWrapper wrapper)
    {
      this.request = request;
      this.handler = handler;
      this.wrapper = wrapper;
    }

    @Override
    public void run()
    {
      try
      {
        synchronized (lock)
        {
          wrapper.response = new DefaultHttpClient().execute(request);
        }
      }
      catch (ClientProtocolException e)
      {
        // On protocol or I/O failure, response stays null and connexionError is true.
        wrapper.connexionError = true;
      }
      catch (IOException e)
      {
        wrapper.connexionError = true;
      }
      finally
      {
        // Because this is in finally, the listener is always called once. With a handler it runs
        // on the handler's thread; without one it runs on this sender thread.
        if (handler != null)
          handler.post(wrapper);
        else
          wrapper.callbackResponder.onResponseReceived(wrapper.response, wrapper.connexionError);
      }
    }
  }

  public static void sendRequest(HttpUriRequest request, MozzoResponseListener callback, boolean withHandler)
  {
    Handler handler = null;
    // new Handler() binds to the calling thread's Looper, so withHandler must be true only on a
    // thread that has one, such as the UI thread.
    if (withHandler)
      handler = new Handler();
    AsynchronousSender sender;
    CallbackWrapper wrapper = new CallbackWrapper(callback);

    sender = new AsynchronousSender(request, handler, wrapper);

    sender.start();
  }
}
