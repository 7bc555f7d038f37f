// Stand-in for the importer framework's ImportStrategyFactory (outside code that no registry serves).
package mc.monacotelecom.importer;

public interface ImportStrategyFactory {

    ImportStrategy createImportStrategy(Importer<?, ? extends ImportLine> importer);
}
