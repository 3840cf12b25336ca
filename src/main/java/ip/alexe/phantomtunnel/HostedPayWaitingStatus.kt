/*
 * When invoked, puts the share_pay_waiting string into the PayActivity's status text.
 */
package ip.alexe.phantomtunnel

class HostedPayWaitingStatus(private val activity: PayActivity) : () -> Unit {
    override fun invoke() {
        activity.b.textStatus.setText(R.string.share_pay_waiting)
    }
}
