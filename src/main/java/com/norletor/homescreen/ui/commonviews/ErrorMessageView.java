package com.norletor.homescreen.ui.commonviews;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norletor.homescreen.ui.R;

/**
 * Error banner whose button hides the banner unless another listener replaces that action.
 */
public class ErrorMessageView extends ConstraintLayout {
    private Button gotItButton;
    private TextView messageTextView;
    private TextView descriptionTextView;

    public ErrorMessageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        View view = View.inflate(getContext(), R.layout.view_error_message, this);
        view.setBackground(getResources().getDrawable(R.drawable.commontoasts_text_toast_background));

        gotItButton = view.findViewById(R.id.commondialogs_positive_button);
        // GONE also frees the banner's layout space. setButtonClickListener replaces this
        // listener, so a replacement must hide the view itself if that is still wanted.
        gotItButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ErrorMessageView.this.setVisibility(GONE);
            }
        });

        messageTextView = view.findViewById(R.id.messageTextView);
        descriptionTextView = view.findViewById(R.id.errorDescriptionTextView);
    }

    /**
     * set the text messages of the error message view
     * @param message
     * @param errorDescription
     */
    public void setErrorText(String message, String errorDescription) {
        messageTextView.setText(message);
        descriptionTextView.setText(errorDescription);
    }

    /**
     * Set the button click listener of this view
     * This method will override the default click action to hide this error message view
     * @param onClickListener
     */
    public void setButtonClickListener(OnClickListener onClickListener) {
        gotItButton.setOnClickListener(onClickListener);
    }
}
