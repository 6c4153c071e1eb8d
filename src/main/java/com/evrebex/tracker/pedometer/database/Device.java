/*
 * Stores the device bound to a person in t_device and parses its name into fixed-width fields.
 * setName trims the name and slices it into client code, create time, product type, serial number
 * and, for 19-character names, a cvt code. isDeviceCorrect checks a name against the expected cvt
 * suffix. saveToDataBase updates the current person's existing row or, if there is none, inserts
 * this object.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.activeandroid.query.Select;

@Table(name = "t_device")
public class Device extends Model {
    @Column(name = "name")
    private String name;

    @Column(name = "client_code")
    private String clientCode;

    @Column(name = "create_time")
    private String createTime;

    @Column(name = "product_type")
    private String productType;

    @Column(name = "product_mode")
    private String productMode;

    @Column(name = "serial_number")
    private String serialNumber;

    @Column(name = "cvt_code")
    private String cvtCode;

    @Column(name = "person_id")
    private String personId;

    /**
     * Expected value of characters 12 to 18 of a full 19-character device name.
     */
    public static final String CVT_CODE = "6786841";

    public Device() {

    }

    public String getClientCode() {
        return clientCode;
    }

    private void setClientCode(String curClientCode) {
        clientCode = curClientCode;
    }

    public String getCreateTime() {
        return createTime;
    }

    private void setCreateTime(String curCreateTime) {
        createTime = curCreateTime;
    }

    public String getProductType() {
        return productType;
    }

    private void setProductType(String curProductType) {
        productType = curProductType;
    }

    public String getProductMode() {
        return productMode;
    }

    private void setProductMode(String curProductMode) {
        productMode = curProductMode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    private void setSerialNumber(String curSerialNumber) {
        serialNumber = curSerialNumber;
    }

    public String getCvtCode() {
        return cvtCode;
    }

    private void setCvtCode(String curCvtCode) {
        cvtCode = curCvtCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Throws NullPointerException on null. Characters 0–1, 2–3, 4–5 and 6–11 become client code,
     * create time, product type and serial number; characters 12–18 become the cvt code only when
     * the trimmed length is exactly 19. Names shorter than 12 are stored but leave the parsed
     * fields unchanged, and productMode is never set here.
     */
    public void setName(String name) {
        this.name = name.trim();
        if(this.name.length() >= 12) {
            setClientCode(this.name.substring(0,2));
            setCreateTime(this.name.substring(2,4));
            setProductType(this.name.substring(4,6));
            setSerialNumber(this.name.substring(6,12));
            if(this.name.length() == 19) {
                setCvtCode(this.name.substring(12,19));
            }
        }
    }


    /**
     * True only for a trimmed length of exactly 19 ending in CVT_CODE; a 12-character name without
     * the suffix fails.
     */
    public static boolean isDeviceCorrect(String deviceName) {
        String tempDeviceName = deviceName.trim();
        boolean isCorrect = false;
        if(tempDeviceName.length() == 19 &&
                tempDeviceName.substring(12,19).equals(CVT_CODE)) {
            isCorrect = true;
        }
        return isCorrect;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * Requires a current person; otherwise getPersonFromDataBase() returns null and this throws.
     * An existing row receives the parsed fields but keeps its stored name. Only a new row is
     * saved with this object's name and the person id.
     */
    public void saveToDataBase(){
        String personId = DatabaseHelper.getInstance().getPersonFromDataBase().getServerId();
        Device device = new Select().from(Device.class)
                .where("person_id like ? ", personId)
                .executeSingle();
        if(device != null) {
            device.setClientCode(getClientCode());
            device.setCvtCode(getCvtCode());
            device.setSerialNumber(getSerialNumber());
            device.setCreateTime(getCreateTime());
            device.setProductMode(getProductMode());
            device.setProductType(getProductType());
            device.save();
        } else {
            setPersonId(personId);
            save();
        }
    }

    @Override
    public String toString() {
        return "Devices{" +
                "name='" + name + '\'' +
                ", clientCode='" + clientCode + '\'' +
                ", createTime='" + createTime + '\'' +
                ", productType='" + productType + '\'' +
                ", productMode='" + productMode + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", cvtCode='" + cvtCode + '\'' +
                ", personId='" + personId + '\'' +
                '}';
    }
}
