/*
 * Groups importer message keys as string constants in a class that cannot be instantiated.
 */
package mc.monacotelecom.inventory.common.importer.utils;

/**
 * Define translation message keys
 */
public final class TranslationMessages {

    /**
     * The private constructor leaves the static keys as the only usable members.
     */
    private TranslationMessages() {}

    public static final String IMPORTER_NOT_FOUND = "inventory.importer.not.found";
    public static final String IMPORT_NO_TAG = "inventory.import.no.tag";
    public static final String IMPORT_HISTORY_NOT_FOUND = "inventory.import.history.not.found";
    public static final String IMPORT_MISSING_MANDATORY_FILE = "inventory.import.missing.mandatory.file";

}
