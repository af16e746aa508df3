/*
 * Callback that receives a request's reply as text on success.
 */
package com.dranevel.assplus.network;

public interface VolleyListener {
     void onSuccess(String result);
}
