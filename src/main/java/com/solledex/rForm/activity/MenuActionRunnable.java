/*
 * First stage of menu handling: leaves edit mode, then defers MenuActionDispatchRunnable through
 * postDeferred so the action runs afterwards; if either step throws, isEditable is cleared and the
 * exception is logged and shown.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class MenuActionRunnable implements Runnable {
    final ReportInScreen screen;
    final int action;

    MenuActionRunnable(ReportInScreen screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            screen.exitEditMode();

            screen.postDeferred(new MenuActionDispatchRunnable(this));
        } catch (Exception ex) {
            screen.isEditable = false;

            RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);

            screen.showException(ex);
        }
    }
}
