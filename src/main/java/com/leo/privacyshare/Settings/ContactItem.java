/*
 * Plain serializable holder for a contact's display name and its index letter, reached only
 * through the getters and setters.
 */
package com.leo.privacyshare.Settings;

import java.io.Serializable;

public final class ContactItem implements Serializable{
    private String name;
    private String letter;

    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }

    public final String getLetter() {
        return letter;
    }
    public final void setLetter(String letter) {
        this.letter = letter;
    }
}
