/*
 * Concrete activation screen whose init simply runs the inherited setup unchanged.
 */
package com.pelverel.nvideo.ui;

public final class ActivateActivity extends ActivateActivityAbstract {
	@Override
	protected void init() {
	    super.init();
	}
}
