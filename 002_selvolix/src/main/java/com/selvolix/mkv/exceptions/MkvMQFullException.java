package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MkvMQFullException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvMQFullException extends MkvException {
}
