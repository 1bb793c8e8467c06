/*
 * Inflates a network-error layout into this FrameLayout and shows a message with two buttons,
 * whose labels are set together with the message through setMessage. Each button click is
 * forwarded to an optional NetworkErrorCallback, which can be set or replaced at any time through
 * setCallback.
 */
package com.norletor.homescreen.ui.commonviews;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norletor.homescreen.ui.R;

public class NetworkErrorView extends FrameLayout {

    private Button ignoreButton;
    private Button fixButton;
    private TextView messageTextView;
    private NetworkErrorCallback networkErrorCallback;

    public NetworkErrorView(Context context) {
        super(context);

        init();
    }

    /**
     * View.inflate with a root attaches the layout's children to this view and returns the root,
     * so the background is set on this view and findViewById searches those children.
     */
    private void init(){
        View view = View.inflate(getContext(), R.layout.view_network_error, this);
        view.setBackground(getResources().getDrawable(R.drawable.commontoasts_text_toast_background));

        ignoreButton = findViewById(R.id.ignoreButton);
        fixButton = findViewById(R.id.fixButton);
        messageTextView = findViewById(R.id.messageTextView);

        ignoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click that comes before setCallback, or after the callback is set to null,
                // does nothing.
                if(networkErrorCallback != null){
                    networkErrorCallback.onIgnoreButtonClicked();
                }
            }
        });

        fixButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(networkErrorCallback != null){
                    networkErrorCallback.onFixButtonClicked();
                }
            }
        });
    }

    /**
     * Sets all three texts in one call, so a caller that only wants a new message must pass the
     * button labels again.
     */
    public void setMessage(String message, String ignoreText, String fixText){
        messageTextView.setText(message);
        ignoreButton.setText(ignoreText);
        fixButton.setText(fixText);
    }

    public void setCallback(NetworkErrorCallback callback){
        this.networkErrorCallback = callback;
    }

    /**
     * Receives the two button clicks; each method runs on whichever thread delivers the click.
     */
    public interface NetworkErrorCallback{
        void onIgnoreButtonClicked();
        void onFixButtonClicked();
    }
}
