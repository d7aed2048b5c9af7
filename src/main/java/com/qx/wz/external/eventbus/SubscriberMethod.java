/*
 * Describes one event-subscriber method: the reflected Method, its event type, thread mode,
 * priority and sticky flag. Equality compares a lazily built text key made of the declaring class,
 * method name and event type, while hashCode uses the Method's own hash.
 */
package com.qx.wz.external.eventbus;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Method;

 public final class SubscriberMethod {
    final Method method;
    final ThreadMode threadMode;
    final Class<?> eventType;
    final int priority;
    final boolean sticky;
    /** Used for efficient comparison */
    String methodString;

    public SubscriberMethod(Method method, Class<?> eventType, ThreadMode threadMode, int priority, boolean sticky) {
        this.method = method;
        this.threadMode = threadMode;
        this.eventType = eventType;
        this.priority = priority;
        this.sticky = sticky;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof SubscriberMethod) {
            buildKey();
            SubscriberMethod otherSubscriberMethod = (SubscriberMethod)other;
            otherSubscriberMethod.buildKey();
            return methodString.equals(otherSubscriberMethod.methodString);
        } else {
            return false;
        }
    }

    /**
     * Synchronized so the key is built only once even when equals runs on several threads; later
     * calls return at once.
     */
    private synchronized void buildKey() {
        if (methodString == null) {
            StringBuilder builder = new StringBuilder(64);
            builder.append(method.getDeclaringClass().getName());
            builder.append('#').append(method.getName());
            builder.append('(').append(eventType.getName());
            methodString = builder.toString();
        }
    }

    @Override
    public final int hashCode() {
        // Method.hashCode combines the declaring class name and the method name, so objects with
        // equal keys also share a hash.
        return method.hashCode();
    }
}
