/*
 * Shows a modal built from a layout found by name at runtime. Its back and continue views both
 * send clicks to one onClick, which tells them apart by identity. The views exist only after the
 * first show, because onCreate builds them, and the callback is read only on the continue path.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Update tips dialog with back and continue buttons. Only continue calls the callback.
 */
public class UpdateTipsDialog extends Dialog implements View.OnClickListener {
    public View backButton;
    public View continueButton;
    public View contentView;
    public ContinueCallback callback;

    public UpdateTipsDialog(Context context) {
        // The dialog style is looked up by resource name at runtime.
        super(context, ResourceUtil.getStyleId(context, "LSDialog"));
    }

    public final View findViewByName(String name) {
        // contentView is null until initViews runs from onCreate, so this fails before then.
        return contentView.findViewById(ResourceUtil.getViewId(getContext(), name));
    }

    public final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With no root and attachToRoot false, the inflated view has no parent until
        // setContentView below places it.
        contentView = inflater.inflate(ResourceUtil.getLayoutId(getContext(), "ls_view_dialog_update_tips"), null, false);

        backButton = findViewByName("tips_back");
        continueButton = findViewByName("tips_continue");
        backButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        // Outside touches do not dismiss the dialog.
        setCanceledOnTouchOutside(false);
        setContentView(contentView);
    }

    public void setCallback(ContinueCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            // Back runs no callback; in UpdateFlowTest the update dialog keeps its start label
            // afterwards.
            dismiss();
        }
        if (view == continueButton) {
            // The dialog is dismissed before the callback runs. The callback must be set before
            // continue is clicked.
            dismiss();
            callback.onContinue();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show() triggers onCreate the first time, so all view fields are null until the dialog is
        // first shown.
        initViews();
    }

    public interface ContinueCallback {
        void onContinue();
    }
}
