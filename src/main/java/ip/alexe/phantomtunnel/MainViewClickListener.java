package ip.alexe.phantomtunnel;

import android.view.View;

/**
 * View click listener for {@link MainActivity}; {@code selector} picks the
 * handler that receives the click.
 */
public final class MainViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int selector;

    public MainViewClickListener(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 selects onUpdateBannerClick. Every other value, not just 1, goes to
        // onAccountMenuClick, so a new handler needs its own case.
        switch (selector) {
            case 0:
                MainActivity.onUpdateBannerClick(activity, view);
                break;
            default:
                MainActivity.onAccountMenuClick(activity, view);
                break;
        }
    }
}
