/*
 * Records the outcome of a local insert, update or delete together with the id of the affected
 * record. A new Result starts as FAILED with no id, and each setter that takes an id first sets
 * the outcome and then stores the id.
 */
package com.ixrebex.vaillantagenda.models.response;

public class Result {
    public enum OperationResult {
        INSERTED,
        UPDATED,
        DELETED,
        FAILED,
    }

    OperationResult result = OperationResult.FAILED;
    String lastId;

    public Result() {
    }

    public Boolean isOk() {
        // True for INSERTED, UPDATED or DELETED; only the default FAILED state gives false.
        return (result == OperationResult.FAILED) ? false : true;
    }


    public String getId() {
        return lastId;
    }

    public void setInserted(String id) {
        setInserted();
        setId(id);
    }

    public void setUpdated(String id) {
        setUpdated();
        setId(id);
    }

    public void setDeleted(String id) {
        setDeleted();
        setId(id);
    }

    public void setDeleted() {
        this.result = OperationResult.DELETED;
    }

    public void setUpdated() {
        this.result = OperationResult.UPDATED;
    }

    public void setInserted() {
        this.result = OperationResult.INSERTED;
    }

    /**
     * Private, so the id can only be set together with an outcome.
     */
    private void setId(String id) {
        this.lastId = id;
    }

    public String toString() {
        // Every enum value has a case, so for a set result the Italian past participle is always
        // returned.
        String message = null;
        switch (result) {
            case DELETED:
                message = "cancellata/o";
                break;
            case FAILED:
                message = "fallita/o";
                break;
            case INSERTED:
                message = "inserita/o";
                break;
            case UPDATED:
                message = "aggiornata/o";
                break;
        }
        return message;
    }
}
