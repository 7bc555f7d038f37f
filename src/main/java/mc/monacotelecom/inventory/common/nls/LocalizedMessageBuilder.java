/*
 * Spring component that looks message keys up in the application's MessageSource for the locale of
 * the current thread.
 */
package mc.monacotelecom.inventory.common.nls;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Resolves a message key with its arguments; a key with no text is given back as it is.
 */
@Component
@RequiredArgsConstructor
public class LocalizedMessageBuilder {

    private final MessageSource messageSource;

    public String getMessage(String messageKey, Object... args) {
        // LocaleContextHolder gives the locale bound to the current thread, such as that of a web
        // request, and falls back to the default locale when none is bound.
        return messageSource.getMessage(messageKey, args, messageKey, LocaleContextHolder.getLocale());
    }
}
