package android.view;

/**
 * Compile-time stand-in: the display's own framework carries this interface. Its input service
 * hands each filtered input event to a registered receiver.
 */
interface ISMARTInputReceiver {
    void onInputEvent(in InputEvent inputEvent, int policyFlags);
}
