/*
 * Function1 that acts only on the first Boolean result: true runs onAccept, false sets
 * handledCopy.element and runs onReject, and every later result returns Unit with no effect.
 */
package app.live.capture;

/** Ensures only the first result runs one of the two callbacks. */
public final class ExitOnceGuard extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
	public final kotlin.jvm.internal.Ref.BooleanRef handled;
	public final kotlin.jvm.functions.Function0 onAccept;
	public final kotlin.jvm.internal.Ref.BooleanRef handledCopy;
	public final kotlin.jvm.functions.Function0 onReject;

	public ExitOnceGuard(
			kotlin.jvm.internal.Ref.BooleanRef handled,
			kotlin.jvm.functions.Function0 onAccept,
			kotlin.jvm.internal.Ref.BooleanRef handledCopy,
			kotlin.jvm.functions.Function0 onReject) {
		super(1);
		this.handled = handled;
		this.onAccept = onAccept;
		this.handledCopy = handledCopy;
		this.onReject = onReject;
	}

	@Override
	public Object invoke(Object p1) {
		boolean p1Boolean = (Boolean) p1;

		if (this.handled.element) return kotlin.Unit.INSTANCE;
		
		// The flag is set before either callback runs, so a nested result delivered from inside
		// that callback is also ignored.
		this.handled.element = true;
		if (p1Boolean) {
			this.onAccept.invoke();
		} else {
			this.handledCopy.element = true;
			this.onReject.invoke();
		}
		return kotlin.Unit.INSTANCE;
	}
}
