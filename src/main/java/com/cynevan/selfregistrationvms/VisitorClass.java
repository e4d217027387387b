/*
 * Mutable record for one visitor entry, holding company, destination, purpose, host department,
 * identity, contact, temperature, vehicle, access card, check-in and check-out dates, and block,
 * floor and unit. The constructor sets every string field to "", the ID to 0 and both dates to
 * null, so readers see empty strings rather than null until a setter stores something else.
 * Setters store values as given, without any checks. Most accessors are package-private; only the
 * type and name accessors are public.
 */
package com.cynevan.selfregistrationvms;

import java.util.Date;

public class VisitorClass {
    /**
     * Stays 0 until setEntryId stores a value.
     */
    private long entryId;
    private String fromCompany;
    private String dest;
    private String type;
    private String purpose;
    private String hostdept;
    private String name;
    /**
     * Stored in full; Utility.getLast4CharatersOfNric can shorten it to four characters.
     */
    private String nric;
    private String mobile;
    /**
     * Held as text, so no numeric range or unit is enforced.
     */
    private String temperature;
    private String vehicleNo;
    private String remarks;
    private String accessCard;
    /**
     * Both dates start null and remain null until set, so readers must handle null.
     */
    private Date checkInDate;
    private Date checkOutDate;
    private String block;
    private String floor;
    private String unit;

    public VisitorClass() {
        this.entryId = 0;
        this.fromCompany = "";
        this.dest = "";
        this.type = "";
        this.purpose = "";
        this.hostdept = "";
        this.name = "";
        this.nric = "";
        this.mobile = "";
        this.temperature = "";
        this.vehicleNo = "";
        this.remarks = "";
        this.accessCard = "";
        this.checkInDate = null;
        this.checkOutDate = null;
        this.block = "";
        this.floor = "";
        this.unit = "";
    }

    void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    long getEntryId() {
        return entryId;
    }

    void setFromCompany(String fromCompany) {
        this.fromCompany = fromCompany;
    }

    String getFromCompany() {
        return fromCompany;
    }

    void setDest(String dest) {
        this.dest = dest;
    }

    String getDest() {
        return dest;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    String getPurpose() {
        return purpose;
    }

    void setHostdept(String hostdept) {
        this.hostdept = hostdept;
    }

    String getHostdept() {
        return hostdept;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void setNric(String nric) {
        this.nric = nric;
    }

    String getNric() {
        return nric;
    }

    void setMobile(String mobile) {
        this.mobile = mobile;
    }

    String getMobile() {
        return mobile;
    }

    void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    String getTemperature() {
        return temperature;
    }

    void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    String getVehicleNo() {
        return vehicleNo;
    }

    void setAccessCard(String accessCard) {
        this.accessCard = accessCard;
    }

    String getAccessCard() {
        return accessCard;
    }

    void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    String getRemarks() {
        return remarks;
    }

    void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    Date getCheckInDate() {
        // Returns the stored Date object itself, so changing it changes this record.
        return checkInDate;
    }

    void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    Date getCheckOutDate() {
        return checkOutDate;
    }

    void setBlock(String block) {
        this.block = block;
    }

    String getBlock() {
        return block;
    }

    void setFloor(String floor) {
        this.floor = floor;
    }

    String getFloor() {
        return floor;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    String getUnit() {
        return unit;
    }
}
