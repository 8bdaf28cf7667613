/*
 * Holds a static ComponentFactory reference that stays null until assigned; being abstract, the
 * class cannot be instantiated directly.
 */
package module.loader;

public abstract class ComponentHolder {
    public static ComponentFactory instance;
}
