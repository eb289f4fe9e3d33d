/*
 * Bundles descriptive profile attributes as fields: thirteen single strings and four string lists.
 * It has no logic beyond getters and setters, plus toString and toJson, which both return the same
 * JSON from AppUtil.getJson. Nothing is validated, so any field may be null, and list fields hold
 * whatever reference the caller passed.
 */
package com.garlador.aviddev.model.bo;

import com.garlador.aviddev.util.AppUtil;

import java.util.ArrayList;

public class MetaData {

    /**
     * The plain String fields that follow have no defaults, so each stays null until its setter
     * runs.
     */
    private String temperament;

    private String size;

    private String bodyHair;

    private String drink;

    private String eyeColor;

    private String hivStatus;

    private String height;

    private String hairColor;

    private String ethnicity;

    private String bodyType;

    private String cut;

    private String smoke;

    private String orientation;

    /**
     * The four ArrayList fields also start null rather than empty, so callers must null-check
     * before iterating.
     */
    private ArrayList<String> persona;

    private ArrayList<String> role;

    private ArrayList<String> outTo;

    private ArrayList<String> upFor;

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getBodyType() {
        return bodyType;
    }

    /**
     * The parameter uses an underscore name, but the value lands in the camelCase field bodyType;
     * several later setters follow the same pattern.
     */
    public void setBodyType(String body_type) {
        this.bodyType = body_type;
    }

    public String getTemperament() {
        return temperament;
    }

    public void setTemperament(String temperament) {
        this.temperament = temperament;
    }

    /**
     * @return size
     */
    public String getSize() {
        return this.size;
    }

    /**
     * @param size
     *            as String
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * @return hivStatus
     */
    public String getHiv_status() {
        // Returns the same hivStatus field that getHivStatus returns further down, so the two
        // getters are interchangeable.
        return this.hivStatus;
    }

    /**
     * @param hiv_status
     *            as String
     */
    public void setHivStatus(String hiv_status) {
        this.hivStatus = hiv_status;
    }

    /**
     * @return height
     */
    public String getHeight() {
        return this.height;
    }

    /**
     * @param height
     *            as String
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * @return drink
     */
    public String getDrink() {
        return this.drink;
    }

    public void setDrink(String drink) {
        this.drink = drink;
    }

    /**
     * @return eyeColor
     */
    public String getEyeColor() {
        return this.eyeColor;
    }

    /**
     * @param eye_color
     *            as String
     */
    public void setEyeColor(String eye_color) {
        this.eyeColor = eye_color;
    }

    /**
     * @return role
     */
    public ArrayList<String> getRole() {
        // Returns the stored list itself, so changes made by a caller show up inside this object.
        return this.role;
    }

    /**
     * @param role
     *            as list of Strings
     */
    public void setRole(ArrayList<String> role) {
        // Keeps the caller's list reference rather than copying it, so later edits to that list
        // change this object too.
        this.role = role;
    }

    /**
     * @return bodyHair
     */
    public String getBodyHair() {
        return this.bodyHair;
    }

    /**
     * @param body_hair
     *            as String
     */
    public void setBodyHair(String body_hair) {
        this.bodyHair = body_hair;
    }

    /**
     * @return cut
     */
    public String getCut() {
        return this.cut;
    }

    /**
     * @param cut
     *            as String
     */
    public void setCut(String cut) {
        this.cut = cut;
    }

    /**
     * @return ethnicity
     */
    public String getEthnicity() {
        return this.ethnicity;
    }

    /**
     * @param ethnicity
     *            as String
     */
    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    /**
     * @return smoke
     */
    public String getSmoke() {
        return this.smoke;
    }

    /**
     * @param smoke
     *            as String
     */
    public void setSmoke(String smoke) {
        this.smoke = smoke;
    }

    /**
     * @return hairColor
     */
    public String getHairColor() {
        return this.hairColor;
    }

    /**
     * @param hair_color
     *            as String
     */
    public void setHairColor(String hair_color) {
        this.hairColor = hair_color;
    }

    /**
     * Like the other list getters, returns the live list or null.
     */
    public ArrayList<String> getUpFor() {
        return upFor;
    }

    /**
     * Stores the reference unchanged; passing null clears the value.
     */
    public void setUpFor(ArrayList<String> upFor) {
        this.upFor = upFor;
    }

    /**
     * @return Persona
     */
    public ArrayList<String> getPersona() {
        return this.persona;
    }

    /**
     * @param persona
     *            as list of Strings
     */
    public void setPersona(ArrayList<String> persona) {
        // Same reference-sharing rule as setRole.
        this.persona = persona;
    }

    public ArrayList<String> getOutTo() {
        return outTo;
    }

    /**
     * Same reference-sharing rule as setRole.
     */
    public void setOutTo(ArrayList<String> outTo) {
        this.outTo = outTo;
    }

    /**
     * Duplicate accessor for hivStatus alongside getHiv_status; both read the same field.
     */
    public String getHivStatus() {
        return hivStatus;
    }

    @Override
    public String toString() {
        // Produces the same JSON text as toJson, so string concatenation or logging prints the
        // full attribute set.
        return AppUtil.getJson(this);
    }

    public String toJson() {
        // Same output as toString, offered under an explicit name for building payloads.
        return AppUtil.getJson(this);
    }

}
