package sdk;

/** Resource ids of the SDK's styles, each the R field of the same name. */
public final class StyleRes {

    public static final int audio_duration_incoming = R.style.audio_duration_incoming;
    public static final int audio_duration_outgoing = R.style.audio_duration_outgoing;
    public static final int incomingMessageText = R.style.incomingMessageText;
    public static final int outgoingMessageText = R.style.outgoingMessageText;
}
