/*
 * Pipeline stage that hands its strategy to its importer and runs it; both must be set through the
 * setters before run.
 */
package mc.monacotelecom.inventory.common.importer.process.pipeline;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.importer.Importer;
import mc.monacotelecom.importer.pipeline.Pipeline;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;

public class ImportStage<T extends IEntity> implements Pipeline.Stage {
    ImportStrategy strategy;
    Importer<T, ? extends ImportLine> importer;

    /**
     * Synchronized, so concurrent calls on one instance run one at a time. A null importer throws
     * NullPointerException.
     */
    public synchronized void run() {
        importer.process(strategy);
    }

    public ImportStrategy<T, ? extends ImportLine> getStrategy() {
        return strategy;
    }

    public void setImporter(Importer<T, ? extends ImportLine> importer) {
        this.importer = importer;
    }

    public void setStrategy(ImportStrategy<T, ? extends ImportLine> strategy) {
        this.strategy = strategy;
    }

    public Importer<T, ? extends ImportLine> getImporter() {
        return importer;
    }
}
