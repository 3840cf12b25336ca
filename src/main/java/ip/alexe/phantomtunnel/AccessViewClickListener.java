package ip.alexe.phantomtunnel;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * View click listener shared by three activities; {@code selector} picks the
 * handler that receives {@code target} and the clicked view.
 */
public final class AccessViewClickListener implements View.OnClickListener {
    public final Function0<Unit> target;
    public final int selector;

    public AccessViewClickListener(Function0<Unit> target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The same target goes to handlers in three different activities. Selectors 0 and 1 are
        // explicit, and any other value reaches PayActivity.invokeOnClick.
        switch (selector) {
            case 0:
                ManageAccessActivity.onRowActionClick(target, view);
                break;
            case 1:
                MyNetworksActivity.onNetworkActionClick(target, view);
                break;
            default:
                PayActivity.invokeOnClick(target, view);
                break;
        }
    }
}
