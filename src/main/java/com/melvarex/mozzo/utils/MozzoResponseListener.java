package com.melvarex.mozzo.utils;

import org.apache.http.HttpResponse;

/**
 * Receives the answer of a request sent by MozzoHttpClient; exception is true when no answer came.
 */
public interface MozzoResponseListener
{
  public void onResponseReceived(HttpResponse httpResponse, boolean exception);
}
