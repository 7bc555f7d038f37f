/*
 * An unchecked exception whose text is resolved once, when it is built, so the text follows the
 * locale that is current at that moment.
 */
package mc.monacotelecom.inventory.common.nls;

/**
 * An exception whose message is the text resolved from messageKey and args.
 */
public class LocalizedException extends RuntimeException {

    public LocalizedException(final LocalizedMessageBuilder messageBuilder, final String messageKey, final Object... args) {
        super(messageBuilder.getMessage(messageKey, args));
    }
}
