/*
 * Only a container for the PaneSizer interface, with no state or behaviour of its own; an
 * implementer gives each pane a type and a focus choice, and a width for each combination of
 * types.
 */
package com.mivarix.paneslayout;

/**
 * Decides how wide the panes of a PanesActivity are.
 */
public class PanesSizer {

    public interface PaneSizer {

        /**
         * The width of a pane of the given types in a container of the given width.
         */
        int getWidth(int left, int right, int container, int drawer);

        /**
         * The type of a pane's content.
         */
        int getType(Object pane);

        /**
         * Whether the pane takes the focus when shown.
         */
        boolean getFocused(Object pane);
    }
}
