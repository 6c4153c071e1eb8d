/*
 * Persons is the stored and synced profile of the user, in table t_persons. It holds birth date,
 * body size, nickname, photo, gender, step length, daily goal and last sync time, plus a server id
 * and account id. The @NoSerialize fields are excluded from serialization, and getUpdateJsonObject
 * builds its JSON by hand without them. updatePerson copies the editable fields from another
 * instance and saves, and the age helpers convert between a "yyyy-MM-dd" birth date string and a
 * whole number of years.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.NoSerialize;
import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.cache.data.CloudData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "t_persons")
public class Persons extends Model implements CloudData<Persons> {
    /**
     * Kept as a "yyyy-MM-dd" string because getUserAgeFromBirthday parses it with that pattern.
     * The empty default fails to parse, so the age comes out as 0.
     */
    @Column(name = "birth_date")
    private String birthDate = "";

    /**
     * Identity given by the server. setId fills it in through the CloudData interface, and
     * SleepQualities copies it into its person_id column.
     */
    @NoSerialize
    @Column(name = "server_id")
    private String serverId;

    @NoSerialize
    @Column(name = "account_id")
    private String accountId;

    @Column(name = "weight")
    private int weight = 0;
    @Column(name = "height")
    private int height = 0;
    @Column(name = "nick_name")
    private String nickName;
    @Column(name = "photo_url")
    private String photoUrl;
    @Column(name = "gender")
    private int gender;
    @Column(name = "last_sync_time")
    private long lastSyncTime;
    /**
     * Static and not final, so changing it only affects Persons created afterwards. Existing rows
     * keep their stored step_length.
     */
    @NoSerialize
    public static int PERSON_STEP_LENGTH = 800;
    /**
     * New profiles start with the shared default step length, 800.
     */
    @Column(name = "step_length")
    private int stepLength = PERSON_STEP_LENGTH;
    @Column(name = "goal")
    private int goal;

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getStepLength() {
        return stepLength;
    }

    public void setStepLength(int stepLength) {
        this.stepLength = stepLength;
    }

    public int getGoal() {
        return goal;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    @Override
    public Class<Persons> getClassType() {
        return Persons.class;
    }

    @Override
    public void setData(Persons persons) {

    }

    /**
     * The CloudData id is stored as serverId, not as the Model row id.
     */
    @Override
    public void setId(String id){
        serverId = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Only the calendar years are compared; month and day are ignored. A birth year 30 years
     * before the current one gives 30 even if the birthday has not yet come this year. If the
     * string does not parse, the stack trace is printed and 0 is returned.
     */
    public int getUserAgeFromBirthday(){
        int age = 0;
        try {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d  = sdf.parse(birthDate);
            now.setTime(d);
            int year1 = now.get(Calendar.YEAR);
            age = Math.abs(year - year1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

    /**
     * Keeps the current time of day and sets the year back by age. Calendar months are zero-based,
     * so month index 1 with day 1 gives the first of February of that year. The result is epoch
     * milliseconds.
     */
    public long getUserBirthdayFromAge(int age){
        Calendar now = Calendar.getInstance();
        now.set(now.get(Calendar.YEAR) - age,1,1);
        return now.getTime().getTime();
    }

    /**
     * Carries the profile fields and lastSyncTime but not serverId or accountId. With org.json, a
     * null nickName or photoUrl removes that key instead of writing null. If a put throws, the
     * keys added so far are still returned.
     */
    public JSONObject getUpdateJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("birthDate",birthDate);
            jsonObject.put("weight",weight);
            jsonObject.put("height",height);
            jsonObject.put("nickName",nickName);
            jsonObject.put("photoUrl",photoUrl);
            jsonObject.put("gender",gender);
            jsonObject.put("stepLength",stepLength);
            jsonObject.put("goal",goal);
            jsonObject.put("lastSyncTime",lastSyncTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Copies the editable profile fields but leaves serverId, accountId and lastSyncTime
     * unchanged. It then saves this row immediately.
     */
    public void updatePerson(Persons person){
        setBirthDate(person.getBirthDate());
        setGoal(person.getGoal());
        setNickName(person.getNickName());
        setStepLength(person.getStepLength());
        setPhotoUrl(person.getPhotoUrl());
        setGender(person.getGender());
        setHeight(person.getHeight());
        setWeight(person.getWeight());
        save();
    }

    @Override
    public String toString() {
        return "--personId:" + serverId + "name:" + nickName +
                "-weight:" + weight +
                "-height:" + height +
                "-gender:" + gender +
                "-birthDate:" + birthDate +
                "-stepLength:" + stepLength +
                "-goal:" + goal +
                "-lastSyncTime:" + new SimpleDateFormat("yyyy-MM-dd").format(lastSyncTime);
    }

    /**
     * These are the int codes stored in the gender column.
     */
    public static class Gender {
        public static int FEMALE = 0;
        public static int MALE = 1;
    }


}
