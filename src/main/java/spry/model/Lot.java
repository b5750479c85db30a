/*
 * Wraps a lot id string, which is also its text form and can be replaced after construction.
 */
package spry.model;

public class Lot {
    private String lotid;

    public Lot(String lotid) {
        this.lotid = lotid;
    }

    public String getLotid() {
        return lotid;
    }

    public void setLotid(String lotid) {
        this.lotid = lotid;
    }

    @Override
    public String toString() {
        return lotid;
    }
}
