/*
 * Recycles instances of T in a bounded first-in, first-out list. get hands out the object released
 * longest ago, or makes a new one through the class's no-argument constructor when the list is
 * empty. release puts an object back. Both are synchronized on the pool, and at most mSize objects
 * are kept.
 */
package com.cyrenex.android.common.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * @Description 通用的对象池原型，预估对需要频繁创建和释放的对象，可以提升程序循环期间的运行效率，避免创建过多的对象对GC造成的压力。
 * @param <T>
 */
public class ObjectPool<T> {
    private static final int DEFAULT_SIZE = 20;
    private int mSize;
    private Class<T> mClass;
    private List<T> mPoolList;

    public ObjectPool() {
        this(DEFAULT_SIZE);
    }

    @SuppressWarnings("unchecked")
    public ObjectPool(int size) {
        // Zero or negative sizes fall back to 20.
        if (size <= 0)
            mSize = DEFAULT_SIZE;
        else
            mSize = size;
        mPoolList = Collections.synchronizedList(new LinkedList<T>());
        // Walks up from the runtime class to the first superclass whose type argument is a
        // concrete class; an anonymous subclass new ObjectPool<Foo>(){} yields Foo. A plain new
        // ObjectPool<Foo>() has no such superclass, so mClass stays null.
        for (Class<?> vClass = getClass(); vClass != Object.class; vClass = vClass
                .getSuperclass()) {
            Type arg = vClass.getGenericSuperclass();
            if (arg instanceof ParameterizedType) {
                Type[] argsType = ((ParameterizedType) arg)
                        .getActualTypeArguments();
                if (argsType[0] instanceof Class<?>) {
                    mClass = (Class<T>) argsType[0];
                    break;
                }
            }
        }
    }

    public synchronized T get(Class<T> clazz) {
        T result = null;
        if (mPoolList.size() == 0) {
            try {
                // Reflective failures, for example no accessible no-argument constructor, are
                // rethrown unchecked.
                result = newInstance(clazz);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            result = mPoolList.remove(0);
        }
        return result;
    }

    private T newInstance(Class<T> clazz) throws IllegalAccessException,
            InstantiationException {
        return clazz.newInstance();
    }

    public synchronized void release(T bean) {
        if (null == bean)
            return;

        // A full pool drops its oldest entry before adding, so with size 2 releasing a, b, c keeps
        // b and c. The same object released twice can be handed out twice.
        if (mPoolList.size() >= mSize) {
            mPoolList.remove(0);
        }

        mPoolList.add(bean);
    }

    List<T> getPoolList() {
        return mPoolList;
    }
}
