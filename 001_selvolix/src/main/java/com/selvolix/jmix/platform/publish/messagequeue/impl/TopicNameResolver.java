/*
 * Builds a topic name from the current name, the type's name suffix and the source, in that order,
 * with dirty characters in each part replaced by underscores and a dot after each part. The name
 * is cached for the last type passed in.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.platform.publish.IPublishableObject;

import org.apache.commons.lang.Validate;

class TopicNameResolver implements TopicNameGenerator {

    private final String source;
    private final String currentName;
    
    private volatile IJmixType cachedType;
    private volatile String cachedName;
    
    TopicNameResolver(String source, String currentName) {
        this.source = source;
        this.currentName = currentName;
    }
    
    @Override
    public synchronized String resolve(IJmixType type) {
        // A null type throws an IllegalArgumentException.
        Validate.notNull(type);
        // the name is rebuilt only when a different type is passed in
        if (this.cachedType != type) {
            synchronized (this) {
                // Types are compared by identity, so an equal but distinct instance rebuilds the
                // name. Only one type is cached, so passing two types in alternation rebuilds the
                // name on every call.
                if (this.cachedType != type) {
                    this.cachedType = type;
                    // Example: with no dirty characters, the current name "pub", suffix "PRICE"
                    // and source "S1" give "pub.PRICE.S1.", with a trailing dot.
                    this.cachedName = IPublishableObject.DIRTY_CHARS
                            .matcher(currentName).replaceAll("_")
                            + "."
                            + IPublishableObject.DIRTY_CHARS.matcher(
                                    type.getNameSuffix()).replaceAll("_")
                            + "."
                            + IPublishableObject.DIRTY_CHARS.matcher(source)
                                    .replaceAll("_") + ".";
                }
            }
        }
           
        return cachedName;
    }

}
