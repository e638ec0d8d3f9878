package com.renreria.bamboopapertab.controller;

import app.ink.Page;

/**
 * Listener for the page changes which occur when switching between the preview mode and the edit book mode
 */

public final class ModeChangeListener implements PageNavigator.PageChangeListener {
	public final CreationModeController controller;

	public ModeChangeListener(CreationModeController controller) {
		this.controller = controller;
	}

	@Override
	public final void onPagesReset() {}

    @Override
    public final void onPageChanged(Page newPage, boolean isVisible) {
        // This listener is one-shot. The first page change removes it and re-enables touch, while
        // a reset alone leaves touch disabled.
        controller.navigationListeners.remove(this);
        controller.touchEnabled = true;
    }
}
