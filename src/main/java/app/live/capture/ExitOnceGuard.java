package app.live.capture;

/** Ensures only the first result runs one of the two callbacks. */
public final class ExitOnceGuard extends b7.i_2 implements a7.l_2 {
	public final b7.n_2 handled;
	public final Callback onAccept;
	public final b7.n_2 handledCopy;
	public final Callback onReject;

	public ExitOnceGuard(
			b7.n_2 handled,
			Callback onAccept,
			b7.n_2 handledCopy,
			Callback onReject) {
		super(1);
		this.handled = handled;
		this.onAccept = onAccept;
		this.handledCopy = handledCopy;
		this.onReject = onReject;
	}

	@Override
	public Object invoke(Object p1) {
		boolean p1Boolean = (Boolean) p1;

		// handled is set before either callback runs, so every result after the first is ignored.
		if (this.handled.a) return N6.k.a;
		
		this.handled.a = true;
		if (p1Boolean) {
			this.onAccept.invoke();
		} else {
			// handledCopy is set only on the reject path, which lets its holder tell a rejection
			// apart from an acceptance.
			this.handledCopy.a = true;
			this.onReject.invoke();
		}
		return N6.k.a;
	}
}
