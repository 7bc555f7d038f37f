/*
 * Builds import pipelines that run a resolved importer and strategy, then persist each resulting
 * line through one entity-specific PersistStage. createPersistPipeline rejects an empty input
 * unless the strategy allows it and picks a variant from the strategy's post-process condition.
 * The stream variant persists through a line processor registered on the strategy; the collection
 * variant persists strategy.getResults() after the import stage finishes. Both use persistLine,
 * which reconfigures and reruns the same stage for each line.
 */
package mc.monacotelecom.inventory.common.importer.process.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import mc.monacotelecom.importer.ActionType;
import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.importer.ImportStrategyFactory;
import mc.monacotelecom.importer.Importer;
import mc.monacotelecom.importer.pipeline.Pipeline;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportValidationException;
import mc.monacotelecom.inventory.common.importer.process.ImporterResolver;
import mc.monacotelecom.inventory.common.importer.process.strategy.StrategyWithoutMandatoryFile;
import mc.monacotelecom.inventory.common.importer.utils.TranslationMessages;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;

public abstract class PipelineFactory<T extends IEntity> {
    private final ImporterResolver importerResolver;
    private final LocalizedMessageBuilder localizedMessageBuilder;

    public Pipeline<T> createPersistPipeline(String simpleClassName, ImportStrategyFactory importStrategyFactory, InputStream inputStream, ImportParameters importParameters) throws IOException {
        Importer<T, ? extends ImportLine> importer = importerResolver.getImporterFor(simpleClassName, importParameters);

        ImportStrategy<T, ? extends ImportLine> strategy = importStrategyFactory.createImportStrategy(importer);

        // available() reporting no bytes counts as a missing file. Only strategies implementing
        // StrategyWithoutMandatoryFile may proceed without input.
        if (inputStream.available() == 0 && !(strategy instanceof StrategyWithoutMandatoryFile)) {
            throw new CommonImportValidationException(localizedMessageBuilder, TranslationMessages.IMPORT_MISSING_MANDATORY_FILE, importer.getClass().getSimpleName());
        }

        // ON_ALL_LINES persists only after the whole import stage has run; any other condition
        // takes the streaming variant.
        switch (strategy.getPostProcessCondition()) {
            case ON_ALL_LINES:
                return createCollectionPersistPipeline(importer, strategy);
            default:
                return createStreamPersistPipeline(importer, strategy);
        }
    }

    public Pipeline<T> createStreamPersistPipeline(final Importer<T, ? extends ImportLine> importer, final ImportStrategy<T, ? extends ImportLine> strategy) {
        ImportStage<T> importStage = new ImportStage<>();
        importStage.setImporter(importer);
        importStage.setStrategy(strategy);

        // The persist stage is chosen by the importer's node type, not by the class name used to
        // pick the importer.
        PersistStage<T> persistStage = resolvePersistStageForType(importer.getNodeType());

        return new AbstractPipeline<>(importStage, persistStage) {
            @Override
            protected void setup() {
                // Runs from the AbstractPipeline constructor, so the processor is registered when
                // the pipeline is created. It persists the line's nodes with that line's own
                // action type, excluded ids and save depth.
                strategy.getLineProcessors().add(line -> persistLine(line.getNodes(), line.getExcludedIds(), persistStage, line.getActionType(), line.getSaveDepth()));
            }

            @Override
            public void run() {
                // Only the import stage is run directly; persistStage runs only through the line
                // processor added in setup.
                importStage.run();
            }

            // Returns the target last set by persistLine, that is, the nodes of the latest
            // persisted line.
            public Collection<T> getOutput() {
                return persistStage.getTarget();
            }
        };
    }

    public Pipeline<T> createCollectionPersistPipeline(final Importer<T, ? extends ImportLine> importer, final ImportStrategy<T, ? extends ImportLine> strategy) {
        ImportStage<T> importStage = new ImportStage<>();
        importStage.setImporter(importer);
        importStage.setStrategy(strategy);

        PersistStage<T> persistStage = resolvePersistStageForType(importer.getNodeType());

        return new AbstractPipeline<>(importStage, persistStage) {
            @Override
            public void run() {
                importStage.run();
                // Lines are persisted one by one, in the order getResults iterates them, all
                // through the same stage.
                strategy.getResults().forEach(line -> persistLine(line.getNodes(), line.getExcludedIds(), persistStage, line.getActionType(), line.getSaveDepth()));
            }

            public Collection<T> getOutput() {
                return persistStage.getTarget();
            }
        };
    }

    /**
     * The stage is shared across lines, so every field is set before run; otherwise it would keep
     * the previous line's settings. saveDepth is read once, so later changes to the counter do not
     * affect this run.
     */
    private void persistLine(final Collection<T> lineNodes, final Set<Long> excludedIds, final PersistStage<T> persistStage, final ActionType actionType, final AtomicInteger saveDepth) {
        persistStage.setTarget(lineNodes);
        persistStage.setActionType(actionType);
        persistStage.setSaveDepth(saveDepth.get());
        persistStage.setExcludedIds(excludedIds);
        persistStage.run();
    }

    protected abstract PersistStage<T> resolvePersistStageForType(Class<? extends IEntity> entityType);

    public PipelineFactory(ImporterResolver importerResolver, LocalizedMessageBuilder localizedMessageBuilder) {
        this.importerResolver = importerResolver;
        this.localizedMessageBuilder = localizedMessageBuilder;
    }
}
