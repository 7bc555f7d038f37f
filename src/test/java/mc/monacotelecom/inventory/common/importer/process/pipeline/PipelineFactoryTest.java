/*
 * Unit tests of PipelineFactory.createPersistPipeline with a resolver, strategy factory and
 * persist stage built by hand. An empty input is refused as a missing file unless the strategy
 * implements StrategyWithoutMandatoryFile. The strategy's post-process condition decides when
 * nodes are persisted. The stage's save action records how many lines the current strategy has
 * read, which tells whether saving happened line by line or only after the whole input.
 */
package mc.monacotelecom.inventory.common.importer.process.pipeline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.importer.ImportStrategy.PostProcessCondition;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportValidationException;
import mc.monacotelecom.inventory.common.importer.process.ImporterResolver;
import mc.monacotelecom.inventory.common.importer.process.strategy.CommonImportStrategyFactory;
import mc.monacotelecom.inventory.common.importer.process.strategy.StrategyWithoutMandatoryFile;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;
import mc.monacotelecom.inventory.example.SimCard;
import mc.monacotelecom.inventory.example.SimCardImporter;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

class PipelineFactoryTest {

    /**
     * Implements StrategyWithoutMandatoryFile, so an empty input is accepted instead of being
     * treated as a missing file.
     */
    static class StrategyWithoutFile extends ImportStrategy<SimCard, ImportLine> implements StrategyWithoutMandatoryFile {
        StrategyWithoutFile() {
            super(SimCard.class, ImportLine.class, PostProcessCondition.ON_EACH_LINE);
        }
    }

    /**
     * For each node persisted, how many lines the strategy had read by then.
     */
    final List<Integer> linesReadAtPersist = new ArrayList<>();
    final LocalizedMessageBuilder localizedMessageBuilder = new LocalizedMessageBuilder(new StaticMessageSource());
    final ImporterResolver importerResolver = new ImporterResolver(localizedMessageBuilder, List.of(new SimCardImporter()));
    /**
     * Set by runImport before each run, so the save action reads the results of the strategy in
     * use.
     */
    ImportStrategy<SimCard, ImportLine> strategy;

    /**
     * Overriding resolvePersistStageForType gives every entity type a stage whose save action only
     * records and returns the card unchanged.
     */
    final PipelineFactory<SimCard> pipelineFactory = new PipelineFactory<>(importerResolver, localizedMessageBuilder) {
        @Override
        protected PersistStage<SimCard> resolvePersistStageForType(Class<? extends IEntity> entityType) {
            PersistStage<SimCard> persistStage = new PersistStage<>() {
            };
            persistStage.addAction(PersistStage.PersistActionType.SAVE, persistStage.new PersistStageSaveAction((simCard, previous) -> {
                linesReadAtPersist.add(strategy.getResults().size());
                return simCard;
            }));
            return persistStage;
        }
    };

    void runImport(ImportStrategy<SimCard, ImportLine> importStrategy, InputStream inputStream) throws IOException {
        // Set on each run because this resolver is built outside Spring and would otherwise have
        // no entity package.
        importerResolver.entitiesPackage = "mc.monacotelecom.inventory";
        strategy = importStrategy;
        // A fresh factory on each run, given the same stream that is then passed to
        // createPersistPipeline.
        CommonImportStrategyFactory importStrategyFactory = new CommonImportStrategyFactory() {
        };
        importStrategyFactory.setStrategies(List.of(importStrategy));
        importStrategyFactory.setInputStream(inputStream);
        ImportParameters importParameters = new ImportParameters(Map.of());
        pipelineFactory.createPersistPipeline("SimCard", importStrategyFactory, inputStream, importParameters).run();
    }

    static InputStream twoRows() {
        return new ByteArrayInputStream("8933000000000000001\n8933000000000000002".getBytes());
    }

    @Test
    void emptyInputIsAMissingFileUnlessTheStrategyNeedsNone() throws IOException {
        // nullInputStream has no bytes, which counts as no file; the message is its key because
        // the message source is empty.
        assertThatThrownBy(() -> runImport(new ImportStrategy<>(SimCard.class, ImportLine.class, PostProcessCondition.ON_EACH_LINE), InputStream.nullInputStream()))
                .isInstanceOf(CommonImportValidationException.class).hasMessage("inventory.import.missing.mandatory.file");

        // The same empty input passes with a strategy that needs no file; there are no rows, so
        // nothing is persisted.
        runImport(new StrategyWithoutFile(), InputStream.nullInputStream());
        assertThat(linesReadAtPersist).isEmpty();
    }

    @Test
    void onAllLinesPersistsAfterTheWholeImportAndOtherwiseLineByLine() throws IOException {
        // With ON_ALL_LINES both saves see 2 lines read, so persisting waited until the whole
        // input was read.
        runImport(new ImportStrategy<>(SimCard.class, ImportLine.class, PostProcessCondition.ON_ALL_LINES), twoRows());
        assertThat(linesReadAtPersist).containsExactly(2, 2);

        // The list is a field shared by both runs in this test, so it is cleared between them.
        linesReadAtPersist.clear();
        runImport(new ImportStrategy<>(SimCard.class, ImportLine.class, PostProcessCondition.ON_EACH_LINE), twoRows());
        // With ON_EACH_LINE the first save saw 1 line and the second saw 2, so each node was
        // persisted right after its line.
        assertThat(linesReadAtPersist).containsExactly(1, 2);
    }
}
