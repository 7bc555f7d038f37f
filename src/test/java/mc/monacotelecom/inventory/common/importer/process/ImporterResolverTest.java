/*
 * Unit tests of how ImporterResolver picks an importer from a name and the "configuration"
 * parameter. The resolver is built by hand on an empty StaticMessageSource, so an unresolved
 * message comes back as its key, for example inventory.importer.not.found.
 */
package mc.monacotelecom.inventory.common.importer.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportValidationException;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;
import mc.monacotelecom.inventory.example.SimCardImporter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

class ImporterResolverTest {

    final SimCardImporter defaultImporter = new SimCardImporter();
    /**
     * An anonymous subclass renamed to Bulk through getNames, while the plain SimCardImporter
     * keeps its own names.
     */
    final SimCardImporter bulkImporter = new SimCardImporter() {
        @Override
        public Set<String> getNames() {
            return Set.of("Bulk");
        }
    };
    ImporterResolver resolver;

    @BeforeEach
    void setUp() {
        // The bulk importer comes first in the list, so finding the default importer for SimCard
        // cannot come from list order alone.
        resolver = new ImporterResolver(new LocalizedMessageBuilder(new StaticMessageSource()), List.of(bulkImporter, defaultImporter));
        // This is the package whose classes count as entity names: SimCard lies under it, Bulk
        // does not.
        resolver.entitiesPackage = "mc.monacotelecom.inventory";
    }

    static ImportParameters parameters(Map<String, String> parameters) {
        return new ImportParameters(parameters);
    }

    @Test
    void anEntityNamePicksItsDefaultImporterOrTheConfiguredOneIgnoringCase() {
        assertThat(resolver.getImporterFor("SimCard", parameters(Map.of()))).isSameAs(defaultImporter);
        // "bULK" still selects Bulk, so the configuration is compared ignoring case; an unknown
        // configuration is refused and does not fall back to the default.
        assertThat(resolver.getImporterFor("SimCard", parameters(Map.of("configuration", "bULK")))).isSameAs(bulkImporter);
        assertThatThrownBy(() -> resolver.getImporterFor("SimCard", parameters(Map.of("configuration", "other"))))
                .isInstanceOf(CommonImportValidationException.class).hasMessage("inventory.importer.not.found");
    }

    @Test
    void aNameThatIsNoEntityPicksTheImporterNamedSoCaseSensitively() {
        assertThat(resolver.getImporterFor("Bulk", parameters(Map.of()))).isSameAs(bulkImporter);
        // With no entity class to match, the name is compared to importer names exactly as given,
        // so "bulk" finds nothing.
        assertThatThrownBy(() -> resolver.getImporterFor("bulk", parameters(Map.of())))
                .isInstanceOf(CommonImportValidationException.class).hasMessage("inventory.importer.not.found");
    }
}
