package tv.huan.mobile.xiaoyou.cast.ui.scan;

import android.widget.TextView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kotlin.jvm.internal.Ref;

/**
 * Keeps torchState.element and the button label in step with the torch callbacks: onTorchOn() sets
 * it true, onTorchOff() sets it false.
 */
public final class TorchToggleListener implements DecoratedBarcodeView.TorchListener {
    public final Ref.BooleanRef torchState;
    public final TextView label;

    public TorchToggleListener(Ref.BooleanRef torchState2, TextView label2) {
        this.torchState = torchState2;
        this.label = label2;
    }

    @Override
    public void onTorchOff() {
        this.torchState.element = false;
        this.label.setText("打开手电筒");
    }

    @Override
    public void onTorchOn() {
        this.torchState.element = true;
        this.label.setText("关闭手电筒");
    }
}
