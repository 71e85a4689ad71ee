package com.baidu.tts;

/**
 * Base of the SDK's value classes: a copy is a field-by-field clone.
 */
public abstract class BaseModel implements Cloneable {

    /**
     * clone is shallow, so fields that hold objects are shared between the original and the copy.
     */
    public Object copy() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
