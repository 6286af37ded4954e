package com.selvolix.jmix.core;

import com.selvolix.mkv.MkvSupply;

/**
 * Base of objects built over a supply; the supply is null when built without one.
 */
public abstract class MkvSupplyHolder {

    protected final MkvSupply supply;

    protected MkvSupplyHolder() {
	this(null);
    }

    protected MkvSupplyHolder(final MkvSupply supply) {
	this.supply = supply;
    }
}
