/*
 * Turns a Volley request error into a French message for the user. The error's type is tested in a
 * fixed order and the first match wins. Network, authentication and no-connection failures all get
 * the same connection message.
 */
package com.dranevel.assplus.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

public class VolleyError {
    public static String getVolleyError(com.android.volley.VolleyError error) {
        String message = null;
        if (error instanceof NetworkError) {
            message = "Impossible de se connecter à Internet...Veuillez vérifier votre connexion!";
        } else if (error instanceof ServerError) {
            message = "Le serveur ne répond pas. Veuillez réessayer dans quelques minutes!!";
        } else if (error instanceof AuthFailureError) {
            message = "Impossible de se connecter à Internet...Veuillez vérifier votre connexion!";
        } else if (error instanceof ParseError) {
            message = "Erreur de traitement. Veuillez réessayer dans quelques minutes!";
        } else if (error instanceof NoConnectionError) {
            message = "Impossible de se connecter à Internet...Veuillez vérifier votre connexion!";
        } else if (error instanceof TimeoutError) {
            message = "Délai de connection dépassé! S'il vous plait, vérifiez votre connexion internet";
        }
        // Null when the error matches none of the listed types, such as a plain VolleyError.
        return message;
    }
}
