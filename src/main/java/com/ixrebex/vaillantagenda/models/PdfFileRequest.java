/*
 * Builds a request, carrying the fields inherited from `AuthData`, for a PDF document of a given
 * type for one activity, plus free-form optional data. `DocType` is serialized by Jackson as its
 * integer code and read back from that code.
 */
package com.ixrebex.vaillantagenda.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

public class PdfFileRequest extends AuthData {
    public DocType documentType;
    public String activityId;
    public Map<String, Object> optionalData;

    public PdfFileRequest(DocType documentType, String activityId, Map<String, Object> optionalData) {
        this.documentType = documentType;
        this.activityId = activityId;
        this.optionalData = optionalData;
    }

    public enum DocType {
        VOUCHER(1),
        CARTOLINA(2);

        private int type;

        DocType(int type) {
            this.type = type;
        }

        @JsonValue
        public int getType() {
            return type;
        }

        /**
         * Scans the values for the matching code, so 2 gives `CARTOLINA`. Any other number returns
         * null.
         */
        @JsonCreator
        public static DocType withValue(int current) {

            for (DocType docType : DocType.values()) {
                if (docType.getType() == current) {
                    return docType;
                }
            }
            return null;
        }
    }

}
