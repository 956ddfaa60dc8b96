package com.ixnerel.interfaces;

/**
 * Implemented by a parent component that reacts when the user picks an action, identified by its
 * id.
 */
public interface ActionSelectable {
    /**
     * Notify the parent component that an action was selected.
     */
    void select_action(long action_id);
}
