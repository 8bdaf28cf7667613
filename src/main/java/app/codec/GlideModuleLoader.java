/*
 * Loads a class by name and builds it through its no-argument constructor, then checks that the
 * object is a GlideModule. Every failure becomes a runtime exception.
 */
package app.codec;

import com.bumptech.glide.module.GlideModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class GlideModuleLoader {
    public static void loadModule(String moduleClassName) {
        Class<?> clazz;
        try {
            clazz = Class.forName(moduleClassName);
        } catch (ClassNotFoundException exception) {
            // A name that cannot be found becomes an IllegalArgumentException, with the
            // ClassNotFoundException as its cause.
            throw new IllegalArgumentException("Unable to find GlideModule implementation", exception);
        }

        Object rawModule;
        try {
            // getDeclaredConstructor needs a declared no-argument constructor, or it throws
            // NoSuchMethodException. An exception thrown inside the constructor arrives as
            // InvocationTargetException.
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            rawModule = ctor.newInstance();
        } catch (InstantiationException e) {
            fail(clazz, e);
            // fail always throws, so this throw null is never reached. It only lets the compiler
            // see that rawModule is assigned on every path that continues.
            throw null;
        } catch (IllegalAccessException e) {
            fail(clazz, e);
            throw null;
        } catch (NoSuchMethodException e) {
            fail(clazz, e);
            throw null;
        } catch (InvocationTargetException e) {
            fail(clazz, e);
            throw null;
        }

        if (!(rawModule instanceof GlideModule)) {
            throw new RuntimeException("Expected instanceof GlideModule, but found: " + rawModule);
        }
    }

    /**
     * The method is declared void but never returns. The class appears in the message, and the
     * reflective error becomes the cause.
     */
    public static void fail(Class<?> clazz, ReflectiveOperationException e) {
        throw new RuntimeException(
                "Unable to instantiate GlideModule implementation for " + clazz, e);
    }
}
