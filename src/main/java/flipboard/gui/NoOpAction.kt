/*
 * A private singleton no-argument function whose invoke does nothing.
 */
package flipboard.gui

private object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
