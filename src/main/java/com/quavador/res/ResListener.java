/*
 * Adds nothing to AIListener, but ResEngine's constructor and setResListener require this type.
 */
package com.quavador.res;

import com.quavador.AIListener;

public interface ResListener extends AIListener {
}
