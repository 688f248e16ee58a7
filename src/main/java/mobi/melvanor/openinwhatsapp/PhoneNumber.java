/*
 * Plain holder for one stored row: record id, number text and note. Each constructor fills a
 * different subset of fields, and any it skips stay 0 or null until a setter is called.
 */
package mobi.melvanor.openinwhatsapp;

public class PhoneNumber {
    private int recordId;
    private String number;           //Phone number
    private String note;              // Other details

    /**
     * getAllNumbers builds rows this way and fills every field through setters.
     */
    PhoneNumber() {
    }

    PhoneNumber(int id, String number) {
        this.recordId = id;
        this.number = number;
    }

    PhoneNumber(int id, String number, String note) {
        this.recordId = id;
        this.number = number;
        this.note = note;
    }

    /**
     * Leaves the id at 0.
     */
    PhoneNumber(String number) {
        this.number = number;
    }

    public int getId() {
        return recordId;
    }

    public void setId(int recordId) {
        this.recordId = recordId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    String getNote() {
        return note;
    }

    void setNote(String note) {
        this.note = note;
    }
}
