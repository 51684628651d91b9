// Stand-in for the support library's AlertDialog: its controller builds the content when first shown.
package compat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

public class DialogHolder extends Dialog {
    public final AlertController controller;

    public DialogHolder(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        controller = new AlertController(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(controller.build());
    }
}
