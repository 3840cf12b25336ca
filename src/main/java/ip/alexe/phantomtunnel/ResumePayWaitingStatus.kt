/*
 * When invoked, sets the PayActivity's status text to the share_pay_waiting string resource.
 */
package ip.alexe.phantomtunnel

class ResumePayWaitingStatus(private val activity: PayActivity) : () -> Unit {
    override fun invoke() {
        activity.b.textStatus.setText(R.string.share_pay_waiting)
    }
}
