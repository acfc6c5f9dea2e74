/*
 * Pairs a Language with a selected flag, both fixed at construction and exposed through getters;
 * toString prints both values.
 */
package se.velrivik.forzanews.language;

import se.velrivik.forzanews.model.Language;

public class LanguageSelectedHolder {

    private Language language;
    private boolean selected;

    public LanguageSelectedHolder(Language language, boolean selected) {
        this.language = language;
        this.selected = selected;
    }

    public Language getLanguage() {
        return language;
    }

    public boolean getSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "LanguageSelectedHolder{" +
                "language=" + language +
                ", selected=" + selected +
                '}';
    }
}
