/*
 * Callback for an asynchronous request: a result object or error text.
 */
package com.dranevel.assplus.network;

public interface VolleyCallBack {
     void onSuccess(Object result);


     void onError(String error);
}
