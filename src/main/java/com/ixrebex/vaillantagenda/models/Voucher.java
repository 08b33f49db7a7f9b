/*
 * Plain mutable holder for a voucher's id, its months of warranty extension and its serial string.
 * It has public fields plus matching getters and setters. The no-argument constructor leaves both
 * ints at 0 and the serial null.
 */
package com.ixrebex.vaillantagenda.models;

public class Voucher {

    public int id;
    public int mesiEstensioneGaranzia;
    public String snVoucher;

    public Voucher() {}

    public Voucher(int id, int mesiEstensioneGaranzia, String snVoucher) {
        this.id = id;
        this.mesiEstensioneGaranzia = mesiEstensioneGaranzia;
        this.snVoucher = snVoucher;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMesiEstensioneGaranzia() {
        return mesiEstensioneGaranzia;
    }

    public void setMesiEstensioneGaranzia(int mesiEstensioneGaranzia) {
        this.mesiEstensioneGaranzia = mesiEstensioneGaranzia;
    }

    public String getSnVoucher() {
        return snVoucher;
    }

    public void setSnVoucher(String snVoucher) {
        this.snVoucher = snVoucher;
    }
}
