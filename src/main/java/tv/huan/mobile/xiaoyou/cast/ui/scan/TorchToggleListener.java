package tv.huan.mobile.xiaoyou.cast.ui.scan;

import android.widget.TextView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import y9.u_2;

/**
 * Keeps torchState.a and the button label in step with the torch callbacks: b() sets it true, a()
 * sets it false.
 */
public final class TorchToggleListener implements DecoratedBarcodeView.a_2 {
    public final u_2 torchState;
    public final TextView label;

    public TorchToggleListener(u_2 torchState2, TextView label2) {
        this.torchState = torchState2;
        this.label = label2;
    }

    @Override
    public void a() {
        this.torchState.a = false;
        this.label.setText("打开手电筒");
    }

    @Override
    public void b() {
        this.torchState.a = true;
        this.label.setText("关闭手电筒");
    }
}
