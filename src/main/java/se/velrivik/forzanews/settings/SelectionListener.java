/*
 * Callback reporting one changed item, its new state and the total.
 */
package se.velrivik.forzanews.settings;

public interface SelectionListener<O> {

    void onSelectionChanged(O selected, boolean isSelected, int totalSelected);
}
