/*
 * Finds the importer for a name among the injected NamedAbstractImporter beans. A name that
 * matches an entity class's simple name in the configured package selects the importers whose node
 * type is that class, narrowed by the optional "configuration" parameter. Any other name is
 * matched against the importers' own names. Both paths throw CommonImportValidationException with
 * IMPORTER_NOT_FOUND when nothing matches.
 */
package mc.monacotelecom.inventory.common.importer.process;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.Importer;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportValidationException;
import mc.monacotelecom.inventory.common.importer.utils.ClassPathScanner;
import mc.monacotelecom.inventory.common.importer.utils.TranslationMessages;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ImporterResolver {

    private final LocalizedMessageBuilder localizedMessageBuilder;

    /**
     * The entity lookup runs first, so an entity simple name wins over an importer that lists the
     * same name. The casts to T and S are unchecked.
     */
    public <T extends IEntity, S extends ImportLine> Importer<T, S> getImporterFor(String classSimpleName, ImportParameters importParameters) {
        Optional<Class<? extends IEntity>> entityClass = getEntityClass(classSimpleName);
        if (entityClass.isPresent()) {
            return (Importer<T, S>) getImporterForEntity(entityClass.get(), importParameters);
        }
        return (Importer<T, S>) getExoticImporter(classSimpleName);
    }

    /**
     * Defaults to mc.monacotelecom.inventory when the property is unset.
     */
    @Value("${importer.configuration.package.entities:mc.monacotelecom.inventory}")
    public String entitiesPackage;

    private Optional<Class<? extends IEntity>> getEntityClass(String classSimpleName) {
        // A new scanner, and so a new scan, is made on every getImporterFor call.
        ClassPathScanner cps = new ClassPathScanner(entitiesPackage);
        Class<? extends IEntity>[] entityClasses = (Class<? extends IEntity>[]) cps.findBySimpleName(classSimpleName);
        // return the first matching class, if any
        return entityClasses.length > 0 ? Optional.ofNullable(entityClasses[0]) : Optional.empty();
    }

    /**
     * Without a configuration, only an importer that lists DEFAULT_NAME exactly qualifies, and
     * findAny gives no order among several. With a configuration, names are compared
     * case-insensitively and the first match in list order wins. For example, "default" selects a
     * DEFAULT importer.
     */
    public <T extends IEntity> Importer<T, ImportLine> getImporterForEntity(Class<T> clazz, ImportParameters importParameters) {
        List<NamedAbstractImporter<T, ImportLine>> importersForEntity = namedImporters.stream()
                .filter(namedImporter -> namedImporter.getNodeType().equals(clazz))
                .map(namedImporter -> (NamedAbstractImporter<T, ImportLine>) namedImporter)
                .collect(Collectors.toList());
        Optional<String> configuration = importParameters.getParameter("configuration");
        Optional<NamedAbstractImporter<T, ImportLine>> importer;
        if (configuration.isPresent()) {
            importer = importersForEntity.stream()
                    .filter(namedImporter -> namedImporter.getNames()
                            .stream().map(String::toUpperCase).collect(Collectors.toList())
                            .contains(configuration.map(String::toUpperCase).get()))
                    .findFirst();
        } else {
            importer = importersForEntity.stream()
                    .filter(namedImporter -> namedImporter.getNames().contains(NamedAbstractImporter.DEFAULT_NAME))
                    .findAny();
        }
        return (Importer<T, ImportLine>) importer.orElseThrow(() -> new CommonImportValidationException(localizedMessageBuilder, TranslationMessages.IMPORTER_NOT_FOUND));
    }

    private NamedAbstractImporter<?, ?> getExoticImporter(String classSimpleName) {
        return getImporterClass(classSimpleName).orElseThrow(() -> new CommonImportValidationException(localizedMessageBuilder, TranslationMessages.IMPORTER_NOT_FOUND));
    }

    private Optional<NamedAbstractImporter<? extends IEntity, ?>> getImporterClass(String classSimpleName) {
        // Exact, case-sensitive match against the names, unlike the configuration lookup.
        return namedImporters.stream().filter(importer -> importer.getNames().contains(classSimpleName)).findFirst();
    }

    /**
     * Kept in the order given to the constructor; the first-match lookups depend on that order.
     */
    private final List<NamedAbstractImporter<? extends IEntity, ?>> namedImporters;


    public ImporterResolver(LocalizedMessageBuilder localizedMessageBuilder, List<NamedAbstractImporter<? extends IEntity, ?>> namedImporters) {
        this.localizedMessageBuilder = localizedMessageBuilder;
        this.namedImporters = namedImporters;
    }

    public List<NamedAbstractImporter<? extends IEntity, ?>> getNamedImporters() {
        return namedImporters;
    }
}
