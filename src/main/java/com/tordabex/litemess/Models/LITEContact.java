/*
 * Holds one contact's id, display name, online flag and favorite flag. Only setOnline marks the
 * object changed and notifies observers, passing the contact itself as the argument. Changing the
 * id, name or favorite flag notifies no one.
 */
package com.tordabex.litemess.Models;

import java.util.Observable;

public class LITEContact extends Observable{

    private String id, displayName;
    private boolean isOnline, isFavorite;

    // constructor to create new contact
    public LITEContact() {
        this.setFavorite(false);
    }

    public LITEContact(String id, String displayName, boolean isOnline) {
        this.setId(id);
        this.setDisplayName(displayName);
        this.setOnline(isOnline);
        this.setFavorite(false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
        // setChanged must come first. Without it, notifyObservers returns without calling any
        // observer.
        setChanged();
        notifyObservers(this);
    }

}
