/*
 * Callbacks for a cross click and a tick click on one element.
 */
package com.garlador.aviddev.intrface;

public interface OnHotIconClick {
    public void isCrossClicked();

    public void isTickClicked();
}
