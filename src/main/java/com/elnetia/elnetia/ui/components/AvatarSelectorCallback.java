/*
 * Listener through which an AvatarSelector reports a tap with its id and its new selection state.
 */
package com.elnetia.elnetia.ui.components;

public interface AvatarSelectorCallback {
    public void onSelectionChange(int idSelector, boolean selected);
}
