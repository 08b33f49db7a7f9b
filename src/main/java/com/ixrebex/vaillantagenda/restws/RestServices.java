/*
 * Sends the app's HTTP calls to the REST web service whose base address comes from
 * C.getBaseRestWSAddress(), using a new Apache DefaultHttpClient for each call. Each request
 * method builds its URL and records the URL and HTTP method in a new RESTResponse. It then runs
 * the request synchronously and maps the HTTP status through StatusCode.getStatusFromHttpCode. The
 * request methods return failures inside that object rather than throwing them: errors during the
 * exchange become NETWORK_ERROR, and errors while preparing it become INTERNAL_ERROR. Each call
 * blocks until the exchange finishes, and the AsyncTasks in RestTask run them on a background
 * thread.
 */
package com.ixrebex.vaillantagenda.restws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.models.response.RESTResponse.StatusCode;
import com.ixrebex.vaillantagenda.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RestServices {

    private static final String TAG = RestServices.class.getCanonicalName();

    /**
     * Effettua un tentativo di login, prendendo username e password e andando a validarli contro l'azienda corrente in uso (company code)
     */
    public static RESTResponse login(String username, String password, Context ctx) {

        // Created before the try so that it is returned on every path. When an exception cuts the
        // call short, only the fields set before the failure and the error code are filled in.
        RESTResponse respObj = new RESTResponse();

        try {

            // build uri
            String controllerPath = C.getBaseRestWSAddress() + RestUri.URI_AUTHENTICATION;

            // start client
            HttpClient httpclient = new DefaultHttpClient(RestUtil.getDefaultHttpParams());

            // prendo le preferenze salvate, dalle quali andro' a prendere il company id da spedire al WS
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            // Reads the company code saved in the default shared preferences. If none was ever
            // saved, getString yields null, and that null is passed as the companyId value.
            String companyCode = prefs.getString("prefs_companycode", null);

            // get
            List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
            loginParams.add(new BasicNameValuePair("companyId", companyCode));
            // The password is sent as AppUtils.md5(password), not in clear. The plain password is
            // kept only so it can be handed back on success below.
            loginParams.add(new BasicNameValuePair("password", AppUtils.md5(password)));
            loginParams.add(new BasicNameValuePair("username", username));

            StringBuilder finalUri = new StringBuilder(controllerPath + "?");
            // URLEncodedUtils.format joins the pairs with '&' and encodes them as UTF-8, giving
            // for example
            // <base>api/Authentication/CheckAuthentication?companyId=C1&password=<hash>&username=user1.
            finalUri.append(URLEncodedUtils.format(loginParams, "UTF-8"));

            String uri = finalUri.toString();

            respObj.calledURL = uri;

            HttpGet request = new HttpGet(uri);
            // The JSON content type is set even on this bodyless GET, matching the headers of the
            // other requests in this class.
            request.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");
            request.setHeader("Accept", "application/json");

            respObj.method = request.getMethod();

            try {
                final HttpResponse httpResponse = httpclient.execute(request);
                String stringResponse = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);

                final int status = httpResponse.getStatusLine().getStatusCode();
                // On an OK status, response carries the caller's plain password instead of the
                // server body, so callers of login read the password, not JSON, from a successful
                // result. On any other status it carries the message the server returned.
                respObj.code = RESTResponse.StatusCode.getStatusFromHttpCode(status);

                // In caso di esito positivo, inserisco la password nella response
                if (respObj.isOk())
                    respObj.response = password;
                else
                    respObj.response = stringResponse; // altri codici -> messaggio di errore restituito dal server

            } catch (IOException e) {
                e.printStackTrace();
                // Only I/O failures during execute or while reading the body land here. Anything
                // thrown earlier, such as a malformed URI rejected by the HttpGet constructor,
                // falls to the outer catch as INTERNAL_ERROR.
                respObj.code = StatusCode.NETWORK_ERROR;
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            respObj.code = StatusCode.INTERNAL_ERROR;
        }

        return respObj;

    }

    /**
     * Richiede dati dal WS usando URI passato come parametro e i parametri passati sempre come valori
     * vengono utilizzati i parametri per costruire una chiamata GET da spedire al WS
     */
    public static RESTResponse httpGET(Context ctx, String restUri, List<NameValuePair> params) {

        RESTResponse respObj = new RESTResponse();

        try {

            // start client
            HttpClient httpclient = new DefaultHttpClient(RestUtil.getDefaultHttpParams());

            // costruisco l'uri di chiamata
            String controllerPath = C.getBaseRestWSAddress() + restUri;
            // The Context is passed through to RestUtil.buildGetUri, which combines the controller
            // path and params into the full request URI.
            String fullUri = RestUtil.buildGetUri(ctx, controllerPath, params);
            respObj.calledURL = fullUri;

            Log.d(TAG, "RestWS:RestServices:GET - " + fullUri);

            // Genero la richiesta GET
            HttpGet request = new HttpGet(fullUri);
            request.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");
            request.setHeader("Accept", "application/json");

            respObj.method = request.getMethod();

            try {
                final HttpResponse httpResponse = httpclient.execute(request);
                String jsonResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                final int status = httpResponse.getStatusLine().getStatusCode();

                // The body is stored whatever the status, so on an error status response holds the
                // server's error payload rather than data.
                respObj.response = jsonResponse;
                respObj.code = StatusCode.getStatusFromHttpCode(status);

            } catch (IOException e) {
                e.printStackTrace();
                respObj.code = StatusCode.NETWORK_ERROR;
            }

        } catch (Exception e) {
            e.printStackTrace();
            respObj.code = StatusCode.INTERNAL_ERROR;
        }

        return respObj;
    }

    public static <T extends AuthData> RESTResponse httpPOST(Context ctx, String restUri, T obj) {

        RESTResponse respObj = new RESTResponse();

        try {

            // costruisco l'uri di chiamata
            String finalURL = C.getBaseRestWSAddress() + restUri;
            respObj.calledURL = finalURL;

            Log.d(TAG, "RestWS:RestServices:httpPOST - " + finalURL);

            HttpClient httpclient = new DefaultHttpClient(RestUtil.getDefaultHttpParams());

            // Genero il messggio di chiamata REST
            HttpPost request = new HttpPost(finalURL);
            request.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");
            request.setHeader("Accept", "application/json");

            // The entity built from obj is also kept in postBody, so the sent body can be
            // inspected together with calledURL and method.
            StringEntity se = RestUtil.buildPostBody(ctx, obj);
            request.setEntity(se);

            respObj.postBody = se;

            respObj.method = request.getMethod();

            try {
                final HttpResponse httpResponse = httpclient.execute(request);

                final int status = httpResponse.getStatusLine().getStatusCode();

                // Acquisisco il risultato
                String jsonResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                // Both fields are set only after the body has been read in full, so an I/O error
                // while reading leaves code at NETWORK_ERROR and response unset.
                respObj.code = StatusCode.getStatusFromHttpCode(status);
                respObj.response = jsonResponse;

            } catch (IOException e) {
                e.printStackTrace();
                respObj.code = StatusCode.NETWORK_ERROR;
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            respObj.code = StatusCode.INTERNAL_ERROR;
        }

        return respObj;
    }


    /**
     * Posts obj like httpPOST, but handles the answer by its Content-Type: text/plain becomes
     * response, application/pdf is left as an open stream in is, and anything else is discarded.
     */
    public static <T extends AuthData> RESTResponse httpPOSTreadFile(Context ctx, String restUri, T obj) {

        RESTResponse respObj = new RESTResponse();

        try {

            // costruisco l'uri di chiamata
            String finalURL = C.getBaseRestWSAddress() + restUri;
            respObj.calledURL = finalURL;

            HttpClient httpclient = new DefaultHttpClient(RestUtil.getDefaultHttpParams());

            // Genero il messggio di chiamata REST
            HttpPost request = new HttpPost(finalURL);
            request.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");
            request.setHeader("Accept", "application/json");

            StringEntity se = RestUtil.buildPostBody(ctx, obj);
            request.setEntity(se);

            respObj.postBody = se;

            respObj.method = request.getMethod();

            try {
                final HttpResponse httpResponse = httpclient.execute(request);

                final int status = httpResponse.getStatusLine().getStatusCode();
                // The Content-Type is cut at the first ';' and trimmed, so
                // 'text/plain;charset=UTF-8' becomes 'text/plain', and a missing header becomes
                // ''. On status 500, or on any type other than the two handled (including ''), the
                // body is consumed and dropped, so neither response nor is gets set. For a PDF the
                // content stream is stored unread in is, and the caller must read and close it.
                HttpEntity entity = httpResponse.getEntity();

                // Acquisisco il header della response
                Header contentType = httpResponse.getFirstHeader("Content-Type");

                // prendo il contentType della risposta e lo splitto in caso di charset presente (cioè con il content-type uguale a
                // text/plain;charset=UTF-8
                // )
                String mimeType = contentType != null ? contentType.getValue().split(";")[0].trim() : "";

                // genero il codice stato in base a quello restituito
                respObj.code = StatusCode.getStatusFromHttpCode(status);

                // se non ho un errore interno del server, genero l'oggetto risposta
                if (status != 500) {

                    // esiste una serie di mime type possibili da ricevere, che andranno gestiti in maniera differente
                    // * text/plain :: cioè una normale risposta di chiamata
                    // * application/pdf :: per la restituzione di pdf

                    if (mimeType.equals("text/plain"))
                        respObj.response = EntityUtils.toString(entity, "UTF-8");
                    else if (mimeType.equals("application/pdf"))
                        respObj.is = entity.getContent();
                    else if (entity != null)
                        entity.consumeContent();
                } else if (entity != null)
                    entity.consumeContent();
            } catch (Exception e) {
                // This inner catch takes every Exception, not only IOException, so any failure
                // while executing or reading the body is reported as NETWORK_ERROR.
                e.printStackTrace();
                respObj.code = StatusCode.NETWORK_ERROR;
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            respObj.code = StatusCode.INTERNAL_ERROR;
        }
        return respObj;
    }

    /**
     * Uploads the raw bytes of a file as the POST body and returns the server's answer as text in
     * response.
     */
    public static RESTResponse httpPOSTsendFile(Context ctx, String restUri, File fileToSend) {

        RESTResponse respObj = new RESTResponse();

        try {

            // costruisco l'uri di chiamata
            String finalURL = C.getBaseRestWSAddress() + restUri;

            respObj.calledURL = finalURL;

            Log.d(TAG, "RestWS:RestServices:httpPOSTsendFile - " + finalURL);

            HttpClient httpclient = new DefaultHttpClient(RestUtil.getDefaultHttpParams());

            // The file is opened inside the outer try, so a missing or unreadable file ends as
            // INTERNAL_ERROR before any request is sent.
            FileInputStream fis = new FileInputStream(fileToSend);
            // A length of -1 marks the size as unknown. With chunking on, the body is streamed
            // with chunked transfer encoding instead of a Content-Length header.
            InputStreamEntity reqEntity = new InputStreamEntity(fis, -1);
            reqEntity.setContentType("binary/octet-stream");
            reqEntity.setChunked(true); // Send in multiple parts if needed

            // Genero il messggio di chiamata REST
            HttpPost request = new HttpPost(finalURL);
            // Unlike the other requests, no JSON headers are set; the entity's own
            // binary/octet-stream type describes the body.
            request.setEntity(reqEntity);

            // postBody stays null because the body here is a file stream rather than a
            // StringEntity like the one httpPOST records.
            respObj.postBody = null;

            respObj.method = request.getMethod();

            try {
                final HttpResponse httpResponse = httpclient.execute(request);

                final int status = httpResponse.getStatusLine().getStatusCode();

                // Acquisisco il risultato
                String jsonResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                respObj.code = StatusCode.getStatusFromHttpCode(status);
                respObj.response = jsonResponse;

            } catch (IOException e) {
                e.printStackTrace();
                respObj.code = StatusCode.NETWORK_ERROR;
            } finally {
                // The stream is closed only after execute has finished or failed, because the
                // entity reads from it while the request is being sent.
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            respObj.code = StatusCode.INTERNAL_ERROR;
        }

        return respObj;
    }

    public static boolean isOnline(Context ctx) {

        HttpURLConnection urlc = null;
        try {
            URL url = new URL("http://www.google.it");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(3000);
            if (urlc.getResponseCode() == 200)
                return true;

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This finally block also runs after the return true above, so the connection is
            // disconnected on every path.
            if (urlc != null)
                urlc.disconnect();
        }

        return false;
    }

    /**
     * Reads the whole stream as UTF-8. The \\A delimiter matches only at the start of input, so a
     * single next() returns everything, and an empty stream yields "". Closing the Scanner also
     * closes the given stream.
     */
    static String convertStreamToString(InputStream is) {
        Scanner s = null;
        try {
            s = new Scanner(is, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            if (s != null)
                s.close();
        }
    }

}
