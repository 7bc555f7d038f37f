/*
 * Exception whose message comes from the localized-message builder, using a key and arguments that
 * are passed unchanged to LocalizedException.
 */
package mc.monacotelecom.inventory.common.importer.exceptions;

import mc.monacotelecom.inventory.common.nls.LocalizedException;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;

public class CommonImportValidationException extends LocalizedException {

    public CommonImportValidationException(final LocalizedMessageBuilder messageBuilder, final String messageKey, final Object... args) {
        super(messageBuilder, messageKey, args);
    }
}
