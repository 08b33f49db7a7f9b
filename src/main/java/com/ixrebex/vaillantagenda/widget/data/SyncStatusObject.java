/*
 * Mutable bean for the synchronisation state of one item: its timestamps, upload-queue id, status,
 * tracing number and customer name, all reached through plain getters and setters. Every field is
 * a boxed or reference type that starts as null, so callers must handle a missing value for any of
 * them. Further instances of the same type can be nested under it.
 */
package com.ixrebex.vaillantagenda.widget.data;

import java.util.List;

public class SyncStatusObject {

    private Long creationDate;

    private Long lastSyncDate;

    private Long lastSaveDate;

    private Integer idUploadQueue;

    private SyncStatus syncStatus;

    /**
     * Nested entries reuse this class, so each can carry its own status and timestamps; the getter
     * returns the stored list itself, not a copy.
     */
    private List<SyncStatusObject> pdfList;

    private String tracingNumber;

    private String nomeCliente;

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public Long getLastSaveDate() {
        return lastSaveDate;
    }

    public void setLastSaveDate(Long lastSaveDate) {
        this.lastSaveDate = lastSaveDate;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public List<SyncStatusObject> getPdfList() {
        return pdfList;
    }

    public void setPdfList(List<SyncStatusObject> pdfList) {
        this.pdfList = pdfList;
    }

    public Integer getIdUploadQueue() {
        return idUploadQueue;
    }

    public void setIdUploadQueue(Integer idUploadQueue) {
        this.idUploadQueue = idUploadQueue;
    }

    public String getTracingNumber() {
        return tracingNumber;
    }

    public void setTracingNumber(String tracingNumber) {
        this.tracingNumber = tracingNumber;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    public enum SyncStatus{
        SYNC_OK,
        SYNC_WAITING,
        SYNC_FAILED,
        SYNC_IMPOSSIBLE,
        NEVER_SYNCED
    }
}
