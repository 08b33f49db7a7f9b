/*
 * Models the outcome of one REST call: the HTTP method, called URL, sent body, raw response text,
 * an optional input stream and a StatusCode. StatusCode turns a numeric HTTP code into an enum
 * value with an Italian message through a sparse lookup table, and isOk, haveNoContent and failed
 * classify that value. The call code is WRONG_RESULT_CODE until it is set, so a fresh instance
 * counts as neither ok nor failed. printCallData and handleException only write diagnostics to the
 * Android log.
 */
package com.ixrebex.vaillantagenda.models.response;

import android.util.Log;
import android.util.SparseArray;

import com.ixrebex.vaillantagenda.C;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RESTResponse {

    public static final String TAG = RESTResponse.class.getSimpleName();
    public String method = "";
    public String response;
    public String calledURL;
    public StringEntity postBody;
    /**
     * Starts as WRONG_RESULT_CODE, which none of isOk, haveNoContent or failed accept.
     */
    public StatusCode code = StatusCode.WRONG_RESULT_CODE;
    public InputStream is;

    /**
     * Only 200 and 201 count as success; 204 is reported separately by haveNoContent.
     */
    public boolean isOk() {
        return code.equals(StatusCode.RESULT_200)
                || code.equals(StatusCode.RESULT_201);
    }


    public boolean haveNoContent() {
        return code.equals(StatusCode.RESULT_204);
    }


    /**
     * Codes such as 400, 403, 404, 405 and WRONG_RESULT_CODE are neither ok nor failed, so callers
     * must handle them apart.
     */
    public boolean failed() {
        return code.equals(StatusCode.RESULT_500)
                || code.equals(StatusCode.INTERNAL_ERROR)
                || code.equals(StatusCode.NETWORK_ERROR);
    }


    public enum StatusCode {
        RESULT_200("200 - OK"),
        RESULT_201("201 - Risorsa creata"),
        RESULT_204("204 - Risorsa non presente"),
        RESULT_400("400 - Richiesta non formattata correttamente"),
        RESULT_403("403 - Dati inseriti non corretti"),
        RESULT_404("404 - Nessun controller corrisponde a quello chiamato"),
        RESULT_405("405 - Il tipo di chiamata non è supportato dal controller"),
        RESULT_500("500 - Internal Server Error"),
        NETWORK_ERROR("0 - Nessuna risposta dal Server"),
        INTERNAL_ERROR("-1 - Errore dell'applicazione"),
        WRONG_RESULT_CODE("Il server non ha tornato il Codice HTTP che ci si aspettava per questa chiamata");

        public String message;
        /**
         * Keyed by the numeric HTTP code; NETWORK_ERROR, INTERNAL_ERROR and WRONG_RESULT_CODE have
         * no entry.
         */
        public final static SparseArray<StatusCode> errorMap;

        static {
            errorMap = new SparseArray<>();
            errorMap.put(200, RESULT_200);
            errorMap.put(201, RESULT_201);
            errorMap.put(204, RESULT_204);
            errorMap.put(403, RESULT_403);
            errorMap.put(404, RESULT_404);
            errorMap.put(500, RESULT_500);
            errorMap.put(405, RESULT_405);
            errorMap.put(400, RESULT_400);
        }

        StatusCode(String eMessage) {
            this.message = eMessage;
        }


        /**
         * Any code without an entry falls back to WRONG_RESULT_CODE. For example, 302 and also 0
         * both return WRONG_RESULT_CODE, not NETWORK_ERROR.
         */
        public static StatusCode getStatusFromHttpCode(int httpCode) {
            StatusCode code = errorMap.get(httpCode);
            if (code == null) {
                code = WRONG_RESULT_CODE;
            }
            return code;
        }

    }

    public String getCodeMessage() {
        return code.message;
    }

    public void printCallData() {
        try {
            // Nothing is built or logged unless debug mode is on.
            if (C.isDebugEnabled()) {
                final String code = "Code : " + getCodeMessage();
                final String method = "Method : " + this.method;
                final String URL = "URL : " + this.calledURL;
                final String tempBody;
                if (postBody == null) {
                    tempBody = "no body";
                } else {
                    // Reads the entity's content into a string; any failure here is caught below
                    // and only printed.
                    tempBody = EntityUtils.toString(postBody);
                }
                String sentBody = "SentBody : " + tempBody;
                String respStr = "Response : " + this.response;

                String ll = "RESTResponse:\n"
                        + code + "\n"
                        + method + "\n"
                        + URL + "\n"
                        + sentBody + "\n"
                        + respStr + "\n";
                // Logged at error level so the whole summary shows up under the class tag.
                Log.e(TAG, ll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Serializes the whole object as indented JSON into the error log. Errors during serialization
     * are caught and printed, not rethrown.
     */
    public void handleException(Boolean prettyPrint) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            // Lets field types with no serializable properties be written as empty objects instead
            // of making Jackson throw.
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            Log.e(TAG, mapper.writeValueAsString(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
