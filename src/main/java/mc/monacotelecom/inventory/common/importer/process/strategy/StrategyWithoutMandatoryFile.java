package mc.monacotelecom.inventory.common.importer.process.strategy;

/**
 * Marker for importer strategies that can run without a mandatory import file.
 */
public interface StrategyWithoutMandatoryFile {
}
