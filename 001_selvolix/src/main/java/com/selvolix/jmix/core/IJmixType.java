package com.selvolix.jmix.core;

import com.selvolix.mkv_wrappers.IMkvType;

/**
 * A type named "source_suffix": the publisher source and the name suffix readable separately.
 */
public interface IJmixType extends IMkvType {

    String getPublisherSource();

    String getNameSuffix();
}
