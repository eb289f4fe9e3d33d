package com.garlador.aviddev.model.bo;

import java.util.ArrayList;

/**
 * Filter tags chosen per profile facet; unset facets stay null and are left out of the JSON.
 */
public class FilterMetaData {

    private ArrayList<String> upFor;
    private ArrayList<String> role;
    private ArrayList<String> orientation;
    private ArrayList<String> persona;
    private ArrayList<String> bodyType;
    private ArrayList<String> bodyHair;
    private ArrayList<String> temperament;
    private ArrayList<String> cut;
    private ArrayList<String> size;
    private ArrayList<String> ethnicity;
    private ArrayList<String> hivStatus;
    private ArrayList<String> outTo;
    private ArrayList<String> height;
    private ArrayList<String> smoke;
    private ArrayList<String> drink;
    private ArrayList<String> hairColor;
    private ArrayList<String> eyeColor;

    public ArrayList<String> getUpFor() {
        return upFor;
    }

    public void setUpFor(ArrayList<String> upFor) {
        this.upFor = upFor;
    }

    public ArrayList<String> getRole() {
        return role;
    }

    public void setRole(ArrayList<String> role) {
        this.role = role;
    }

    public ArrayList<String> getOrientation() {
        return orientation;
    }

    public void setOrientation(ArrayList<String> orientation) {
        this.orientation = orientation;
    }

    public ArrayList<String> getPersona() {
        return persona;
    }

    public void setPersona(ArrayList<String> persona) {
        this.persona = persona;
    }

    public ArrayList<String> getBodyType() {
        return bodyType;
    }

    public void setBodyType(ArrayList<String> bodyType) {
        this.bodyType = bodyType;
    }

    public ArrayList<String> getBodyHair() {
        return bodyHair;
    }

    public void setBodyHair(ArrayList<String> bodyHair) {
        this.bodyHair = bodyHair;
    }

    public ArrayList<String> getTemperament() {
        return temperament;
    }

    public void setTemperament(ArrayList<String> temperament) {
        this.temperament = temperament;
    }

    public ArrayList<String> getCut() {
        return cut;
    }

    public void setCut(ArrayList<String> cut) {
        this.cut = cut;
    }

    public ArrayList<String> getSize() {
        return size;
    }

    public void setSize(ArrayList<String> size) {
        this.size = size;
    }

    public ArrayList<String> getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(ArrayList<String> ethnicity) {
        this.ethnicity = ethnicity;
    }

    public ArrayList<String> getHivStatus() {
        return hivStatus;
    }

    public void setHivStatus(ArrayList<String> hivStatus) {
        this.hivStatus = hivStatus;
    }

    public ArrayList<String> getOutTo() {
        return outTo;
    }

    public void setOutTo(ArrayList<String> outTo) {
        this.outTo = outTo;
    }

    public ArrayList<String> getHeight() {
        return height;
    }

    public void setHeight(ArrayList<String> height) {
        this.height = height;
    }

    public ArrayList<String> getSmoke() {
        return smoke;
    }

    public void setSmoke(ArrayList<String> smoke) {
        this.smoke = smoke;
    }

    public ArrayList<String> getDrink() {
        return drink;
    }

    public void setDrink(ArrayList<String> drink) {
        this.drink = drink;
    }

    public ArrayList<String> getHairColor() {
        return hairColor;
    }

    public void setHairColor(ArrayList<String> hairColor) {
        this.hairColor = hairColor;
    }

    public ArrayList<String> getEyeColor() {
        return eyeColor;
    }

    public void setEyeColor(ArrayList<String> eyeColor) {
        this.eyeColor = eyeColor;
    }
}
