/*
 * Base for importers built with a single import tag and identified by names that the resolver
 * matches. By default an importer answers only to DEFAULT.
 */
package mc.monacotelecom.inventory.common.importer.process;

import java.util.Set;

import mc.monacotelecom.importer.AbstractImporter;
import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.generic.ImportTag;

public abstract class NamedAbstractImporter<T, S extends ImportLine> extends AbstractImporter<T, S> {
    public static final String DEFAULT_NAME = "DEFAULT";

    protected NamedAbstractImporter(ImportTag tag) {
        super(new ImportTag[]{tag});
    }

    /**
     * An override that leaves out DEFAULT is never picked when no configuration is given.
     */
    public Set<String> getNames() {
        return Set.of(DEFAULT_NAME);
    }
}
