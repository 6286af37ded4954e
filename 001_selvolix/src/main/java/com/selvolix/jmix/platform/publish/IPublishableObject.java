package com.selvolix.jmix.platform.publish;

import java.util.regex.Pattern;

public interface IPublishableObject {

    /**
     * Characters not allowed in a part of a published name; each is replaced by "_".
     */
    Pattern DIRTY_CHARS = Pattern.compile("\\W");
}
