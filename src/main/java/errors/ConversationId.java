package errors;

/**
 * Error codes the chat server answers conversation requests with.
 */
public enum ConversationId {
    INVALID_CONVERSATION_ID(1101),
    NO_ONLINE_USER_IN_DEPARTMENT(1102),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1103);

    public final int code;

    ConversationId(int code) {
        this.code = code;
    }
}
