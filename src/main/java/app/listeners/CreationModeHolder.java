/*
 * Wraps a CreationModeController so it can be passed wherever a CreationModeOwner is expected; it
 * only holds the reference.
 */
package app.listeners;

import com.renreria.bamboopapertab.controller.CreationModeController;

public final class CreationModeHolder implements CreationModeOwner {
    public final CreationModeController controller;

    public CreationModeHolder(CreationModeController creationModeController) {
        this.controller = creationModeController;
    }
}
