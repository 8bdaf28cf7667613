/*
 * Recreates fragments by class name when a child fragment manager restores its state, and returns
 * a bare Fragment for any class under the SDK's package prefix instead of the real class. Other
 * names are loaded through FragmentFactory and built with their public no-argument constructor.
 * Each reflection failure is rethrown as Fragment.InstantiationException with the cause attached.
 */
package app.live.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.lang.reflect.InvocationTargetException;

public final class ContainerFragmentFactory extends FragmentFactory {
  @Override
  public Fragment instantiate(ClassLoader classLoader, String className) {
    if (className.startsWith("com.zb.live.")) {
      // SDK fragments are not recreated; an empty fragment stands in for them.
      return new Fragment();
    }
    try {
      // getConstructor() finds only a public no-argument constructor, so a missing or non-public
      // one ends up in the NoSuchMethodException branch below.
      return (Fragment) FragmentFactory.loadFragmentClass(classLoader, className).getConstructor().newInstance();
    } catch (InstantiationException e) {
      throw new Fragment.InstantiationException("Unable to instantiate fragment " + className
          + ": make sure class name exists, is public, and has an empty constructor that is public", e);
    } catch (IllegalAccessException e) {
      throw new Fragment.InstantiationException("Unable to instantiate fragment " + className
          + ": make sure class name exists, is public, and has an empty constructor that is public", e);
    } catch (NoSuchMethodException e) {
      throw new Fragment.InstantiationException("Unable to instantiate fragment " + className
          + ": could not find Fragment constructor", e);
    } catch (InvocationTargetException e) {
      throw new Fragment.InstantiationException("Unable to instantiate fragment " + className
          + ": calling Fragment constructor caused an exception", e);
    }
  }
}
